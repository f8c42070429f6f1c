/*
 * Finds bank hosts: every active one, or the single host set up for a merchant group and batch
 * group.
 */
package dck.pcbs.cds.repository;

import dck.pcbs.cds.entity.FileUploadHost;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FileUploadHostRepository extends JpaRepository<FileUploadHost, Integer> {

    List<FileUploadHost> findAllByActiveTrue();

    FileUploadHost findByMerchantGroupDetail_idAndBatchGroup_id(int merchantGroupId, int batchGroupId);
}
