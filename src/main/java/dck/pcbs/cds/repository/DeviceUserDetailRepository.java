/*
 * Lists the device users of one merchant, matched through the merchant's merchantId.
 */
package dck.pcbs.cds.repository;

import dck.pcbs.cds.entity.DeviceUserDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DeviceUserDetailRepository extends JpaRepository<DeviceUserDetail, String> {

    List<DeviceUserDetail> findAllByMerchantDetail_MerchantId(long merchantId);
}
