/*
 * Carries a BRI settlement text split into string fields: a header with the record count and sum,
 * and one body per record. Snake-case naming writes cardNumber as card_number, and null fields are
 * left out of the JSON. Setters return this, so calls can be chained.
 */
package dck.pcbs.settlement.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A BRI settlement text read by position: the header's count and sum, and one body per record.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(value = Include.NON_NULL)
public class BRISettlementResponse {
	private Header header;
	/**
	 * Keeps the order of the records and stays null until it is set.
	 */
	private List<Body> bodies;

	@Data
	@Accessors(chain = true)
	@NoArgsConstructor
	@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
	@JsonInclude(value = Include.NON_NULL)
	public static class Header {
		private String count;
		private String sum;
	}

	@Data
	@Accessors(chain = true)
	@NoArgsConstructor
	@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
	@JsonInclude(value = Include.NON_NULL)
	public static class Body {
		private String cardNumber;
		private String trxDate;
		private String trxTime;
		private String amount;
		private String refNumber;
		private String batchNumber;
		private String mid;
		private String tid;
		private String hash;
	}
}
