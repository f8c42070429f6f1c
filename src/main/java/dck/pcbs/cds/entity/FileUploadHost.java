package dck.pcbs.cds.entity;

import javax.persistence.*;

import lombok.Data;

/**
 * A bank's host for a merchant group: proto is sftp or ftp; files go to remotePath + uploadPath
 * and come from remotePath + downloadPath.
 */
@Data
@Entity
public class FileUploadHost {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    @ManyToOne
    private MerchantGroupDetail merchantGroupDetail;
    @ManyToOne
    private BatchGroup batchGroup;
    private boolean active;
    private String proto;
    private String name;
    private String host;
    /**
     * Text here; it must parse as a number for the int port of FileTransferService.init.
     */
    private String port;
    private String username;
    private String password;
    /**
     * Both timeouts go to FileTransferService.init and are read there as milliseconds.
     */
    private int sessionTimeout;
    private int channelTimeout;
    private String remotePath;
    private String uploadPath;
    private String downloadPath;
}
