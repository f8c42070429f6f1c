/*
 * Reads the pending payments of one device user and batch group, newest first, for all days or a
 * single day. It also finds payments by their invoice numbers.
 */
package dck.pcbs.cds.repository;

import dck.pcbs.cds.entity.SuccessPayment;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface SuccessPaymentRepository extends JpaRepository<SuccessPayment, Long> {

    /**
     * The user's payments of the batch group created on the day (yyyy-MM-dd), newest first.
     */
    @Query("select s from SuccessPayment s where s.deviceUserDetail.username = ?1 and s.batchGroup.id = ?2"
            + " and cast(s.createdAt as string) like concat(?3, '%') order by s.createdAt desc")
    List<SuccessPayment> findAllByDeviceUserDetail_UsernameAndBatchGroup_IdAndCreatedAtLikeOrderByCreatedAtDesc(String username, int batchGroupId, String date);

    /**
     * Has no date filter, so it returns every pending payment of that user and card, newest first.
     */
    List<SuccessPayment> findAllByDeviceUserDetail_UsernameAndBatchGroup_IdOrderByCreatedAtDesc(String username, int batchGroupId);

    List<SuccessPayment> findAllByInvoiceNumberIn(List<Long> invoiceNumbers);
}
