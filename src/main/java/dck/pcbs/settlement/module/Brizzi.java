package dck.pcbs.settlement.module;

import dck.pcbs.commons.helper.Converters;
import dck.pcbs.commons.model.AdditionalParam;
import dck.pcbs.commons.model.SettlementFileData;
import dck.pcbs.commons.utils.DateTimeUtils;
import dck.pcbs.settlement.model.BRISettlementResponse;
import dck.pcbs.settlement.model.PaymentData;
import dck.pcbs.settlement.model.SettlementResponse;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Brizzi {
    /**
     * Returns null for an empty payment list. The file name is
     * proCode_mid_ddMMyyyyHHmmss_batch.bri, and the content is one header line followed by one raw
     * hex record per payment.
     */
    public static SettlementFileData.FileUpload generateDataSettlement(String batchNumber, String mid, List<PaymentData> paymentDataList, AdditionalParam additionalParam, String date){
        String dateTimeFormat;
        if(date != null && !date.isEmpty()){
            // The given day is pinned to midnight, written as hour 00.
            Date d = DateTimeUtils.getDateFromString("yyyy-MM-dd HH:mm:ss", date + " 00:00:00");
            dateTimeFormat = DateTimeUtils.dateFormat(d, "ddMMyyyyHHmmss");
        } else{
            // Without a date the current clock time is used, so calls in different seconds give
            // different file names for the same batch.
            dateTimeFormat = DateTimeUtils.getDateTime("ddMMyyyyHHmmss");
        }
        final String EOL = "\n";
        String tid = "";
        // Default processing code; any non-null additionalParam replaces it with whatever
        // getBriProCode returns.
        String proCode = "808117";
        if (additionalParam != null) {
            proCode = additionalParam.getBriProCode();
        }

        StringBuffer sbFileName = new StringBuffer();
        sbFileName.append(proCode);
        sbFileName.append("_");
        sbFileName.append(mid);
        sbFileName.append("_");
        sbFileName.append(dateTimeFormat);
        sbFileName.append("_");
        sbFileName.append(batchNumber);
        sbFileName.append(".bri");

        List<Long> invoiceNums = new ArrayList<>();
        StringBuffer sbBody = new StringBuffer();
        long totalPaymentAmount = 0L;
        // The empty check runs after the file name is built but before anything is summed; a null
        // list throws NullPointerException here instead.
        if(paymentDataList.size() == 0){
            return null;
        }
        for(PaymentData paymentData : paymentDataList){
            // Invoice numbers must be decimal text; Long.valueOf throws NumberFormatException
            // otherwise, and the exception leaves this method.
            invoiceNums.add(Long.valueOf(paymentData.getInvoiceNumber()));
            // Overwritten on each pass, so the upload carries the last payment's terminal id.
            tid = paymentData.getTid();
            long amount = paymentData.getBaseAmount();
            // The record text is copied unchanged; the total below comes from baseAmount, not from
            // the hex data.
            sbBody.append(paymentData.getTrxHexData());
            sbBody.append(EOL);
            totalPaymentAmount += amount;
        }
        // Width 8 matches the count that settlementResponse reads back with substring(0, 8).
        String numOfTrx = Converters.padLeftZeros(String.valueOf(paymentDataList.size()), 8);
        // Two literal zeros follow the width-10 total, so a sum of 15000 is written as 0000015000
        // then 00, i.e. 000001500000.
        String hTotalAmount = Converters.padLeftZeros(String.valueOf(totalPaymentAmount), 10) + "00";

        StringBuffer sbHeader = new StringBuffer();
        sbHeader.append(numOfTrx);
        sbHeader.append(hTotalAmount);

        // Header line first, then the records; every record already ends in a newline, so the
        // content ends with one too.
        StringBuffer sbSettlement = new StringBuffer();
        sbSettlement.append(sbHeader);
        sbSettlement.append(EOL);
        sbSettlement.append(sbBody);

        SettlementFileData.FileUpload fileUpload = new SettlementFileData.FileUpload();
        fileUpload.setTid(tid);
        fileUpload.setTrxCount(paymentDataList.size());
        // The raw long sum goes here, without the padding or the appended zeros of the header.
        fileUpload.setTrxTotalAmount(totalPaymentAmount);
        fileUpload.setInvoiceNums(invoiceNums);
        fileUpload.setFileName(sbFileName.toString());
        fileUpload.setFileContent(sbSettlement.toString());
        return fileUpload;
    }

    /**
     * Reads a response: line 0 is the header. From line 1 on, each line is cut into nine
     * consecutive fields covering 77 characters. Any short line or read error is thrown on
     * with its cause.
     */
    public static Map readFileUpload(String data){
        // Line-cutting errors such as StringIndexOutOfBoundsException are caught below together
        // with any IOException and rethrown wrapped.
        BufferedReader bufReader = new BufferedReader( new StringReader(data) );
        try {
            List<Map> bodies = new ArrayList<>();
            Map mResponse = new HashMap<>();
            Map mHeader = new HashMap<>();
            int pos = 0;
            String line;
            while( (line = bufReader.readLine()) != null)
            {
                if (pos == 0) {
                    // The whole header line is kept as trx_count, including the total that follows
                    // the count; settlementResponse splits it instead.
                    mHeader.put("trx_count", line);
                }

                if (pos > 0) {
                    int start = 0;
                    int end = 0;
                    // LinkedHashMap keeps the fields in layout order.
                    Map mBody = new LinkedHashMap<>();
                    int[] arrStart = new int[] {1,17,23,29,39,45,47,62,70};
                    String[] fieldName = new String[] {"card_number","trx_date","trx_time","amount","ref_number","batch_number","mid","tid","hash"};
                    int[] arrLength = new int[] {16,6,6,10,6,2,15,8,8};
                    // Each field starts where the previous one ended, so offsets come from the
                    // running sum of lengths: card_number 0-16, trx_date 16-22, trx_time 22-28,
                    // amount 28-38, and so on up to hash 69-77.
                    for(int i = 0; i < arrStart.length; i++){
                        int nLength = arrLength[i];
                        end = nLength + start;
                        // A line shorter than 77 characters, including an empty one, throws here;
                        // characters past 77 are ignored.
                        mBody.put(fieldName[i], line.substring(start, end));
                        start = end;
                    }
                    bodies.add(mBody);
                }
                pos = pos + 1;
            }
            // For empty data the header map and body list are both empty, and getResponse's
            // toString on the missing trx_count then throws NullPointerException.
            mResponse.put("header", mHeader);
            mResponse.put("body", bodies);
            return mResponse;
        }
        catch(Exception e) {
            throw new RuntimeException(e);

        }
    }

    /**
     * Bad input fails in readFileUpload, which throws with the failure as its cause.
     */
    public static SettlementResponse getResponse(String data){
        Map mResponse = Brizzi.readFileUpload(data);
        Map mHeader = (Map) mResponse.get("header");
        String count = mHeader.get("trx_count").toString();
        List<Map> mBodies = (List<Map>) mResponse.get("body");
        SettlementResponse settlementResponse = new SettlementResponse();
        settlementResponse.setHeader(new SettlementResponse.Header().setCount(count));
        List<SettlementResponse.Body> bodies = new ArrayList<>();
        // card_number is parsed but not copied; hash goes into additionalParam.
        for (Map mBody : mBodies) {
            SettlementResponse.Body body = new SettlementResponse.Body()
                    .setTrxDate(mBody.get("trx_date").toString())
                    .setTrxTime(mBody.get("trx_time").toString())
                    .setMid(mBody.get("mid").toString())
                    .setTid(mBody.get("tid").toString())
                    .setAmount(mBody.get("amount").toString())
                    .setRefNumber(mBody.get("ref_number").toString())
                    .setBatchNumber(mBody.get("batch_number").toString())
                    .setAdditionalParam(mBody.get("hash").toString());
            bodies.add(body);
        }
        settlementResponse.setBodies(bodies);
        return settlementResponse;
    }

    /**
     * Same layout as readFileUpload, with explicit offsets: header = 8-digit count plus the
     * remainder as sum, and records 77 characters each from line 1 on. Throws on any
     * malformed line.
     */
    public static BRISettlementResponse settlementResponse(String data){
        BRISettlementResponse response = new BRISettlementResponse();
        BufferedReader bufReader = new BufferedReader( new StringReader(data) );
        try {
            List<BRISettlementResponse.Body> bodies = new ArrayList<>();
            int pos = 0;
            String line;
            while( (line = bufReader.readLine()) != null)
            {
                if (pos == 0) {
                    // The header must be at least 8 characters; a header of 00000003000001500000
                    // yields count 00000003 and sum 000001500000.
                    String count = line.substring(0,8);
                    String sum = line.substring(8);
                    response.setHeader(new BRISettlementResponse.Header().setCount(count).setSum(sum));
                }

                // A Body is created for every line, but it is only filled and kept for lines after
                // the header.
                BRISettlementResponse.Body body = new BRISettlementResponse.Body();

                if (pos > 0) {
                    // Same cumulative offsets as readFileUpload, written out; lines under 77
                    // characters throw.
                    body.setCardNumber(line.substring(0, 16));
                    body.setTrxDate(line.substring(16,22));
                    body.setTrxTime(line.substring(22,28));
                    body.setAmount(line.substring(28,38));
                    body.setRefNumber(line.substring(38,44));
                    body.setBatchNumber(line.substring(44,46));
                    body.setMid(line.substring(46,61));
                    body.setTid(line.substring(61,69));
                    body.setHash(line.substring(69,77));
                    bodies.add(body);
                }
                pos = pos + 1;
            }
            return response.setBodies(bodies);
        }
        catch(Exception e) {
            // Substring errors on short lines leave here as a RuntimeException with the original
            // as cause.
            throw new RuntimeException(e);

        }
    }
}
