/*
 * Builds, checksums and parses TapCash settlement files. generateDataSettlement writes each carded
 * payment's transaction hex on its own CRLF line between an H header and a T trailer, which
 * carries the record count and a CRC32, then upper-cases the result. readFileUpload reads that
 * layout back line by line, naming nineteen fixed-width fields per record and stopping at the
 * first 15-character line, which it takes as the trailer; getResponse turns its result into a
 * SettlementResponse. readRFS handles a single-line form instead: it cuts off a 26-character
 * header and a 57-character trailer, and splitByLength divides the rest into 218-character records
 * for readTrxBody.
 */
package dck.pcbs.settlement.module;

import dck.pcbs.commons.helper.Converters;
import dck.pcbs.commons.model.SettlementFileData;
import dck.pcbs.commons.utils.DateTimeUtils;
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
import java.util.zip.CRC32;

public class TapCash
{
    /**
     * Returns null when the list is empty or when no payment has a card number; otherwise the file
     * and FileUpload carry only payments with a card number. A given yyyy-MM-dd date is used with
     * a fixed 233000 time, and the current clock is used when no date is given.
     */
    public SettlementFileData.FileUpload generateDataSettlement(String batchNumber,
                                                                String mid,
                                                                List<PaymentData> paymentDataList,
                                                                String date)
    {
        String dateFormat;
        String timeFormat;

        if(date != null && !date.isEmpty())
        {
            Date d = DateTimeUtils.getDateFromString("yyyy-MM-dd", date);
            dateFormat = DateTimeUtils.dateFormat(d, "yyyyMMdd");
            timeFormat = "233000";
        }
        else
        {
            dateFormat = DateTimeUtils.getDateTime("yyyyMMdd");
            timeFormat = DateTimeUtils.getDateTime("HHmmss");
        }

        String tid              = "";
        int paymentCount        = 0;

        long totalPaymentAmount         = 0;
        List<Long> invoiceNums          = new ArrayList<>();
        StringBuffer sbBody             = new StringBuffer();

        if(paymentDataList.size() == 0)
        {
            return null;
        }

        for(PaymentData paymentData: paymentDataList)
        {
            // tid is set before the card-number test, so the file name and header use the last
            // payment's terminal id even when that payment is skipped.
            tid                                 = paymentData.getTid();

            if(paymentData.getCardNumber() != null)
            {
                // A non-numeric invoice number throws NumberFormatException here.
                invoiceNums.add(Long.parseLong(paymentData.getInvoiceNumber()));

                // The record line is the payment's transaction hex as stored; readFileUpload
                // expects it to be at least 218 characters.
                sbBody.append(paymentData.getTrxHexData()).append("\r\n");

                totalPaymentAmount += paymentData.getBaseAmount();
                paymentCount++;
            }
        }

        if(sbBody.toString().isEmpty()) return null;

        StringBuffer sbFileName     = new StringBuffer();

        // The file name is the mid, tid, yyyyMMdd date and HHmmss time, then .txt.
        sbFileName.append(mid);
        sbFileName.append(tid);
        sbFileName.append(dateFormat);
        sbFileName.append(timeFormat);
        sbFileName.append(".txt");

        //Header
        StringBuffer sbHeader       = new StringBuffer();

        // The header is H, 01, the mid and the tid; with a 15-character mid and an 8-character tid
        // it is 26 characters, the header width readRFS cuts.
        sbHeader.append("H");
        sbHeader.append("01");
        sbHeader.append(mid);
        sbHeader.append(tid);

        StringBuffer sbTrailer      = new StringBuffer();

        // This first trailer is 15 characters: T, the six-digit count and eight zeros. That is the
        // length readFileUpload uses to recognise a trailer.
        sbTrailer.append("T");
        sbTrailer.append(Converters.padLeftZeros(String.valueOf(paymentCount), 6));
        sbTrailer.append("00000000").append("\r\n");

        StringBuffer sbSettlement   = new StringBuffer();
        sbSettlement.append(sbHeader).append("\r\n");
        sbSettlement.append(sbBody);
        sbSettlement.append(sbTrailer);

        // CRC32 over the content with a zero checksum, then rebuilt with the real one
        CRC32 crc                   = new CRC32();

        // getBytes uses the platform default charset; the checksum covers the header, the body and
        // the zero-filled trailer, CRLF line ends included.
        crc.update(sbSettlement.toString().getBytes());

        StringBuffer sbTrailer2     = new StringBuffer();

        sbTrailer2.append("T");
        sbTrailer2.append(Converters.padLeftZeros(String.valueOf(paymentCount), 6));

        // The checksum is kept eight hex digits wide, as the eight zeros it replaces.
        String enc = String.format("%08x", crc.getValue());
        sbTrailer2.append(enc).append("\r\n");

        // This file differs from the checksummed one only in the trailer's last eight characters.
        StringBuffer sbSettlement2   = new StringBuffer();
        sbSettlement2.append(sbHeader).append("\r\n");
        sbSettlement2.append(sbBody);
        sbSettlement2.append(sbTrailer2);

        SettlementFileData.FileUpload fileUpload = new SettlementFileData.FileUpload ();

        fileUpload.setTid(tid);
        // Count reported here is the file's own, without the payments skipped for no card number.
        fileUpload.setTrxCount(paymentCount);
        fileUpload.setTrxTotalAmount(totalPaymentAmount);
        fileUpload.setInvoiceNums(invoiceNums);
        fileUpload.setFileName(sbFileName.toString());
        // The content is upper-cased after the CRC is computed, so hex letters in the body and the
        // checksum are stored as capitals.
        fileUpload.setFileContent(sbSettlement2.toString().toUpperCase());

        return fileUpload;
    }

