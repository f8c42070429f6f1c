package dck.pcbs.settlement.service;

import dck.pcbs.commons.model.AdditionalParam;
import dck.pcbs.commons.model.SettlementFileData;
import dck.pcbs.settlement.model.PaymentData;
import dck.pcbs.settlement.model.SettlementResponse;

import java.util.List;

/**
 * Contract for building, uploading, downloading and reporting settlement files; implementations
 * decide how each step is stored and sent.
 */
public interface SettlementModuleService{

    /**
     * Builds one device user's upload file of a batch group from the given payments, under the
     * batch number and mid, for the settlement date when one is given.
     */
    SettlementFileData.FileUpload generateFileUploadFormat(
            String username, int batchGroupId,
            String batchNum, String mid,
            List<PaymentData> paymentDataList,
            AdditionalParam additionalParam, String date);

    List<SettlementFileData.FileBatch> generateDataSettlement(
            long merchantId,
            AdditionalParam additionalParam, String date);

    void generateFileUpload(
            String date
    );

    /**
     * Settlement can be generated for one merchant group or one merchant; both take the same extra
     * parameters and date.
     */
    void generateFileUploadByMerchantGroup(
            int merchantGroupId,
            AdditionalParam additionalParam, String date);

    void generateFileUploadByMerchant(
            long merchantId,
            AdditionalParam additionalParam, String date);

    void uploadFileSettlement(int merchantGroupId);

    void downloadFileSettlement();

    /**
     * The int argument is the batch group id, passed through unchanged to each of the file steps
     * below.
     */
    List<String> getResponseFileNames(int batchGroupId);

    List<String> getResponseFileContents(int batchGroupId);

    void updateStatusSettlement(int batchGroupId);

    SettlementResponse reportFileSettlement(int batchGroupId, String content);
}
