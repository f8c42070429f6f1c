package dck.pcbs.cds.entity;

import javax.persistence.*;

import lombok.Data;

/**
 * A merchant of a merchant group.
 */
@Data
@Entity
public class MerchantDetail {
    /**
     * Assigned, not generated; as a primitive long, an unset id is 0.
     */
    @Id
    private long merchantId;
    private String name;
    @ManyToOne
    private MerchantGroupDetail merchantGroupDetail;
}
