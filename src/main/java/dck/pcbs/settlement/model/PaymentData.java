/*
 * Holds one payment record as a mutable bean: Lombok generates chainable setters that return the
 * instance, and Jackson maps fields to snake_case keys, omitting nulls.
 */
package dck.pcbs.settlement.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import dck.pcbs.commons.model.AdditionalParam;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(value = Include.NON_NULL)
public class PaymentData {
	private AdditionalParam additionalParam;
	private String batchNumber;
	private String mid;
	private String tid;
	private String invoiceNumber;
	private String cardNumber;
	/**
	 * Boxed Long, so an unset amount stays null and is left out of the JSON rather than written as
	 * 0.
	 */
	private Long baseAmount;
	private Long prevBalance;
	private Long afterBalance;
	private String trxHexData;
	private String trxDate;
	private String trxTime;
}