    /**
     * Splits one TapCash transaction string into 19 fields keyed 1 to 19 in order; widths sum to
     * 218 characters.
     */
    public static Map readTrxBody(String data)
    {
        // Keys are Integers 1 to 19, kept in field order by the LinkedHashMap. Input shorter than
        // 218 characters throws StringIndexOutOfBoundsException, and characters past 218 are
        // ignored.
        int start = 0;
        int end = 0;

        Map mData = new LinkedHashMap<>();

        int[] arrStart = new int[]{1, 2, 4, 20, 36, 44, 46, 52, 58, 74, 90, 98, 114, 122, 154, 156, 172, 188, 204};
        int[] arrLength = new int[]{1, 2, 16, 16, 8, 2, 6, 6, 16, 16, 8, 16, 8, 32, 2, 16, 16, 16, 15};

        for(int i=0; i< arrStart.length; i++)
        {
            end = arrLength[i] + start;
            mData.put(i+1, data.substring(start, end));
            start = end;
        }

        return mData;
    }

    /**
     * Returns a map holding header (the first line as text), data (one named-field map per
     * following line) and trailer (the first 15-character line). The length test runs before the
     * record branch, so a 15-character line ends reading and any lines after it are dropped.
     */
    public static Map readFileUpload(String data)
    {
        BufferedReader bufReader = new BufferedReader(new StringReader(data));

        try
        {
            String line;

            List<Map> lst = new ArrayList<>();
            Map map = new HashMap<>();

            int pos = 0;

            while ((line = bufReader.readLine()) != null)
            {
                if(pos == 0)
                {
                    map.put("header", line);
                }

                if(line.length() == 15)
                {
                    map.put("trailer", line);
                    break;
                }

                if(pos > 0)
                {
                    int start = 0;
                    Map mData = new LinkedHashMap<>();

                    // The widths equal readTrxBody's, but the keys here are field names rather
                    // than numbers.
                    int[] arrStart = new int[]{1, 2, 4, 20, 36, 44, 46, 52, 58, 74, 90, 98, 114, 122, 154, 156, 172, 188, 204};
                    String[] fieldName = new String[]{"record_indicator", "trans_type", "can", "trans_header", "trp", "debit_option",
                            "purse_before_balance", "purse_balance", "counter_data", "signed_cert", "last_credit_trans_trp", "last_credit_trans_header",
                            "last_trans_trp", "last_trans_record", "last_trans_debit_option", "last_trans_signed_cert", "last_trans_counter_data",
                            "sam_id", "invoice_reference"};

                    int[] arrLength = new int[]{1, 2, 16, 16, 8, 2, 6, 6, 16, 16, 8, 16, 8, 32, 2, 16, 16, 16, 15};

                    for(int i=0; i< arrStart.length; i++)
                    {
                        int end = arrLength[i] + start;
                        mData.put(fieldName[i], line.substring(start, end));
                        start = end;
                    }

                    lst.add(mData);
                }

                pos++;
            }

            map.put("data", lst);

            return map;

        }catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each line is taken as a 26-character header, a body, and a 57-character trailer; the body is
     * then split into records of 218 characters, the width readTrxBody reads.
     */
    public static Map readRFS(String data)
    {
        // Each input line is processed on its own: header and trailer keep the last line's values,
        // while data collects records from every line.
        BufferedReader bufReader = new BufferedReader(new StringReader(data));

        try
        {
            String line;

            List<Map> lst = new ArrayList<>();
            Map map = new HashMap<>();

            int pos = 0;

            while ((line = bufReader.readLine()) != null)
            {
                String header = line.substring(0, 26);
                map.put("header", header);

                line = line.replace(header, "");

                // The trailer is the final 57 characters of what remains after the header is
                // removed.
                String trailer = line.substring((line.length() - 57), line.length());
                map.put("trailer", trailer);

                line = line.replace(trailer, "");

                int dataCount = line.length()/91;
                System.out.println(line.length());
                System.out.println(dataCount);

                // Each chunk is trimmed before readTrxBody reads it, so a chunk left shorter than
                // 218 characters makes readTrxBody throw and the catch rethrow it.
                String[] arrData = splitByLength(line, 218);


                for(int i=0; i< arrData.length; i++)
                {
                    Map mBody = readTrxBody(arrData[i].trim());
                    lst.add(mBody);
                }
            }

            map.put("data", lst);

            return map;

        }catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Cuts s into consecutive chunkSize pieces, with the last holding the remainder; length 500
     * with size 218 gives pieces of 218, 218 and 64. An empty string yields an empty array, and
     * chunkSize must be positive.
     */
    public static String[] splitByLength(String s, int chunkSize) {
        int arraySize = (int) Math.ceil((double) s.length() / chunkSize);

        String[] returnArray = new String[arraySize];

        int index = 0;
        for (int i = 0; i < s.length(); i = i + chunkSize) {
            if (s.length() - i < chunkSize) {
                returnArray[index++] = s.substring(i);
            } else {
                returnArray[index++] = s.substring(i, i + chunkSize);
            }
        }
        return returnArray;
    }

    /**
     * Reads the result of readFileUpload, which throws on any parse failure; the count is the
     * trailer's six digits.
     */
    public static SettlementResponse getResponse(String data)
    {
        Map mResponse = readFileUpload(data);

        // Characters 1 to 6 of the trailer are the zero-padded count after the T, so a trailer
        // starting T000002 gives 000002. The trailer key exists only when a 15-character line was
        // read.
        String count = mResponse.get("trailer").toString().substring(1, 7);

        List<Map> mBodies = (List<Map>) mResponse.get("data");

        SettlementResponse settlementResponse = new SettlementResponse();

        settlementResponse.setHeader(new SettlementResponse.Header().setCount(count));

        List<SettlementResponse.Body> bodies = new ArrayList<>();

        for(Map mBody : mBodies)
        {
            // Date and time both receive the full 16-character trans_header and the terminal id
            // comes from trp; mid, amount and batch number are left unset.
            SettlementResponse.Body body = new SettlementResponse.Body()
                    .setTrxDate(mBody.get("trans_header").toString())
                    .setTrxTime(mBody.get("trans_header").toString())
                    .setTid(mBody.get("trp").toString())
                    .setRefNumber(mBody.get("invoice_reference").toString())
                    .setAdditionalParam(mBody.get("signed_cert").toString());

            bodies.add(body);
        }

        settlementResponse.setBodies(bodies);

        return settlementResponse;
    }

}
