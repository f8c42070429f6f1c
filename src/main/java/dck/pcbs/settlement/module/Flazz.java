/*
 * Builds a Flazz bulk settlement file from payments and parses a printed settlement report back
 * into a SettlementResponse. generateDataSettlement slices each payment's hex record with
 * readTrxBody into nineteen numbered fields and writes them in a new order between a BULKFILE
 * header and a 0500 footer, with no line breaks anywhere. The report side goes through the private
 * readRFS(Scanner), which takes the rows between separator lines and cuts them at fixed columns
 * with substr. readRFS(String) feeds it a file, and getResponse feeds it the report text itself.
 */
package dck.pcbs.settlement.module;

import dck.pcbs.commons.helper.Converters;
import dck.pcbs.commons.model.SettlementFileData;
import dck.pcbs.commons.utils.DateTimeUtils;
import dck.pcbs.settlement.model.PaymentData;
import dck.pcbs.settlement.model.SettlementResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class Flazz {
    public SettlementFileData.FileUpload generateDataSettlement(String batchNumber, String mid, List<PaymentData> paymentDataList, String date) {
        String dateFormat;
        String timeFormat;
        if(date != null && !date.isEmpty()){
            // With a date the file-name time is fixed at 233000; without one, both date and time
            // come from the clock.
            Date d = DateTimeUtils.getDateFromString("yyyy-MM-dd", date);
            dateFormat = DateTimeUtils.dateFormat(d, "yyyyMMdd");
            timeFormat = "233000";
        } else {
            dateFormat = DateTimeUtils.getDateTime("yyyyMMdd");
            timeFormat = DateTimeUtils.getDateTime("HHmmss");
        }

        String tid = "E0000000";
        String yearFormat;
        // Always the current year, used in the footer even when a date argument was given.
        yearFormat = DateTimeUtils.getDateTime("yyyy");

        List<Long> invoiceNums = new ArrayList<>();
        StringBuffer sbBody = new StringBuffer();
        long totalPaymentAmount = 0L;
        if(paymentDataList.size() == 0){
            return null;
        }
        for(PaymentData paymentData : paymentDataList){
            invoiceNums.add(Long.valueOf(paymentData.getInvoiceNumber()));
            long amount = paymentData.getBaseAmount();
            // Each record opens with 0220, then readTrxBody fields by their 1-based keys mixed
            // with literal text; the invoice number is written twice, unpadded.
            sbBody.append("0220");
            // The hex data must cover the full 218-character layout, or readTrxBody throws on
            // substring.
            Map mTrxBody = readTrxBody(paymentData.getTrxHexData());
            sbBody.append(mTrxBody.get("1"));
            sbBody.append(mTrxBody.get("18"));
            sbBody.append(mTrxBody.get("5")+"00");
            sbBody.append(paymentData.getInvoiceNumber());
            String trxDateTime = mTrxBody.get("3").toString();
            // Field 3 is 14 characters parsed as yyyyMMddHHmmss and rewritten as time, then month
            // and day.
            sbBody.append(DateTimeUtils.strDateConverter("yyyyMMddHHmmss", "HHmmss", trxDateTime)); //time
            sbBody.append(DateTimeUtils.strDateConverter("yyyyMMddHHmmss", "MMdd", trxDateTime)); //date
            sbBody.append("021");
            sbBody.append("006");
            sbBody.append("00");
            sbBody.append(mTrxBody.get("15"));
            sbBody.append(mid);
            sbBody.append(paymentData.getInvoiceNumber());
            sbBody.append(mTrxBody.get("6"));

            StringBuffer sbInfo = new StringBuffer();
            // Characters 6 to 8 of field 1 come first, field 1 follows again in full, and its
            // characters 6 to 16 appear later.
            sbInfo.append(mTrxBody.get("1").toString(), 6, 8);
            sbInfo.append(mTrxBody.get("2"));
            sbInfo.append(mTrxBody.get("1"));
            sbInfo.append(mTrxBody.get("4")+"00");
            sbInfo.append(mTrxBody.get("1").toString(), 6, 16);
            sbInfo.append(mTrxBody.get("9"));
            sbInfo.append(mTrxBody.get("12"));
            sbInfo.append(mTrxBody.get("11"));
            sbInfo.append(mTrxBody.get("10"));
            sbInfo.append(mTrxBody.get("8"));
            sbInfo.append(mTrxBody.get("13"));
            sbInfo.append(mTrxBody.get("16"));
            sbInfo.append(DateTimeUtils.strDateConverter("yyyyMMddHHmmss", "yyyy", trxDateTime));//year
            sbInfo.append(mTrxBody.get("7"));
            sbInfo.append(mTrxBody.get("17"));
            sbInfo.append(mTrxBody.get("19"));
            sbBody.append(sbInfo);

            totalPaymentAmount += amount;
            tid = paymentData.getTid();
        }
        // Count width 3; the total below gets width 10 plus two zeros, so 15000 becomes
        // 000001500000.
        String numOfTrx = Converters.padLeftZeros(String.valueOf(paymentDataList.size()), 3);
        String hTotalAmount = Converters.padLeftZeros(String.valueOf(totalPaymentAmount), 10) + "00";

        StringBuffer sbFileName = new StringBuffer();
        sbFileName.append(dateFormat);
        // tid here is the last payment's terminal id, since the loop always runs at least once.
        sbFileName.append(tid);
        sbFileName.append(Converters.padLeftZeros(batchNumber, 6));
        sbFileName.append(timeFormat);
        sbFileName.append(".txn");

        StringBuffer sbHeader = new StringBuffer();
        // Header, records and footer are concatenated with no separators, so readers must rely on
        // fixed lengths.
        sbHeader.append("BULKFILE");
        sbHeader.append("02");

        StringBuffer sbFooter = new StringBuffer();
        sbFooter.append("0500");
        sbFooter.append(tid);
        sbFooter.append(mid);
        sbFooter.append(Converters.padLeftZeros(batchNumber, 6));
        sbFooter.append(numOfTrx);
        sbFooter.append(hTotalAmount);
        sbFooter.append(timeFormat);
        // dateFormat is reused for the footer and now holds today's MMdd, even when the file name
        // used the given date.
        dateFormat = DateTimeUtils.getDateTime("MMdd");
        sbFooter.append(dateFormat);
        sbFooter.append(yearFormat);
        sbFooter.append(Converters.padLeft(" ", " ", 182));

        StringBuffer sbSettlement = new StringBuffer();
        sbSettlement.append(sbHeader);
        sbSettlement.append(sbBody);
        sbSettlement.append(sbFooter);

        SettlementFileData.FileUpload fileUpload = new SettlementFileData.FileUpload();
        fileUpload.setTid(tid);
        fileUpload.setTrxCount(paymentDataList.size());
        fileUpload.setTrxTotalAmount(totalPaymentAmount);
        fileUpload.setInvoiceNums(invoiceNums);
        fileUpload.setFileName(sbFileName.toString());
        fileUpload.setFileContent(sbSettlement.toString());
        return fileUpload;
    }

    /**
     * Keys are 1 to 19 in order, each slice starting where the previous ended, so field 3 is 22-36
     * and field 19 is 165-185. The input must be at least 185 characters, and anything past that
     * is ignored.
     */
    public static Map readTrxBody(String strData){
        int start = 0;
        int end = 0;
        Map mData = new LinkedHashMap<>();
        int[] arrStart = new int[] {1,17,23,47,65,75,76,84,92,108,124,132,136,148,156,172,174,178,198};
        int[] arrLength = new int[] {16,6,14,10,10,1,8,8,16,16,8,6,4,12,8,16,2,4,20};
        for(int i = 0; i < arrStart.length; i++){
            int nLength = arrLength[i];
            end = nLength + start;
            mData.put(String.valueOf(i+1), strData.substring(start, end));
            start = end;
        }
        return mData;
    }

    /**
     * Trims the slice; a line shorter than index + len throws StringIndexOutOfBoundsException.
     */
    private static String substr(String line, int index, int len) {
        return line.substring(index, index + len).trim();
    }

    public static List<Map> readRFS(String file) throws IOException {
        // try-with-resources closes the file once the rows are read, and a missing file throws
        // FileNotFoundException.
        try (Scanner myReader = new Scanner(new File(file))) {
            return readRFS(myReader);
        }
    }

    /**
     * The rows of a settlement report text, one body each; the count is the number of rows.
     */
    public static SettlementResponse getResponse(String data) {
        List<SettlementResponse.Body> bodies = new ArrayList<>();
        // Scanner(String) reads the text itself, so data is the report content, not a path.
        for (Map row : readRFS(new Scanner(data))) {
            bodies.add(new SettlementResponse.Body()
                    .setMid(row.get("merchant_id").toString())
                    .setTid(row.get("terminal_id").toString())
                    .setBatchNumber(row.get("batch").toString())
                    .setAmount(row.get("value").toString())
                    .setTrxDate(row.get("transaction_date").toString())
                    .setTrxTime(row.get("transaction_time").toString())
                    .setCardNumber(row.get("card_no").toString())
                    .setRefNumber(row.get("trace_no").toString())
                    .setAdditionalParam(row.get("settlement_file").toString()));
        }
        // The count is the number of parsed rows, not a value read from the report.
        return new SettlementResponse()
                .setHeader(new SettlementResponse.Header().setCount(String.valueOf(bodies.size())))
                .setBodies(bodies);
    }

    private static List<Map> readRFS(Scanner myReader) {
        List<Map> mapList = new ArrayList<>();
        // These names double as the row keys that getResponse reads.
        String[] cols = new String[] { "merchant_id","merchant_name","terminal_id","batch","value","posted_date","transaction_date","transaction_time","card_no","trace_no","settlement_file","status","mdr","gross" };
        int sign = 0;
        // data rows lie between the second and third lines starting with '='
        while (myReader.hasNextLine()) {
            String line = myReader.nextLine();
            // Every line starting with '=' raises sign, so the second separator brings it to 2,
            // and the next check bumps it to 3 and skips that line.
            sign+= (line.startsWith("=")) ? 1: 0;
            if (sign == 2) { sign++; continue; }
            // Only lines read while sign is exactly 3 are parsed. A third '=' line raises sign to
            // 4 above, so it and every later line are skipped while the scanner reads on to the
            // end.
            if (sign != 3) continue;
            if (line.startsWith("=")) { sign++; break; }
            HashMap<String, String> row = new HashMap<>();
            // Columns are fixed: merchant_id 0-12, merchant_name 13-50, terminal_id 51-59, and so
            // on to gross 191-204. Every data row must be at least 204 characters, so a short or
            // blank line between the separators throws.
            row.put(cols[0], substr(line, 0, 12));
            row.put(cols[1], substr(line, 13,37));
            row.put(cols[2], substr(line, 51,8));
            row.put(cols[3], substr(line, 61,6));
            row.put(cols[4], substr(line, 67,13));
            row.put(cols[5], substr(line, 81,8));
            row.put(cols[6], substr(line, 90,8));
            row.put(cols[7], substr(line, 99,6));
            row.put(cols[8], substr(line, 106,16));
            row.put(cols[9], substr(line, 123,6));
            row.put(cols[10], substr(line, 130,35));
            row.put(cols[11], substr(line, 166,10));
            row.put(cols[12], substr(line, 177,13));
            row.put(cols[13], substr(line, 191,13));
            mapList.add(row);
        }
        return mapList;
    }
}
