package dck.pcbs.commons.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A generated settlement file (FileUpload) and the files of one merchant's batch group (FileBatch).
 */
public class SettlementFileData {

	/**
	 * Not the FileUpload entity; only the simple name is the same.
	 */
	@Data
	@NoArgsConstructor
	public static class FileUpload {
		private String tid;
		private String username;
		private String batchNumber;
		private int trxCount;
		/**
		 * A long, as the totalAmount of the FileUpload entity.
		 */
		private long trxTotalAmount;
		private List<Long> invoiceNums;
		private String fileName;
		private String fileContent;
	}

	@Data
	@NoArgsConstructor
	public static class FileBatch {
		private String mid;
		private int batchGroupId;
		private String bankName;
		private List<FileUpload> fileUploads;
	}
}
