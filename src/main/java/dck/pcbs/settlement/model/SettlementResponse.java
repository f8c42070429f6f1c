/*
 * Models a settlement reply as one header plus a list of bodies, each a Lombok bean with chained
 * setters that Jackson maps to snake_case JSON, skipping null fields.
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

@Data
@Accessors(chain = true)
@NoArgsConstructor
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(value = Include.NON_NULL)
public class SettlementResponse {
	private Header header;
	/**
	 * A null list is omitted, but an empty list is still written as an empty array.
	 */
	private List<Body> bodies;

	@Data
	@Accessors(chain = true)
	@NoArgsConstructor
	@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
	@JsonInclude(value = Include.NON_NULL)
	public static class Header {
		/**
		 * Count and sum are strings, so nothing here checks that they are numeric.
		 */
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
		/**
		 * Unlike the Long amounts in PaymentData, this is a String and needs explicit conversion.
		 */
		private String amount;
		private String refNumber;
		private String batchNumber;
		private String mid;
		private String tid;
		private String additionalParam;
	}
}
