/*
 * Finds a device user's batch-number row for one batch group, either among active rows only or
 * whatever its active flag is.
 */
package dck.pcbs.cds.repository;

import dck.pcbs.cds.entity.DeviceUserBatchGroup;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DeviceUserBatchGroupRepository extends JpaRepository<DeviceUserBatchGroup, Long> {

    DeviceUserBatchGroup findByActiveTrueAndBatchGroup_idAndDeviceUserDetail_Username(int batchGroupId, String username);

    DeviceUserBatchGroup findByBatchGroup_idAndDeviceUserDetail_Username(int batchGroupId, String username);
}
