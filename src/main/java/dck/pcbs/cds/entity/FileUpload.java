/*
 * Holds one generated settlement file as a JPA entity: merchant and terminal ids, batch data, the
 * full file text, totals and the remote file names. Its status is stored by enum name, as
 * GENERATED, UPLOADED or RECONCILED.
 */
package dck.pcbs.cds.entity;

import dck.pcbs.commons.model.enums.FileUploadStatusEnum;

import java.sql.Timestamp;

import javax.persistence.*;

import lombok.Data;

/**
 * A generated settlement file and where it stands.
 */
@Data
@Entity
public class FileUpload {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String mid;
    private String tid;
    private int batchGroupId;
    private String batchNumber;
    private Timestamp batchDate;
    private String fileNameUpload;
    /**
     * Stored in an unbounded text column so that a whole file body fits.
     */
    @Column(columnDefinition = "text")
    private String fileContentUpload;
    @Enumerated(EnumType.STRING)
    private FileUploadStatusEnum status;
    private String username;
    private int trxCount;
    private long totalAmount;
    private String fileNameRecon;
    private Timestamp settleAt;
}
