/*
 * Lists a merchant's rows giving the mid used for each batch group, matched by the merchant's
 * merchantId.
 */
package dck.pcbs.cds.repository;

import dck.pcbs.cds.entity.MerchantBatchGroup;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MerchantBatchGroupRepository extends JpaRepository<MerchantBatchGroup, Long> {

    List<MerchantBatchGroup> findAllByMerchantDetail_MerchantId(long merchantId);
}
