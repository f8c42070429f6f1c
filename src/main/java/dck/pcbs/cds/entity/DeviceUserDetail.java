package dck.pcbs.cds.entity;

import javax.persistence.*;

import lombok.Data;

/**
 * A card reader of a merchant, known by its user name.
 */
@Data
@Entity
public class DeviceUserDetail {
    /**
     * The user name is the primary key and is assigned, not generated.
     */
    @Id
    private String username;
    @ManyToOne
    private MerchantDetail merchantDetail;
}
