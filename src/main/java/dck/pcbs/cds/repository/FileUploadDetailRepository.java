/*
 * Lists the payment rows recorded under one settlement file, matched by that file's id.
 */
package dck.pcbs.cds.repository;

import dck.pcbs.cds.entity.FileUploadDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FileUploadDetailRepository extends JpaRepository<FileUploadDetail, Long> {

    List<FileUploadDetail> findAllByFileUpload_Id(long fileUploadId);
}
