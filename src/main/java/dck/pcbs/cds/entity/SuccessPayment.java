/*
 * Holds a paid transaction as a JPA entity, with a database-generated id, amounts and balances as
 * nullable Long values, and links to the batch group and device user that queries filter on.
 */
package dck.pcbs.cds.entity;

import java.sql.Timestamp;

import javax.persistence.*;

import lombok.Data;

/**
 * A paid transaction waiting for settlement; additionalData is the card's trx record.
 */
@Data
@Entity
public class SuccessPayment {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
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
