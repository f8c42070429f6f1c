/*
 * Builds a prepaid settlement upload file from payments and parses the matching response text.
 * generateDataSettlement passes each payment's hex record through convertData, which uses
 * convertBalance to turn two little-endian hex fields into decimal. It then appends a shift id, a
 * running sequence number and an END_OF_TEXT character (char 3) before each newline, all between a
 * PREPAID header and an operator footer. readFileUpload splits a response into header fields and
 * 104-character records, getResponse copies those into a SettlementResponse, and readRFS reads
 * comma-separated lines from a file. The generator and its helpers are instance methods, the
 * readers are static, and no state is shared.
 */
package dck.pcbs.settlement.module;

import dck.pcbs.commons.helper.Converters;
import dck.pcbs.commons.model.AdditionalParam;
import dck.pcbs.commons.model.SettlementFileData;
import dck.pcbs.commons.utils.DateTimeUtils;
import dck.pcbs.settlement.model.PaymentData;
import dck.pcbs.settlement.model.SettlementResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Holds no fields, so one instance can be reused for any number of batches.
 */
public class EMoney {
    public SettlementFileData.FileUpload generateDataSettlement(String batchNumber, String mid, List<PaymentData> paymentDataList, AdditionalParam additionalParam, String date){
        String dateTimeFormat;
        if(date != null && !date.isEmpty()){
            // A given day is stamped at 23:30:00 before formatting to minutes; without one, the
            // current time is used.
            Date d = DateTimeUtils.getDateFromString("yyyy-MM-dd hh:mm:ss", date + " 23:30:00");
            dateTimeFormat = DateTimeUtils.dateFormat(d, "ddMMyyyyHHmm");

        } else{
            dateTimeFormat = DateTimeUtils.getDateTime("ddMMyyyyHHmm");
        }

        // Char 3 closes the header, every record and the footer, placed just before each newline.
        final char END_OF_TEXT = 3;
        final String EOL = "\n";
        String tid = "";

        // Fixed shift id, written into every record, the file name and the header.
        String shiftId = "0001";
        String sequence = "00";

        List<Long> invoiceNums = new ArrayList<>();

        StringBuffer sbBody = new StringBuffer();
        // Record sequence starts at 1 and is written as 6 digits after the shift id, e.g. the
        // third record ends "0001000003".
        int seq = 1;
        long totalPaymentAmount = 0L;
        if(paymentDataList.size() == 0){
            return null;
        }
        for(PaymentData paymentData : paymentDataList){
            // Long.parseLong throws NumberFormatException on non-decimal invoice numbers, and the
            // exception leaves this method.
            invoiceNums.add(Long.parseLong(paymentData.getInvoiceNumber()));
            tid = paymentData.getTid();
            // convertData keeps only the first 94 characters and throws on shorter hex data. With
            // the 4-character shift id and 6-digit sequence, each record is 104 characters, the
            // length readFileUpload cuts back into 13 fields.
            sbBody.append(convertData(paymentData.getTrxHexData()));
            sbBody.append(shiftId);
            sbBody.append(Converters.padLeftZeros(String.valueOf(seq), 6));
            sbBody.append(END_OF_TEXT);
            sbBody.append(EOL);
            // Summed from baseAmount, not from the converted amount field.
            totalPaymentAmount += paymentData.getBaseAmount();
            seq++;
        }
        // The first four characters of mid serve as operator in the file name, header and footer;
        // a shorter mid throws.
        String operator = mid.substring(0,4);
        StringBuffer sbFileName = new StringBuffer();
        sbFileName.append(operator);
        sbFileName.append(shiftId);
        // tid is the last payment's terminal id, and its first six characters are copied in three
        // pairs; a shorter tid throws.
        sbFileName.append(tid,0,2);
        sbFileName.append(tid,2,4);
        sbFileName.append(tid,4,6);
        sbFileName.append("00");
        sbFileName.append(sequence);
        // The same date-time text is written twice in a row.
        sbFileName.append(dateTimeFormat);
        sbFileName.append(dateTimeFormat);
        // Math.random() * 9999 truncated to int gives 0 to 9998 (0.5 gives 4999), so repeated
        // calls for the same batch usually produce different names.
        sbFileName.append(Converters.padLeftZeros(String.valueOf((int)(Math.random() * 9999.0D)), 4));
        sbFileName.append(".txt");

        String numOfTrx = Converters.padLeftZeros(String.valueOf(paymentDataList.size()), 8);
        // The record count includes the header and footer lines, so three payments give 5.
        String noOfRecord = Converters.padLeftZeros(String.valueOf(paymentDataList.size()+2), 8);
        // The total is written at width 12 with no extra digits appended.
        String hTotalAmount = Converters.padLeftZeros(String.valueOf(totalPaymentAmount), 12);

        StringBuffer sbFooter = new StringBuffer();
        // Operator (4) plus the 8-character count is 12 characters, and with END_OF_TEXT the
        // footer line is 13, the length readFileUpload uses to recognise the footer.
        sbFooter.append(operator);
        sbFooter.append(numOfTrx);

        StringBuffer sbHeader = new StringBuffer();
        // PREPAID (7), record count (8), total (12), shift id (4), operator (4) and date (8) fill
        // 43 characters, so END_OF_TEXT lands at index 43 where readFileUpload reads end.
        sbHeader.append("PREPAID");
        sbHeader.append(noOfRecord);
        sbHeader.append(hTotalAmount);
        sbHeader.append(shiftId);
        sbHeader.append(operator);
        // Always today's date, even when a date argument was given.
        sbHeader.append(DateTimeUtils.getDateTime("ddMMyyyy"));

        StringBuffer sbSettlement = new StringBuffer();
        sbSettlement.append(sbHeader);
        sbSettlement.append(END_OF_TEXT);
        sbSettlement.append(EOL);
        sbSettlement.append(sbBody);
        // The footer follows the last record directly, since each record already ends in a
        // newline.
        sbSettlement.append(sbFooter);
        sbSettlement.append(END_OF_TEXT);
        sbSettlement.append(EOL);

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
     * Returns a new array with the bytes in reverse order, leaving the input unchanged; {1, 2, 3}
     * gives {3, 2, 1}.
     */
    private byte[] reverseByte(byte[] baData){
        byte[] baTemp = new byte[baData.length];
        for(int i=0; i < baData.length; i++){
            int no = i+1;
            baTemp[i] = baData[baData.length-no];
        }
        return baTemp;
    }

    /**
     * Line 0 is parsed as the header. Any line of exactly 13 characters is treated as the footer
     * and ends reading, including line 0 itself. Lines from index 1 on are split into 13 fields
     * totaling 104 characters.
     */
    public static Map readFileUpload(String data){
        BufferedReader bufReader = new BufferedReader( new StringReader(data) );
        try {
            List<Map> lst = new ArrayList<>();
            Map mResponse = new HashMap<>();
            Map mHeader = new HashMap<>();
            Map mFooter = new HashMap<>();
            int pos = 0;
            String line;
            while( (line = bufReader.readLine()) != null)
            {
                // The header line must be at least 44 characters or substring throws.
                if (pos == 0) {
                    mHeader.put("code", line.substring(0,7));
                    mHeader.put("total_record", line.substring(7,15));
                    mHeader.put("total_amount", line.substring(15,27));
                    mHeader.put("shift_id", line.substring(27,31));
                    mHeader.put("operator", line.substring(31,35));
                    mHeader.put("date", line.substring(35,43));
                    mHeader.put("end", line.substring(43,44));
                }

                // This check comes before the record branch, so a 13-character line never reaches
                // the 104-character cut below.
                if (line.length() == 13) {
                    mFooter.put("operator", line.substring(0, 4));
                    mFooter.put("total_record", line.substring(4,12));
                    break;
                }

                if (pos > 0) {
                    int start = 0;
                    int end = 0;
                    // A HashMap, so unlike Brizzi's reader the field order of a record is not
                    // kept.
                    Map mData = new HashMap<>();
                    int[] arrStart = new int[] {1,17,21,35,43,47,55,63,75,83,89,95,99};
                    String[] fieldName = new String[] {"card_number","inst_number","sam_uid","tid","trx_code","amount","last_balance","trx_date_time","main_counter","app_counter","mac","shift","seq_num"};
                    int[] arrLength = new int[] {16,4,14,8,4,8,8,12,8,6,6,4,6};
                    // Fields follow each other from offset 0 by cumulative length: card_number
                    // 0-16, inst_number 16-20, sam_uid 20-34, and so on to seq_num 98-104. The
                    // END_OF_TEXT character after them is not stored, and a shorter line throws.
                    for(int i = 0; i < arrStart.length; i++){
                        int nLength = arrLength[i];
                        end = nLength + start;
                        mData.put(fieldName[i], line.substring(start, end));
                        start = end;
                    }
                    lst.add(mData);
                }
                pos = pos + 1;
            }
            mResponse.put("header", mHeader);
            mResponse.put("body", lst);
            return mResponse;
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each line must contain a comma: the text before it is the data and the next field is the
     * settlement file name. A line without one throws ArrayIndexOutOfBoundsException, and fields
     * after the second are dropped.
     */
    public static List<Map> readRFS(String file) throws IOException {
        List<Map> mapList = new ArrayList<>();
        File myObj = new File(file);
        // Scanner throws FileNotFoundException, an IOException, for a missing file, and
        // try-with-resources closes the file on every path.
        try (Scanner myReader = new Scanner(myObj)) {
            while (myReader.hasNextLine()) {
                String line = myReader.nextLine();
                String[] fields = line.split(",");
                String fsData = fields[0];
                String fsName = fields[1];
                Map mData = new HashMap<>();
                mData.put("settlement_file", fsName);
                mData.put("data", fsData);
                mapList.add(mData);
            }
        }
        return mapList;
    }

    /**
     * The header's count is its total_record, which counts the header and footer lines too.
     */
    public static SettlementResponse getResponse(String data){
        Map mResponse = EMoney.readFileUpload(data);
        Map mHeader = (Map) mResponse.get("header");
        String count = mHeader.get("total_record").toString();
        List<Map> mBodies = (List<Map>) mResponse.get("body");
        SettlementResponse settlementResponse = new SettlementResponse();
        settlementResponse.setHeader(new SettlementResponse.Header().setCount(count));
        List<SettlementResponse.Body> bodies = new ArrayList<>();
        for (Map mBody : mBodies) {
            // The combined trx_date_time goes into both date and time, and mac is used as the
            // reference number.
            SettlementResponse.Body body = new SettlementResponse.Body()
                    .setTrxDate(mBody.get("trx_date_time").toString())
                    .setTrxTime(mBody.get("trx_date_time").toString())
                    .setTid(mBody.get("tid").toString())
                    .setAmount(mBody.get("amount").toString())
                    .setRefNumber(mBody.get("mac").toString());
            bodies.add(body);
        }
        settlementResponse.setBodies(bodies);
        return settlementResponse;
    }

    // Splits the fixed-width record; the amount and balance fields are little-endian hex and are rewritten as decimal
    private String convertData(String data){
        int start = 0;
        int end = 0;
        StringBuffer sb = new StringBuffer();
        int[] arrStart = new int[] {1,17,21,35,43,47,55,63,75,83,89};
        int[] arrLength = new int[] {16,4,14,8,4,8,8,12,8,6,6};
        for(int i = 0; i < arrStart.length; i++){
            int nLength = arrLength[i];
            end = start + nLength;
            String field = data.substring(start, end);
            // Fields 5 and 6 are the amount and balance. Each 8 hex characters become 4 bytes read
            // little-endian, so 10270000 gives bytes 10 27 00 00, the value 0x2710 = 10000,
            // written as 00010000.
            if(i == 5 || i==6){
                byte[] baField = Converters.hexStringToByteArray(field);
                field = Converters.padLeftZeros(String.valueOf(convertBalance(baField)), 8);
            }
            sb.append(field);
            start = end;
        }
        return sb.toString();
    }

    /**
     * getInt reads the first four bytes as a signed int, so fewer than four bytes throw
     * BufferUnderflowException, and a value such as FFFFFFFF comes out as -1.
     */
    private long convertBalance(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
