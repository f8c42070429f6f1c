/*
 * Drives the response side of settlement on the example data once uploads have been generated. It
 * parses each batch group's stored upload text, or a BCA report, into a SettlementResponse. It
 * also maps files dropped in the local per-bank download folders back to the uploads they name,
 * and settles the detail rows of those uploads. Every test starts from the base class's reloaded
 * data followed by generateFileUpload, so upload rows, names and stored contents exist before any
 * response is matched.
 */
package dck.pcbs.settlement;

import static org.assertj.core.api.Assertions.assertThat;

import dck.pcbs.settlement.model.SettlementResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResponseTest extends SettlementTestBase {

    @BeforeEach
    void generate() {
        // Runs after the base class's loadExample, because JUnit runs a superclass's BeforeEach
        // methods first.
        service.generateFileUpload(null);
    }

    @Test
    void reportReadsEachCardsSettlementText() {
        // Each group's header count keeps its own width, six digits for group 1 and a single digit
        // for group 5, so the expected values are compared as text.
        assertReport(1, "000002", SettlementResponse.Body::getRefNumber, "INV000000000001", "INV000000000002");
        assertReport(2, "00000004", SettlementResponse.Body::getAmount, "00005000", "00007500");
        assertReport(3, "00000002000001250000", SettlementResponse.Body::getAmount, "0000005000", "0000007500");
        assertReport(5, "2", SettlementResponse.Body::getAmount, "000000005000", "000000007500");

        // Group 4 is parsed from a two-row BCA report, not from its stored upload. Its bodies come
        // back in table order with amounts 5000 and 7500 and the card numbers bcaReport derives
        // from the row index.
        SettlementResponse flazz = service.reportFileSettlement(4, bcaReport(uploadName(4), uploadName(4)));
        assertThat(flazz.getHeader().getCount()).isEqualTo("2");
        assertThat(flazz.getBodies()).extracting(SettlementResponse.Body::getAmount, SettlementResponse.Body::getCardNumber)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("5000", "0145000000000007"), org.assertj.core.groups.Tuple.tuple("7500", "0145000000000008"));
    }

    @Test
    void responsesNameTheirUploadsAndUpdateStatusSettlesThem() throws Exception {
        // Each bank names its response differently: BNI appends .ACK, DKI inserts _valid before
        // .txt, and BCA has an .ok file listing the upload after SETTLED plus a file named exactly
        // like the upload that holds its answer.
        respond("BNI", uploadName(1) + ".ACK");
        respond("DKI", uploadName(5).replace(".txt", "_valid.txt"));
        respond("BCA", "20261212.ok", "SETTLED    " + uploadName(4));
        respond("BCA", uploadName(4), "BCA ANSWER");

        assertThat(service.getResponseFileNames(1)).containsExactly(uploadName(1));
        assertThat(service.getResponseFileNames(5)).containsExactly(uploadName(5));
        assertThat(service.getResponseFileNames(4)).containsExactly(uploadName(4));
        assertThat(service.getResponseFileContents(4)).containsExactly("BCA ANSWER");

        service.updateStatusSettlement(1);
        service.updateStatusSettlement(5);
        service.updateStatusSettlement(4);

        // Two detail rows per answered group become settled; groups 2 and 3 get no response and no
        // update call, so none of their rows appear.
        assertThat(jdbc.queryForList("select batch_group_id from file_upload_detail where settle", Integer.class))
                .containsExactlyInAnyOrder(1, 1, 4, 4, 5, 5);
    }

    @Test
    void responseNamingNoUploadSettlesNothing() throws Exception {
        // The name follows the BNI pattern but matches no generated upload.
        respond("BNI", "100000000001001T000000120250101000000.txt.ACK");

        service.updateStatusSettlement(1);

        assertThat(count("select count(*) from file_upload_detail where settle")).isZero();
    }

    /**
     * Re-parses the text stored for the group at generation, compares the header count exactly,
     * and compares the chosen body field in any order.
     */
    void assertReport(int batchGroupId, String count, Function<SettlementResponse.Body, String> field, String... values) {
        String content = jdbc.queryForObject("select file_content_upload from file_upload where batch_group_id = ?", String.class, batchGroupId);
        SettlementResponse response = service.reportFileSettlement(batchGroupId, content);
        assertThat(response.getHeader().getCount()).isEqualTo(count);
        assertThat(response.getBodies()).extracting(field).containsExactlyInAnyOrder(values);
    }

    void respond(String bank, String fileName) throws Exception {
        respond(bank, fileName, "OK");
    }

    void respond(String bank, String fileName, String text) throws Exception {
        // Writes under workDir, in the per-bank download folder where the service is expected to
        // find responses.
        Path dir = Files.createDirectories(workDir.resolve("settlement-files/download/" + bank));
        Files.writeString(dir.resolve(fileName), text);
    }
}
