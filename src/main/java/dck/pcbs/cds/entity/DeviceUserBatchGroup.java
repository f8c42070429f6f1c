package dck.pcbs.cds.entity;

import javax.persistence.*;

import lombok.Data;

/**
 * The last batch number that a device user settled for a batch group.
 */
@Data
@Entity
public class DeviceUserBatchGroup {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private DeviceUserDetail deviceUserDetail;
    @ManyToOne
    private BatchGroup batchGroup;
    /**
     * A number here, while FileUpload keeps its batch number as text, e.g. "01".
     */
    private long batchNumber;
    private boolean active;
}
