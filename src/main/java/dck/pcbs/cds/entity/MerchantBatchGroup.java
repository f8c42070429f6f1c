package dck.pcbs.cds.entity;

import javax.persistence.*;

import lombok.Data;

/**
 * The merchant id (mid) under which a merchant settles a batch group.
 */
@Data
@Entity
public class MerchantBatchGroup {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private MerchantDetail merchantDetail;
    @ManyToOne
    private BatchGroup batchGroup;
    /**
     * The same merchant may settle each batch group under a different mid.
     */
    private String mid;
}
