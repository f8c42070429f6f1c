package dck.pcbs.cds.entity;

import javax.persistence.*;

import lombok.Data;

/**
 * A merchant group; additionalParam is its AdditionalParam as JSON text.
 */
@Data
@Entity
public class MerchantGroupDetail {
    @Id
    private int id;
    /**
     * A text column, so JSON longer than the default 255 characters fits.
     */
    @Column(columnDefinition = "text")
    private String additionalParam;
    private boolean active;
}
