/*
 * Builds and parses a JakCard settlement text file. generateDataSettlement turns a list of
 * payments into a two-line header (record count, then summed base amount) followed by one
 * fixed-width line per payment. It returns that content in a FileUpload along with a file name,
 * terminal id and invoice numbers. readFileUpload reverses the layout by cutting each record line
 * at the same widths the writer uses, and getResponse maps the parsed fields into a
 * SettlementResponse. The writer's literal widths and the reader's width table must change
 * together, or every field after the change is read from the wrong offset.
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
import java.util.List;
import java.util.Map;

public class JakCard
{
    /**
     * Returns null for an empty list; otherwise the content is the header followed by one record
     * per payment in list order. The same date and time stamp both the file name and every
     * record's batch date and time fields.
     */
    public SettlementFileData.FileUpload generateDataSettlement(String batchNumber,
                                                                String mid,
                                                                List<PaymentData> paymentDataList,
                                                                String date)
    {
        String dateFormat;
        String timeFormat;

        // A date given as yyyy-MM-dd fixes the date part and sets the time to 233000; a null or
        // empty date takes both from the current clock.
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

        // Each loop pass overwrites tid, so the FileUpload reports the last payment's terminal id.
        String tid              = "";
        String freeText         = "JP";
        StringBuffer sbFileName = new StringBuffer();

        // The file name is JP, the mid, the yyyyMMdd date and the HHmmss time, so with a given
        // date it always ends in 233000.txt.
        sbFileName.append(freeText);
        sbFileName.append(mid);
        sbFileName.append(dateFormat);
        sbFileName.append(timeFormat);
        sbFileName.append(".txt");

        int seq                         = 0;
        long totalPaymentAmount         = 0;
        List<Long> invoiceNums          = new ArrayList<>();
        StringBuffer sbBody             = new StringBuffer();

        // This check comes after the name is built, so an empty list returns null without
        // producing any file.
        if(paymentDataList.size() == 0)
        {
            return null;
        }

        for(PaymentData paymentData: paymentDataList)
        {
            // The invoice number is parsed as a decimal long; a non-numeric value throws
            // NumberFormatException and no file is produced.
            invoiceNums.add(Long.valueOf(paymentData.getInvoiceNumber()));

            tid             = paymentData.getTid();
            seq++;

            String trxDate  = paymentData.getTrxDate();
            String trxTime  = paymentData.getTrxTime();

            long amount = paymentData.getBaseAmount();
            totalPaymentAmount += amount;

            // The record opens with processing code 018000 and sixteen zeros that are read back as
            // rfu; each literal's length matches a width in readFileUpload's arrLength.
            sbBody.append("018000");
            sbBody.append("0000000000000000");

            // trxDate, trxTime, mid, tid and the card number are appended as given. The reader
            // expects them at exactly 8, 6, 15, 8 and 16 characters, so any other length shifts
            // every later field.
            sbBody.append(trxDate);
            sbBody.append(trxTime);

            sbBody.append(paymentData.getMid());
            sbBody.append(paymentData.getTid());

            // The previous balance, amount and balance after are each zero-padded to 12 digits.
            sbBody.append(Converters.padLeftZeros(String.valueOf(paymentData.getPrevBalance()), 12));
            sbBody.append(Converters.padLeftZeros(String.valueOf(paymentData.getBaseAmount()), 12));
            sbBody.append(Converters.padLeftZeros(String.valueOf(paymentData.getAfterBalance()), 12));
            // The six-digit field read back as stan_number is the record's sequence, from 000001.
            sbBody.append(Converters.padLeftZeros(String.valueOf(seq), 6));
            // The batch number is zero-padded to three characters, so 7 becomes 007.
            sbBody.append(Converters.padLeftZeros(batchNumber, 3));

            // The batch date and time repeat the file name's stamp on every record.
            sbBody.append(dateFormat);
            sbBody.append(timeFormat);
            sbBody.append("000000");     //FeeTransaction
            sbBody.append("0000000000");     //CardSerialNumberReplacement
            sbBody.append("000000");     //DebitBin
            sbBody.append("000000000000");     //ATMCardNumber

            sbBody.append("1111");     //EntityIssuerJakcard

            sbBody.append("0000");     //CoBranding
            sbBody.append("002");     //CardManufacturer
            sbBody.append("00000");     //JakcardTransaction
            sbBody.append("00");        //CardStatus

            sbBody.append("00000000");      //CardStartDate
            sbBody.append("00000000");      //CardEndDate

            sbBody.append("000000");        //CardCost
            sbBody.append("000000");        //EncryptCodeATM

            sbBody.append("000000000000000");       //CusTelpNumber

            sbBody.append("852123");        //EncryptVersion

            sbBody.append("000000000000");      //DiscPromo
            sbBody.append("01");        //CryptographyVersion
            sbBody.append("18");        //DataFormatVersion

            sbBody.append("0000000000000000000000");        //Rfu

            sbBody.append(paymentData.getCardNumber());

            sbBody.append("0000000000000000");      //CardSerialNumberReplacement
            sbBody.append("01");        //CardMapVersion
            sbBody.append("04");        //EDCProviderId
            sbBody.append("01");        //CommunicationId
            sbBody.append("02");        //FareTypeId
            sbBody.append("0000");      //Rfu

            sbBody.append("000000000000");      //ATMCardNumber
            sbBody.append("0000000000");        //CashierId
            sbBody.append("0");             //CashierShift
            sbBody.append(Converters.padLeftZeros("0", 16));    //NIK
            sbBody.append(Converters.padLeftZeros("0", 18));    //NomorKartu
            sbBody.append(Converters.padLeftZeros("0", 8));     //TanggalLahir
            sbBody.append("0");      //JenisKelamin
            sbBody.append(Converters.padLeftZeros("0", 2));    //Tingkatan
            sbBody.append(Converters.padLeftZeros("0", 4));     //ProgramId
            sbBody.append(Converters.padLeftZeros("0", 16));    //Signature
            // The trx log plus its padding fill the final 104-character field, bringing each
            // record to 493 characters before the newline.
            sbBody.append(paymentData.getTrxHexData()); //Trx Log
            sbBody.append(Converters.padLeft(" ", " ", 104 - paymentData.getTrxHexData().length()));    //Pad Trx Log to 104 chars
            sbBody.append("\n");
        }

        StringBuffer sbHeader           = new StringBuffer();

        // The header is two lines, the count and then the total; two payments of 5000 and 2500
        // give 2 and 7500.
        sbHeader.append(paymentDataList.size());
        sbHeader.append("\n");
        sbHeader.append(totalPaymentAmount);
        sbHeader.append("\n");

        StringBuffer sbSettlement       = new StringBuffer();

        sbSettlement.append(sbHeader);
        sbSettlement.append(sbBody);

        SettlementFileData.FileUpload fileUpload = new SettlementFileData.FileUpload ();

        fileUpload.setTid(tid);
        fileUpload.setTrxCount(paymentDataList.size());
        fileUpload.setTrxTotalAmount(totalPaymentAmount);
        // invoiceNums holds one entry per payment, in list order.
        fileUpload.setInvoiceNums(invoiceNums);
        fileUpload.setFileName(sbFileName.toString());
        fileUpload.setFileContent(sbSettlement.toString());

        return fileUpload;
    }

    /**
     * Returns a raw map with two keys. header is a map of trx_count and trx_summary, kept as the
     * text of lines one and two. body is a list holding one field map per later line. Every line
     * from the third on is parsed as a record.
     */
    public static Map readFileUpload(String data)
    {
        BufferedReader bufReader = new BufferedReader(new StringReader(data));

        try
        {
            String line;
            int start = 0;
            int end = 0;
            int pos = 0;

            List<Map> bodies = new ArrayList<>();
            Map mResponse  = new HashMap<>();

            Map mHeader = new HashMap<>();

            while ((line = bufReader.readLine()) != null)
            {
                if(pos == 0)
                {
                    mHeader.put("trx_count", line);
                }

                if(pos == 1)
                {
                    mHeader.put("trx_summary", line);
                }

                if(pos > 1)
                {
                    start = 0;
                    end = 0;
                    Map mData = new HashMap<>();
                    // The entries are one-based start columns. The loop takes its count from this
                    // array and finds each offset by adding widths from arrLength.
                    int[] arrStart = new int[]{1, 7, 23, 31, 37, 52, 60, 72, 84, 96,
                            102, 105, 113, 119, 125, 135, 141, 153, 157, 161,
                            164, 169, 171, 179, 187, 193, 199, 214, 220, 232,
                            234, 236, 258, 274, 290, 292, 294, 296, 298, 302,
                            314, 324, 325, 341, 359, 367, 368, 370, 374, 390};

                    // Names repeated here (rfu, card_serial_number_replacement, atm_card_number)
                    // share one HashMap key, so the last field with that name wins; rfu ends up
                    // holding the four-character field.
                    String[] fieldName = new String[]{"processing_code", "rfu", "trx_date", "trx_time", "merchant_id",
                            "terminal_id", "last_balance", "amount", "current_balance", "stan_number", "batch_number",
                            "batch_date", "batch_time", "fee_transaction", "card_serial_number_replacement", "debit_bin", "atm_card_number",
                            "entity_issuer_jakcard", "co_branding", "card_manufacturer", "jakcard_transaction", "card_status", "card_start_date",
                            "card_end_date", "card_cost", "encrypt_code_atm", "cust_telp_number", "encrypt_version", "disc_promo",
                            "cryptography_version", "data_format_version", "rfu", "jackcard_number", "card_serial_number_replacement", "card_map_version",
                            "edc_provider_id", "communication_id", "fare_type_id", "rfu", "atm_card_number", "cashier_id",
                            "cashier_shift", "nik", "nomor_kartu", "tanggal_lahir", "jenis_kelamin", "tingkatan",
                            "program_id", "signature", "trx_log"};

                    // The widths total 493, the length of a record written by
                    // generateDataSettlement.
                    int[] arrLength = new int[]{6, 16, 8, 6, 15, 8, 12, 12, 12, 6, 3, 8, 6, 6, 10, 6, 12, 4, 4,
                            3, 5, 2, 8, 8, 6, 6, 15, 6, 12, 2, 2, 22, 16, 16, 2, 2, 2, 2,
                            4, 12, 10, 1, 16, 18, 8, 1, 2, 4, 16, 104};

                    // A line shorter than the summed widths throws in substring, and the catch
                    // throws it on with its cause.
                    for(int i=0; i< arrStart.length; i++)
                    {
                        // Offsets accumulate: processing_code spans 0–6, rfu 6–22, trx_date 22–30,
                        // and so on.
                        end = arrLength[i] + start;
                        mData.put(fieldName[i], line.substring(start, end));
                        start = end;
                    }

                    bodies.add(mData);
                }

                pos++;
            }

            mResponse.put("header", mHeader);
            mResponse.put("body", bodies);

            return mResponse;

        }catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the response from the count line and eight fields of each record; refNumber takes
     * stan_number and additionalParam takes the 104-character trx_log field.
     */
    public static SettlementResponse getResponse(String data)
    {
        // readFileUpload throws on any parse failure, with the failure as its cause.
        Map mResponse = readFileUpload(data);

        Map mHeader = (Map) mResponse.get("header");

        // The count is passed on as the text of line one, not parsed as a number.
        String count = mHeader.get("trx_count").toString();

        List<Map> mBodies = (List<Map>) mResponse.get("body");

        SettlementResponse settlementResponse = new SettlementResponse();

        settlementResponse.setHeader(new SettlementResponse.Header().setCount(count));

        List<SettlementResponse.Body> bodies = new ArrayList<>();

        for(Map mBody : mBodies)
        {
            SettlementResponse.Body body = new SettlementResponse.Body()
                    .setTrxDate(mBody.get("trx_date").toString())
                    .setTrxTime(mBody.get("trx_time").toString())
                    .setMid(mBody.get("merchant_id").toString())
                    .setTid(mBody.get("terminal_id").toString())
                    .setAmount(mBody.get("amount").toString())
                    .setRefNumber(mBody.get("stan_number").toString())
                    .setBatchNumber(mBody.get("batch_number").toString())
                    .setAdditionalParam(mBody.get("trx_log").toString());

            bodies.add(body);
        }

        settlementResponse.setBodies(bodies);

        return settlementResponse;
    }
}
