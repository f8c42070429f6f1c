/*
 * Holds a merchant group's extra settings read from JSON. Snake-case naming maps bri_pro_code to
 * briProCode. Unknown keys are ignored rather than failing the read, and null fields are left out
 * when the object is written.
 */
package dck.pcbs.commons.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The merchant group's additional parameters, read from its JSON text, e.g. {"bri_pro_code": "808117"}.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(value = Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdditionalParam {
	private String briProCode;
}
