/*
 * Builds settlement files from stored success payments, writes them into a local folder tree,
 * uploads them to per-bank hosts through the transfer service, then downloads the answers and
 * marks the matching uploads settled or reconciled. Generation walks active merchant groups down
 * to merchants, their active batch groups and their device users. For each user it collects
 * payments, renders one file through the module for that batch group and advances that user's
 * batch number. Each written file becomes a FileUpload row with detail rows copied from its
 * payments, and those payments are then deleted. Upload and download both work on folders under
 * getBaseDir, laid out by bank name, and five configured flags switch batch group ids 1 to 5 on or
 * off in generation, upload and download.
 */
package dck.pcbs.settlement.service;

import dck.pcbs.cds.entity.BatchGroup;
import dck.pcbs.cds.entity.DeviceUserBatchGroup;
import dck.pcbs.cds.entity.DeviceUserDetail;
import dck.pcbs.cds.entity.FileUpload;
import dck.pcbs.cds.entity.FileUploadDetail;
import dck.pcbs.cds.entity.FileUploadHost;
import dck.pcbs.cds.entity.MerchantBatchGroup;
import dck.pcbs.cds.entity.MerchantDetail;
import dck.pcbs.cds.entity.MerchantGroupDetail;
import dck.pcbs.cds.entity.SuccessPayment;
import dck.pcbs.cds.repository.DeviceUserBatchGroupRepository;
import dck.pcbs.cds.repository.DeviceUserDetailRepository;
import dck.pcbs.cds.repository.FileUploadDetailRepository;
import dck.pcbs.cds.repository.FileUploadHostRepository;
import dck.pcbs.cds.repository.FileUploadRepository;
import dck.pcbs.cds.repository.MerchantBatchGroupRepository;
import dck.pcbs.cds.repository.MerchantDetailRepository;
import dck.pcbs.cds.repository.MerchantGroupDetailRepository;
import dck.pcbs.cds.repository.SuccessPaymentRepository;
import dck.pcbs.commons.helper.Converters;
import dck.pcbs.commons.helper.ObjectMapper;
import dck.pcbs.commons.helper.file.FileService;
import dck.pcbs.commons.helper.file.FileTransferService;
import dck.pcbs.commons.model.AdditionalParam;
import dck.pcbs.commons.model.SettlementFileData;
import dck.pcbs.commons.model.enums.BatchGroupEnum;
import dck.pcbs.commons.model.enums.FileUploadStatusEnum;
import dck.pcbs.commons.utils.DateTimeUtils;
import dck.pcbs.commons.utils.Utils;
import dck.pcbs.settlement.model.PaymentData;
import dck.pcbs.settlement.model.SettlementResponse;
import dck.pcbs.settlement.module.Brizzi;
import dck.pcbs.settlement.module.EMoney;
import dck.pcbs.settlement.module.Flazz;
import dck.pcbs.settlement.module.JakCard;
import dck.pcbs.settlement.module.TapCash;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SettlementModuleServiceImpl implements SettlementModuleService {

    private static final Logger log = LoggerFactory.getLogger(SettlementModuleServiceImpl.class);
    /**
     * Flags for batch group ids 1 to 5, in the order declared. A false flag drops that id's
     * payments from generated files and makes the upload and download passes skip that id.
     */
    @Value("${generate.bni}")
    Boolean isGenerateBni;
    @Value("${generate.mandiri}")
    Boolean isGenerateMandiri;
    @Value("${generate.bri}")
    Boolean isGenerateBri;
    @Value("${generate.bca}")
    Boolean isGenerateBca;
    @Value("${generate.dki}")
    Boolean isGenerateDki;

    @Resource
    MerchantGroupDetailRepository merchantGroupDetailRepository;
    @Resource
    MerchantDetailRepository merchantDetailRepository;
    @Resource
    MerchantBatchGroupRepository merchantBatchGroupRepository;
    @Resource
    DeviceUserDetailRepository deviceUserDetailRepository;
    @Resource
    DeviceUserBatchGroupRepository deviceUserBatchGroupRepository;
    @Resource
    SuccessPaymentRepository successPaymentRepository;
    @Resource
    FileUploadHostRepository fileUploadHostRepository;
    @Resource
    FileUploadRepository fileUploadRepository;
    @Resource
    FileUploadDetailRepository fileUploadDetailRepository;
    @Resource
    FileService fileService;
    @Resource
    FileTransferService fileTransferService;

    /**
     * Root of every local settlement folder: the JVM working directory plus a fixed folder, so a
     * working directory of /app gives /app/settlement-files. Generated files go under its
     * generated subfolder and downloaded answers under its download subfolder.
     */
    private String getBaseDir() {
        String homeDir = "/settlement-files";
        return System.getProperty("user.dir") + homeDir;
    }

    @Override
    public void generateFileUpload(String date) {
        // Each active merchant group's stored JSON is parsed into an AdditionalParam, which is
        // handed down unchanged to the bank modules. A null or empty date means all stored
        // payments are taken rather than those of one date.
        List<MerchantGroupDetail> merchantGroupDetails = merchantGroupDetailRepository.findAllByActiveTrue();
        merchantGroupDetails.forEach(merchantGroupDetail -> {
            AdditionalParam additionalParam = (AdditionalParam) Utils.jsonToObject(merchantGroupDetail.getAdditionalParam(), AdditionalParam.class);
            generateFileUploadByMerchantGroup(merchantGroupDetail.getId(), additionalParam, date);
        });
    }

    @Override
    public void generateFileUploadByMerchantGroup(int merchantGroupId, AdditionalParam additionalParam, String date) {
        // Merchants are handled one after another. Nothing here catches an exception, so a failure
        // for one merchant stops the merchants after it.
        List<MerchantDetail> merchantDetails = merchantDetailRepository.findAllByMerchantGroupDetail_Id(merchantGroupId);
        merchantDetails.forEach(merchantDetail -> {
            generateFileUploadByMerchant(merchantDetail.getMerchantId(), additionalParam, date);
        });
    }

    @Override
    public void generateFileUploadByMerchant(long merchantId, AdditionalParam additionalParam, String date) {
        boolean startLog = true;
        boolean merchantExist = false;
        String merchantName = null;
        // Building the batch data already stores the advanced batch numbers. Those numbers
        // therefore stay advanced even when a file below fails to write.
        List<SettlementFileData.FileBatch> fileBatches = generateDataSettlement(merchantId, additionalParam, date);
        for (SettlementFileData.FileBatch fileBatch : fileBatches) {
            int batchGroupId = fileBatch.getBatchGroupId();
            String bankName = fileBatch.getBankName();
            String mid = fileBatch.getMid();
            // Files land in generated/<bank name>/<mid>/<tid>, the same three levels that
            // uploadFileSettlement walks. The bank name comes from the batch group enum, so
            // uploading can map the folder back to its batch group.
            String bankDir = getBaseDir() + "/generated/" + bankName+"/"+mid;
            List<SettlementFileData.FileUpload> fileUploads = fileBatch.getFileUploads();
            if (fileUploads.size() > 0) {
                startLog = true;
            }
            // The merchant name is looked up, and the start line logged, for every batch that has
            // files. Batches with no files log nothing.
            if (fileUploads.size() > 0 && startLog) {
                if (!merchantExist) {
                    MerchantDetail merchantDetail = merchantDetailRepository.findByMerchantId(merchantId);
                    log.info("---- Start File Generate {} ----", merchantDetail.getName());
                    merchantName = merchantDetail.getName();
                }
                log.info("---- {} ----", fileBatch.getBankName());
            }

            for (SettlementFileData.FileUpload fileUpload : fileUploads) {
                String tid = fileUpload.getTid();
                String username = fileUpload.getUsername();
                int trxCount = fileUpload.getTrxCount();
                long trxTotalAmount = fileUpload.getTrxTotalAmount();
                log.info("tid: {}", tid);
                log.info("total amount: {}", trxTotalAmount);
                log.info("trx count: {}", trxCount);

                String tidDir = bankDir + "/" + fileUpload.getTid();
                // The tid folder is created before each write, and each upload is written under
                // the file name its module chose.
                fileService.createDir(tidDir);
                boolean isGenerated = fileService.writeTxtFile(tidDir, fileUpload.getFileName(), fileUpload.getFileContent());

                // For BNI and MANDIRI an empty ".ok" marker with the same base name is also
                // written after the data file. isGenerated then holds only when both were written.
                if (bankName.equals("BNI") || bankName.equals("MANDIRI")) {
                    isGenerated = isGenerated && fileService.writeTxtFile(tidDir, fileUpload.getFileName().replace(".txt", ".ok"), "");
                }

                // A row is stored only when the data file, and the marker where one is written,
                // were both written. Otherwise the payments stay in place and are collected again
                // on a later run.
                if (isGenerated) {
                    FileUpload fileUploadData = new FileUpload();
                    fileUploadData.setMid(mid);
                    fileUploadData.setTid(tid);
                    fileUploadData.setBatchGroupId(batchGroupId);
                    fileUploadData.setBatchNumber(fileUpload.getBatchNumber());
                    // batchDate is the time of writing, not the time of any payment.
                    fileUploadData.setBatchDate(new Timestamp(System.currentTimeMillis()));
                    fileUploadData.setFileNameUpload(fileUpload.getFileName());
                    fileUploadData.setFileContentUpload(fileUpload.getFileContent());
                    fileUploadData.setStatus(FileUploadStatusEnum.GENERATED);
                    fileUploadData.setUsername(username);
                    fileUploadData.setTrxCount(trxCount);
                    fileUploadData.setTotalAmount(trxTotalAmount);
                    // The entity returned by save is kept, because it is set as the parent of each
                    // detail row below.
                    fileUploadData = fileUploadRepository.save(fileUploadData);

                    // The payments are fetched again by the invoice numbers the module recorded
                    // for this file. transactionAt is set to createdAt on each one before they are
                    // mapped into detail rows.
                    List<SuccessPayment> successPayments = successPaymentRepository.findAllByInvoiceNumberIn(fileUpload.getInvoiceNums());
                    successPayments.stream().forEach(successPayment -> successPayment.setTransactionAt(successPayment.getCreatedAt()));
                    if (successPayments.size() > 0) {
                        List<FileUploadDetail> fileUploadDetails = ObjectMapper.mapAll(successPayments, FileUploadDetail.class);
                        for (FileUploadDetail fileUploadDetail : fileUploadDetails) {
                            fileUploadDetail.setFileUpload(fileUploadData);
                        }
                        // Details are saved before the payments are deleted, so a payment leaves
                        // the payment table only after it has been copied. Deleting it keeps the
                        // next run from putting it into another file.
                        fileUploadDetailRepository.saveAll(fileUploadDetails);
                        successPaymentRepository.deleteAll(successPayments);
                    } else {
                        log.info("no success payments data");
                    }
                }
            }
            // The closing lines are logged only for batches that have files. startLog is cleared
            // after each batch and set again by the next batch that has files.
            if (fileUploads.size() > 0) {
                log.info("---- {} ----", bankName);
                if (fileUploads.size() > 0 && startLog) {
                    log.info("---- End File Generate {} ----", merchantName);
                }
            }
            startLog = false;
        }
    }

    @Override
    public List<SettlementFileData.FileBatch> generateDataSettlement(long merchantId, AdditionalParam additionalParam, String date) {
        // One FileBatch is built per active batch group linked to the merchant, holding at most
        // one file per device user of that merchant. A user counts only with an active link to the
        // batch group and at least one payment. The file takes the stored batch number plus one,
        // so a stored 6 yields batch 7, and 7 is written back once a file is produced.
        List<SettlementFileData.FileBatch> fileBatches = new ArrayList<>();
        List<MerchantBatchGroup> merchantBatchGroups = merchantBatchGroupRepository.findAllByMerchantDetail_MerchantId(merchantId);
        for (MerchantBatchGroup merchantBatchGroup : merchantBatchGroups) {
            List<SettlementFileData.FileUpload> fileUploads = new ArrayList<>();
            BatchGroup batchGroup = merchantBatchGroup.getBatchGroup();
            // An inactive batch group yields no FileBatch at all. An active one with no files
            // still yields a FileBatch with an empty list, and the caller's size checks deal with
            // that.
            if (!batchGroup.isActive()) {
                continue;
            }
            int batchGroupId = batchGroup.getId();
            String mid = merchantBatchGroup.getMid();

            // This list does not depend on the batch group, so it is fetched again on each pass of
            // the outer loop.
            List<DeviceUserDetail> deviceUserDetails = deviceUserDetailRepository.findAllByMerchantDetail_MerchantId(merchantId);
            for (DeviceUserDetail deviceUserDetail : deviceUserDetails) {

                String username = deviceUserDetail.getUsername();
                DeviceUserBatchGroup deviceUserBatchGroup = deviceUserBatchGroupRepository.findByActiveTrueAndBatchGroup_idAndDeviceUserDetail_Username(batchGroupId, username);
                if (deviceUserBatchGroup == null) {
                    continue;
                }
                long batchNumber = deviceUserBatchGroup.getBatchNumber() + 1;
                String batchNum = Converters.padLeftZeros(String.valueOf(batchNumber), 2);
                List<SuccessPayment> successPayments;

                // With a date, payments are matched by a like comparison of createdAt against that
                // string. Without one, every payment of this user and batch group is taken. Both
                // lists are newest first.
                if (date != null && !date.isEmpty()) {
                    successPayments = successPaymentRepository.findAllByDeviceUserDetail_UsernameAndBatchGroup_IdAndCreatedAtLikeOrderByCreatedAtDesc(username, batchGroupId, date);
                } else {
                    successPayments = successPaymentRepository.findAllByDeviceUserDetail_UsernameAndBatchGroup_IdOrderByCreatedAtDesc(username, batchGroupId);
                }
                if (successPayments.size() == 0 || deviceUserBatchGroup == null) {
                    continue; //no settlement will be generated
                }

                List<PaymentData> dataList = new ArrayList<>();
                // A payment whose batch group id is 1 to 5 and whose flag is off is skipped.
                // dataList can therefore end up empty, and it is still passed on to the module.
                successPayments.forEach(successPayment -> {

                    int bId = successPayment.getBatchGroup().getId();
                    if (bId == 1 && !isGenerateBni) return;
                    if (bId == 2 && !isGenerateMandiri) return;
                    if (bId == 3 && !isGenerateBri) return;
                    if (bId == 4 && !isGenerateBca) return;
                    if (bId == 5 && !isGenerateDki) return;

                    Date trxDate = successPayment.getCreatedAt();
                    DateTimeUtils.dateFormat(trxDate, "hhmmss");
                    // The date goes in as ddMMyyyy and the time as 24-hour HHmmss. The invoice
                    // number goes through padLeftZeros with a width of 6.
                    dataList.add(new PaymentData()
                            .setCardNumber(successPayment.getCardNumber())
                            .setBaseAmount(successPayment.getBaseAmount())
                            .setPrevBalance(successPayment.getPrevBalance())
                            .setAfterBalance(successPayment.getAfterBalance())
                            .setInvoiceNumber(Converters.padLeftZeros(String.valueOf(successPayment.getInvoiceNumber()), 6))
                            .setMid(successPayment.getMid())
                            .setTid(successPayment.getTid())
                            .setTrxHexData(successPayment.getAdditionalData())
                            .setTrxDate(DateTimeUtils.dateFormat(trxDate, "ddMMyyyy"))
                            .setTrxTime(DateTimeUtils.dateFormat(trxDate, "HHmmss")));
                });

                // A null result means no file for this user: nothing is added and the batch number
                // is not advanced.
                SettlementFileData.FileUpload fileUpload = generateFileUploadFormat(username, batchGroupId, batchNum, mid, dataList, additionalParam, date);
                if (fileUpload != null) {
                    fileUpload.setBatchNumber(batchNum);
                    fileUploads.add(fileUpload);
                    //update batch number
                    updateBatchNumber(batchGroupId, username, batchNumber);
                }
            }

            SettlementFileData.FileBatch fileBatch = new SettlementFileData.FileBatch();
            fileBatch.setMid(mid);
            fileBatch.setBatchGroupId(batchGroupId);
            fileBatch.setBankName(BatchGroupEnum.getCardEnum(batchGroupId).getBankName());
            fileBatch.setFileUploads(fileUploads);
            fileBatches.add(fileBatch);
        }
        return fileBatches;
    }

    @Override
    public SettlementFileData.FileUpload generateFileUploadFormat(String username, int batchGroupId, String batchNum, String mid, List<PaymentData> dataList, AdditionalParam additionalParam, String date) {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        SettlementFileData.FileUpload fileUpload = null;
        BatchGroupEnum batchGroupEnum = BatchGroupEnum.getCardEnum(batchGroupId);
        switch (batchGroupEnum) {
            case TAPCASH:
                fileUpload = new TapCash().generateDataSettlement(batchNum, mid, dataList, date);
                break;
            case EMONEY:
                fileUpload = new EMoney().generateDataSettlement(batchNum, mid, dataList, additionalParam, date);
                break;
            case BRIZZI:
                fileUpload = new Brizzi().generateDataSettlement(batchNum, mid, dataList, additionalParam, date);
                break;
            case FLAZZ:
                fileUpload = new Flazz().generateDataSettlement(batchNum, mid, dataList, date);
                break;
            case JAKCARD:
                fileUpload = new JakCard().generateDataSettlement(batchNum, mid, dataList, date);
                break;
        }
        if (fileUpload != null) {
            fileUpload.setUsername(username);
            return fileUpload;
        }
        return null;
    }

    @Override
    public SettlementResponse reportFileSettlement(int batchGroupId, String content) {
        SettlementResponse settlementResponse = null;
        BatchGroupEnum batchGroupEnum = BatchGroupEnum.getCardEnum(batchGroupId);
        switch (batchGroupEnum) {
            case TAPCASH:
                settlementResponse = TapCash.getResponse(content);
                break;
            case EMONEY:
                settlementResponse = EMoney.getResponse(content);
                break;
            case BRIZZI:
                settlementResponse = Brizzi.getResponse(content);
                break;
            case FLAZZ:
                settlementResponse = Flazz.getResponse(content);
                break;
            case JAKCARD:
                settlementResponse = JakCard.getResponse(content);
                break;
        }
        return settlementResponse;
    }

    @Override
    public void uploadFileSettlement(int merchantGroupId) {

        String currentDirectory = getBaseDir() + "/generated";
        List<String> batchGroupDirs = fileService.getFileAndDirs(currentDirectory);
        File dir = new File(currentDirectory);
        // When countFilesInDirectory over the whole tree returns zero, nothing is logged and no
        // host is contacted.
        int fileCount = fileService.countFilesInDirectory(dir, "uploaded", ".ok");
        if (fileCount > 0) {
            log.info("---------------------- Settlement Upload Start ----------------------");
            log.info("file count to process: {}", fileCount);
            for (String batchGroupDir : batchGroupDirs) {
                // Generation names these folders from the enum's bank name, and this lookup maps
                // the name back to the enum.
                BatchGroupEnum batchGroupEnum = BatchGroupEnum.findByBankName(batchGroupDir);
                int bId = batchGroupEnum.getId();
                FileUploadHost fileUploadHost = fileUploadHostRepository.findByMerchantGroupDetail_idAndBatchGroup_id(merchantGroupId, batchGroupEnum.getId());

                if (fileUploadHost == null || !fileUploadHost.isActive()) {
                    continue;
                }
                // init configures the shared transfer service for this host, and the upload calls
                // below rely on that setup until the next init. The port is stored as text and
                // parsed here, so a non-numeric port throws NumberFormatException.
                fileTransferService.init(fileUploadHost.getProto(), fileUploadHost.getName(),
                        fileUploadHost.getHost(), Integer.parseInt(fileUploadHost.getPort()),
                        fileUploadHost.getUsername(), fileUploadHost.getPassword(),
                        fileUploadHost.getSessionTimeout(), fileUploadHost.getChannelTimeout());

                List<String> midDirs = fileService.getFileAndDirs(currentDirectory + "/" + batchGroupDir);
                boolean midFile = true;
                if ((bId == 1 && !isGenerateBni) || (bId == 2 && !isGenerateMandiri) || (bId == 3 && !isGenerateBri) || (bId == 4 && !isGenerateBca) || (bId == 5 && !isGenerateDki)) {
                    continue;
                }

                for (String midDir : midDirs) {
                    String path = currentDirectory + "/" + batchGroupDir + "/" + midDir;
                    fileCount = fileService.countFilesInDirectory(new File(path), "uploaded", ".ok");
                    // midFile and midFileEnd are set true and never changed, so each mid folder
                    // with files logs both its opening and closing lines.
                    if (fileCount > 0 && midFile) {
                        log.info("----------------------{} {}----------------------", batchGroupDir, midDir);
                        boolean midFileEnd = true;
                        List<String> tidDirs = fileService.getFileAndDirs(path);
                        for (String tidDir : tidDirs) {
                            path = currentDirectory + "/" + batchGroupDir + "/" + midDir + "/" + tidDir;
                            fileCount = fileService.countFilesInDirectory(new File(path), "uploaded", ".ok");

                            // A tid folder with a zero count is skipped, so no upload call is made
                            // for it.
                            if (fileCount == 0) {
                                continue;
                            }

                            List<String> files = fileService.getFiles(currentDirectory + "/" + batchGroupDir + "/" + midDir + "/" + tidDir);
                            log.info("{}({}) files count: {}", batchGroupDir, tidDir, fileCount);
                            // The target path is the two host paths joined with no separator
                            // added. For example, /in plus /settle gives /in/settle.
                            boolean isUpload = fileTransferService.uploadFiles(path, fileUploadHost.getRemotePath() + fileUploadHost.getUploadPath(), files);
                            if (isUpload) {
                                // Marker files are left out because only the data files were saved
                                // under their own names. A name with no row is passed over without
                                // changing anything.
                                files.stream().filter(p -> !p.contains(".ok")).forEach(file -> {
                                    FileUpload fileUpload = fileUploadRepository.findByFileNameUpload(file);
                                    if (fileUpload == null) {
                                        return;
                                    }
                                    fileUpload.setStatus(FileUploadStatusEnum.UPLOADED);
                                    fileUploadRepository.save(fileUpload);
                                    log.info("{} settlement filename {} has been uploaded!", batchGroupDir, file);
                                });
                                // Files are moved only after a true upload result. On failure they
                                // stay where they are, unmarked.
                                fileService.createDir(path + "/uploaded");
                                fileService.moveFiles(path, path + "/uploaded", files);
                            }
                        }
                        if (midFileEnd) {
                            log.info("----------------------{} {}----------------------", batchGroupDir, midDir);
                        }
                    }
                }
            }
            log.info("---------------------- Settlement Upload End ------------------------");
        }
    }

    @Override
    public void downloadFileSettlement() {
        List<FileUploadHost> fileUploadHosts = fileUploadHostRepository.findAllByActiveTrue();
        for (FileUploadHost fileUploadHost : fileUploadHosts) {

            BatchGroup batchGroup = fileUploadHost.getBatchGroup();
            int bId = batchGroup.getId();
            String batchName = batchGroup.getName();
            if ((bId == 1 && !isGenerateBni) || (bId == 2 && !isGenerateMandiri) || (bId == 3 && !isGenerateBri) || (bId == 4 && !isGenerateBca) || (bId == 5 && !isGenerateDki)) {
                continue;
            }
            BatchGroupEnum batchGroupEnum = BatchGroupEnum.getCardEnum(batchGroup.getId());
            String bankPath = getBaseDir() + "/download/" + batchGroupEnum.getBankName();
            fileService.createDir(bankPath);
            fileTransferService.init(fileUploadHost.getProto(), fileUploadHost.getName(),
                    fileUploadHost.getHost(), Integer.parseInt(fileUploadHost.getPort()),
                    fileUploadHost.getUsername(), fileUploadHost.getPassword(),
                    fileUploadHost.getSessionTimeout(), fileUploadHost.getChannelTimeout());

            String filePath = fileUploadHost.getRemotePath() + fileUploadHost.getDownloadPath();
            // A null result skips this host, with no status changes.
            List<String> downloadedFiles = fileTransferService.downloadFiles(bankPath, filePath, false);

            String rfsName = null;
            List<String> fsNames = new ArrayList<>();
            if (downloadedFiles != null) {
                // rfsName ends up as the last file that reached the bottom of this loop. That
                // single name is then recorded on every matched upload of this host.
                for (String downloadedFile : downloadedFiles) {
                    String[] arrFSName;
                    if (bId == 1) {
                        String prefix = ".RECON";
                        if (!downloadedFile.contains(prefix)) {
                            continue;
                        } else {
                            // ABC.RECON gives ABC. replace removes every occurrence of the suffix,
                            // not only a trailing one, and the same holds for the other suffix
                            // cases.
                            fsNames.add(downloadedFile.replace(prefix, ""));
                        }

                    } else if (bId == 2) {
                        if (!downloadedFile.contains("ok.txt")) {
                            continue;
                        } else {
                            arrFSName = getMandiriRFSName(bankPath, null, downloadedFile);
                            // For ids 2 and 4, the names read from each matching file are added
                            // to the list.
                            fsNames.addAll(Arrays.asList(arrFSName));
                        }
                    } else if (bId == 3) {
                        String prefix = "_valid.bri";
                        if (!downloadedFile.contains(prefix)) {
                            continue;
                        } else {
                            fsNames.add(downloadedFile.replace(prefix, ""));
                        }

                    } else if (bId == 4) {
                        if (!downloadedFile.contains(".TXT")) {
                            continue;
                        } else {
                            arrFSName = getBCARFSName(bankPath, null, downloadedFile);
                            fsNames.addAll(Arrays.asList(arrFSName));
                        }

                    } else if (bId == 5) {
                        String prefix = "_valid.txt";
                        if (!downloadedFile.contains(prefix)) {
                            continue;
                        } else {
                            fsNames.add(downloadedFile.replace(prefix, ""));
                        }
                    } else {
                        // Other ids take every downloaded name, but no status update is made for
                        // them below.
                        fsNames = downloadedFiles;
                    }
                    // These lines run once per accepted file, and each time they repeat the whole
                    // download list.
                    log.info("{} downloaded files name: {}", batchName, Utils.objectToString(downloadedFiles));
                    log.info("{} downloaded files count: {}", batchName, downloadedFiles.size());
                    log.info("{} process RFS data:  {}", batchName, Utils.objectToString(fsNames));
                    rfsName = downloadedFile;
                }
                // An empty fsNames list still reaches updateStatusFS.
                if (bId >= 1 && bId <= 5) {
                    updateStatusFS(fsNames, rfsName);
                }
            }
        }
    }

    /**
     * Reads the RFS report at path/fileName with the module's readRFS, keeps the first row for
     * each settlement_file value and removes .txn from each name; rows a.txn, a.txn and b.txn give
     * a and b. Callers here pass a null rfsDate, so the downloaded file name is used. An
     * IOException becomes a RuntimeException, which ends downloadFileSettlement and leaves the
     * remaining hosts unprocessed.
     */
    private String[] getBCARFSName(String path, String rfsDate, String fileName) {
        if (rfsDate != null) {
            fileName = "REPORT_SETTLEMENT_SIKLUS_08_12_" + rfsDate + "120725.TXT";
        }
        try {
            List<Map> rfs = Flazz.readRFS(path + "/" + fileName + "/");
            // distinct first drops maps that are equal. distinctByKey then drops rows that differ
            // in other fields but share a settlement_file.
            rfs = rfs.stream().distinct()
                    .filter(distinctByKey(map -> map.get("settlement_file")))
                    .collect(Collectors.toList());

            String[] rfsName = new String[rfs.size()];
            int i = 0;
            for (Map mData : rfs) {
                String fsName = mData.get("settlement_file").toString();
                rfsName[i++] = fsName.replace(".txn", "");
            }
            return rfsName;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Follows the same steps as getBCARFSName for the other report type, reading with that
     * module's readRFS and removing .TXT instead of .txn.
     */
    private String[] getMandiriRFSName(String path, String rfsDate, String fileName) {
        if (rfsDate != null) {
            fileName = "UPP_DKI_Jakarta_" + rfsDate + "_ok.txt";
        }
        try {
            List<Map> rfs = EMoney.readRFS(path + "/" + fileName + "/");
            rfs = rfs.stream().distinct()
                    .filter(distinctByKey(map -> map.get("settlement_file")))
                    .collect(Collectors.toList());
            String[] rfsName = new String[rfs.size()];
            int i = 0;
            for (Map mData : rfs) {
                String fsName = mData.get("settlement_file").toString();
                rfsName[i++] = fsName.replace(".TXT", "");
            }
            return rfsName;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a stateful filter that passes an element only the first time its key is seen,
     * because putIfAbsent returns null only for a new key. Each call makes a fresh map, so one
     * predicate should serve a single stream. A null key throws NullPointerException, since
     * ConcurrentHashMap rejects null keys.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    @Override
    public List<String> getResponseFileContents(int batchGroupId) {
        // Reads each file named by getResponseFileNames from download/<bank name>, keeping the
        // contents in the same order as the names.
        List<String> contents = new ArrayList<>();
        List<String> fileNames = getResponseFileNames(batchGroupId);
        BatchGroupEnum batchGroupEnum = BatchGroupEnum.getCardEnum(batchGroupId);
        fileNames.forEach(s -> {
            contents.add(fileService.readTxtFile(getBaseDir() + "/download/" + batchGroupEnum.getBankName(), s));
        });
        return contents;
    }

    @Override
    public List<String> getResponseFileNames(int batchGroupId) {
        // Lists download/<bank name> and keeps the names that contain any of the batch group's
        // formats, one pass per format. A name that contains two formats is therefore added twice.
        BatchGroupEnum batchGroupEnum = BatchGroupEnum.getCardEnum(batchGroupId);
        List<String> files = fileService.getFileAndDirs(getBaseDir() + "/download/" + batchGroupEnum.getBankName());
        List<String> fileFormatList = getFileFormats(batchGroupEnum);
        List responseFileName = new ArrayList<>();
        List<String> fileNameList = new ArrayList<>();
        fileFormatList.stream().forEach(f -> {
            fileNameList.addAll(files.stream().filter(s -> s.contains(f)).collect(Collectors.toList()));
        });

        // For id 4 only the .ok files are opened. Their lines that mention .txn lose the first 11
        // characters, and the rest, with formats removed, become the names.
        if (batchGroupId == 4) {
            for (String fileName : fileNameList) {
                if (!fileName.contains(".ok")) {
                    continue;
                }
                List<String> contentOk = fileService.readTxtFiles(getBaseDir() + "/download/" + batchGroupEnum.getBankName() + "/", fileName);
                contentOk = contentOk.stream().filter(s -> s.contains(".txn")).map(o -> o.substring(11)).collect(Collectors.toList());
                responseFileName.addAll(Utils.removeFileFormats(contentOk));
            }
        } else if (batchGroupId == 5) {
            // Id 5 names go through cleanFileNames instead.
            responseFileName.addAll(Utils.cleanFileNames(fileNameList));
        } else {
            // For other ids, the names are those of the files found, without a format that an
            // answer adds after the upload's own.
            responseFileName.addAll(Utils.removeFileFormats(fileNameList));
        }
        log.info("{} Response File Count: {}", batchGroupEnum.getBankName(), responseFileName.size());
        return responseFileName;
    }

    @Override
    public void updateStatusSettlement(int batchGroupId) {
        // Marks detail rows settled for the uploads whose name matches a response file. Unlike
        // updateStatusFS, this leaves the FileUpload status and settle time as they are.
        updateStatusFileSuccess(batchGroupId, getResponseFileNames(batchGroupId));
    }

    private void updateStatusFS(List<String> fileNames, String rfsName) {
        // Each upload matched by the like query on the given names gets the RFS file name, the
        // current time as settleAt and the RECONCILED status, and all its detail rows are marked
        // settled. Details are saved per upload inside the loop, while the uploads are saved
        // together at the end.
        List<FileUpload> fileUploads = fileUploadRepository.findAllByBatchGroupIdAndFileNameUploadLikeIn(fileNames);
        fileUploads.forEach(fileUpload -> {
            fileUpload.setFileNameRecon(rfsName);
            fileUpload.setSettleAt(DateTimeUtils.getTimeStamp());
            fileUpload.setStatus(FileUploadStatusEnum.RECONCILED);
            List<FileUploadDetail> fileUploadDetails = fileUploadDetailRepository.findAllByFileUpload_Id(fileUpload.getId());
            fileUploadDetails.forEach(fileUploadDetail -> {
                fileUploadDetail.setSettle(true);
            });
            fileUploadDetailRepository.saveAll(fileUploadDetails);
        });
        fileUploadRepository.saveAll(fileUploads);
    }

    private List<String> getFileFormats(BatchGroupEnum batchGroupEnum) {
        // Holds the suffixes that mark answer files in a bank's download folder. A constant not
        // listed gives an empty list, so no file matches.
        List<String> fileFormatList = new ArrayList<>();
        switch (batchGroupEnum) {
            case TAPCASH:
                fileFormatList.addAll(Arrays.asList(new String[]{".ACK", ".RECON"}));
                break;
            case EMONEY:
            case JAKCARD:
                fileFormatList.addAll(Arrays.asList(new String[]{".txt"}));
                break;
            case BRIZZI:
                fileFormatList.addAll(Arrays.asList(new String[]{".bri"}));
                break;
            case FLAZZ:
                fileFormatList.addAll(Arrays.asList(new String[]{".ok", ".nok", ".err", ".TXT"}));
                break;
        }
        return fileFormatList;
    }

    public void updateStatusFileSuccess(int batchGroupId, List<String> fileNames) {
        //cari berdasarkan fileUpload
        List<FileUpload> fileUploads = fileUploadRepository.findAllByBatchGroupIdAndFileNameUploadIn(batchGroupId, fileNames);
        for (FileUpload fileUpload : fileUploads) {
            //get data fileUploadDetail
            List<FileUploadDetail> fileUploadDetails = fileUploadDetailRepository.findAllByFileUpload_Id(fileUpload.getId());
            if (fileUploadDetails.size() > 0) {
                fileUploadDetails.forEach(fileUploadDetail -> {
                    fileUploadDetail.setSettle(true);
                    log.info("------");
                });
                fileUploadDetailRepository.saveAll(fileUploadDetails);
                continue;
            }
            log.info("no file upload details data");
        }
    }

    private void updateBatchNumber(int batchGroupId, String username, long batchNumber) {
        // Writes the new batch number back. This lookup has no active filter and expects the row
        // to exist; generateDataSettlement calls it only after finding an active row for the same
        // batch group and username.
        DeviceUserBatchGroup deviceUserBatchGroup = deviceUserBatchGroupRepository.findByBatchGroup_idAndDeviceUserDetail_Username(batchGroupId, username);
        deviceUserBatchGroup.setBatchNumber(batchNumber);
        deviceUserBatchGroupRepository.save(deviceUserBatchGroup);
    }
}
