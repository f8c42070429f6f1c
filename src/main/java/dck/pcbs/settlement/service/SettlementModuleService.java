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
     * Builds one upload file for a single biller and file code from the given payments, tagged
     * with the caller's unique code.
     */
    SettlementFileData.FileUpload generateFileUploadFormat(
            String biller, int fileCode,
            String settleDate, String filename,
            List<PaymentData> paymentDataList,
            AdditionalParam additionalParam, String fileUploadCodeUnique);

    List<SettlementFileData.FileBatch> generateDataSettlement(
            long retailId,
            AdditionalParam additionalParam, String settlementCodeUnique);

    void generateFileUpload(
            String reqSettleGroupDate
    );

    /**
     * Settlement can be generated for one merchant group or one merchant; both take the same extra
     * parameters and unique code.
     */
    void generateFileUploadByMerchantGroup(
            int merchanGroupId,
            AdditionalParam additionalParam, String settlementCodeUnique);

    void generateFileUploadByMerchant(
            long merchantId,
            AdditionalParam additionalParam, String settlementCodeUnique);

    void uploadFileSettlement(int number);

    void downloadFileSettlement();

    /**
     * The int argument is passed through unchanged to each of the file steps below.
     */
    List<String> getResponseFileNames(int number);

    List<String> getResponseFileContents(int number);

    void updateStatusSettlement(int number);

    SettlementResponse reportFileSettlement(int number, String settleDate);
}
