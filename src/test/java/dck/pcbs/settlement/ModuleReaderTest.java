/*
 * Checks two fixed-layout readers directly on hand-built text, with no database or service
 * involved. Brizzi.settlementResponse splits a header line from newline-separated body records.
 * TapCash.readRFS cuts one unbroken line into a header and records of fixed width, leaving its 57
 * trailing nines out of the data.
 */
package dck.pcbs.settlement;

import static org.assertj.core.api.Assertions.assertThat;

import dck.pcbs.settlement.model.BRISettlementResponse;
import dck.pcbs.settlement.module.Brizzi;
import dck.pcbs.settlement.module.TapCash;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The readers that no job reaches, on text of their own layout.
 */
class ModuleReaderTest {

    /**
     * One record in the TapCash layout. Its last field, read back as index 19 below, is the
     * reference that the second copy swaps so the two records can be told apart.
     */
    static final String TAPCASH_RECORD = "D0175469900000000011A2B3C4D5E6F00016A1B2C01010000000000000000000000000001ABCDEF0123450001"
            + "0".repeat(98) + "5AA0000000000001INV000000000001";

    @Test
    void brizziSettlementResponseReadsEveryRecordAfterTheHeader() {
        BRISettlementResponse response = Brizzi.settlementResponse("00000002000001250000\n"
                + "6013210000000005101226091505000000500000000501300000000000001T0000001H0000005\n"
                + "6013210000000006101226091506000000750000000601300000000000001T0000001H0000006\n");

        // The header's first 8 characters are the count and the next 12 are the sum.
        assertThat(response.getHeader().getCount()).isEqualTo("00000002");
        assertThat(response.getHeader().getSum()).isEqualTo("000001250000");
        assertThat(response.getBodies()).extracting(BRISettlementResponse.Body::getAmount).containsExactly("0000005000", "0000007500");
    }

    @Test
    void tapCashRfsCutsTheLineIntoRecordsOfTheirOwnWidth() {
        // The line is the header, then two records that differ only in their reference, then 57
        // nines; containsExactly proves the nines yield no third record.
        String line = "H01100000000001001T0000001" + TAPCASH_RECORD + TAPCASH_RECORD.replace("INV000000000001", "INV000000000002")
                + "9".repeat(57);

        Map rfs = TapCash.readRFS(line);

        assertThat(rfs.get("header")).isEqualTo("H01100000000001001T0000001");
        assertThat((List<Map>) rfs.get("data")).extracting(record -> record.get(19)).containsExactly("INV000000000001", "INV000000000002");
    }
}
