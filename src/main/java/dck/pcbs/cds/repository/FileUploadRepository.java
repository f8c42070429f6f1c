/*
 * Finds settlement file records by exact upload name, by batch group plus a list of names, or by
 * name prefix.
 */
package dck.pcbs.cds.repository;

import dck.pcbs.cds.entity.FileUpload;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FileUploadRepository extends JpaRepository<FileUpload, Long> {

    FileUpload findByFileNameUpload(String fileNameUpload);

    List<FileUpload> findAllByBatchGroupIdAndFileNameUploadIn(int batchGroupId, List<String> fileNamesUpload);

    List<FileUpload> findAllByFileNameUploadStartingWith(String prefix);

    /**
     * The uploads whose file name starts with one of the names.
     */
    default List<FileUpload> findAllByBatchGroupIdAndFileNameUploadLikeIn(List<String> prefixes) {
        // Runs one prefix query per name and flattens the results in prefix order. distinct keeps
        // a record only once, e.g. when prefixes "A" and "AB" both match "AB1.txt".
        return prefixes.stream().flatMap(prefix -> findAllByFileNameUploadStartingWith(prefix).stream())
                .distinct().collect(Collectors.toList());
    }
}
