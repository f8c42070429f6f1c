/*
 * Holds a payment written into a settlement file, linked to that file's record.
 */
package dck.pcbs.cds.entity;

import java.sql.Timestamp;

import javax.persistence.*;

import lombok.Data;

/**
 * A payment moved into a settlement file; it keeps the payment's id and fields.
 */
@Data
@Entity
public class FileUploadDetail {
    /**
     * No generator fills this id, so it must be assigned before saving; the payment's own id can
     * be carried over this way.
     */
    @Id
    private Long id;
    @ManyToOne
    private FileUpload fileUpload;
    private boolean settle;
    private Long invoiceNumber;
    private String cardNumber;
    private Long baseAmount;
    private Long prevBalance;
    private Long afterBalance;
    private String mid;
    private String tid;
    @Column(columnDefinition = "text")
    private String additionalData;
    @ManyToOne
    private BatchGroup batchGroup;
    @ManyToOne
    private DeviceUserDetail deviceUserDetail;
    private Timestamp createdAt;
    private Timestamp transactionAt;
}
