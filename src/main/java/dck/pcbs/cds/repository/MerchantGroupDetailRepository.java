/*
 * Lists only the merchant groups whose active flag is true.
 */
package dck.pcbs.cds.repository;

import dck.pcbs.cds.entity.MerchantGroupDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MerchantGroupDetailRepository extends JpaRepository<MerchantGroupDetail, Integer> {

    List<MerchantGroupDetail> findAllByActiveTrue();
}
