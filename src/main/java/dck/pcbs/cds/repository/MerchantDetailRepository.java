/*
 * Lists the merchants of one merchant group, or fetches one merchant by id, which gives null when
 * there is none.
 */
package dck.pcbs.cds.repository;

import dck.pcbs.cds.entity.MerchantDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MerchantDetailRepository extends JpaRepository<MerchantDetail, Long> {

    List<MerchantDetail> findAllByMerchantGroupDetail_Id(int merchantGroupId);

    MerchantDetail findByMerchantId(long merchantId);
}
