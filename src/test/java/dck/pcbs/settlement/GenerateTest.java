package dck.pcbs.settlement;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import dck.pcbs.commons.helper.file.FileService;
import dck.pcbs.commons.model.enums.BatchGroupEnum;
import dck.pcbs.settlement.model.SettlementResponse;

import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class GenerateTest extends SettlementTestBase {

    @Autowired
    FileService fileService;

    @Test
    void generateWritesEachCardsFileAndMovesItsPayments() throws Exception {
        service.generateFileUpload(null);

        assertThat(files(workDir.resolve("settlement-files/generated"))).hasSize(7)
                .anyMatch(f -> f.matches("BNI/100000000001001/T0000001/100000000001001T0000001\\d{14}\\.txt"))
                .anyMatch(f -> f.matches("BNI/100000000001001/T0000001/100000000001001T0000001\\d{14}\\.ok"))
                .anyMatch(f -> f.matches("MANDIRI/200000000001001/T0000001/20000001T000000000\\d{28}\\.(txt|ok)"))
                .anyMatch(f -> f.matches("BRI/300000000001001/T0000001/808120_300000000001001_\\d{14}_01\\.bri"))
                .anyMatch(f -> f.matches("BCA/400000000001001/T0000001/\\d{8}T0000001000001\\d{6}\\.txn"))
                .anyMatch(f -> f.matches("DKI/500000000001001/T0000001/JP500000000001001\\d{14}\\.txt"));
        assertThat(firstLine(1)).isEqualTo("H01100000000001001T0000001");
        assertThat(firstLine(2)).matches("PREPAID0000000400000001250000012000\\d{8}\u0003");
        assertThat(firstLine(3)).isEqualTo("00000002000001250000");
        assertThat(firstLine(4)).startsWith("BULKFILE020220014500000000000800000000007500000000080923");
        assertThat(firstLine(5)).isEqualTo("2");
        assertThat(jdbc.queryForList("select status, trx_count, total_amount, batch_number from file_upload"))
                .hasSize(5).allMatch(row -> row.equals(Map.of("status", "GENERATED", "trx_count", 2, "total_amount", 12500L, "batch_number", "01")));
        assertThat(count("select count(*) from success_payment")).isZero();
        assertThat(count("select count(*) from file_upload_detail d join file_upload f on f.id = d.file_upload_id"
                + " where d.batch_group_id = f.batch_group_id")).isEqualTo(10);
        assertThat(jdbc.queryForList("select batch_number from device_user_batch_group", Long.class)).containsOnly(1L);

        service.generateFileUpload(null);

        assertThat(files(workDir.resolve("settlement-files/generated"))).hasSize(7);
        assertThat(count("select count(*) from file_upload")).isEqualTo(5);
    }

    @Test
    void generateOfADayTakesOnlyThatDaysPayments() throws Exception {
        jdbc.update("update success_payment set created_at = '2026-12-11 08:00:00' where invoice_number = 2");

        service.generateFileUpload("2026-12-11");

        assertThat(files(workDir.resolve("settlement-files/generated"))).hasSize(2);
        assertThat(jdbc.queryForMap("select batch_group_id, trx_count, total_amount from file_upload"))
                .isEqualTo(Map.of("batch_group_id", 1, "trx_count", 1, "total_amount", 7500L));
        assertThat(count("select count(*) from success_payment")).isEqualTo(9);
    }

    @Test
    void paymentOfACardWhoseFlagIsOffStaysPending() throws Exception {
        ReflectionTestUtils.setField(service, "isGenerateBca", false);
        try {
            service.generateFileUpload(null);
        } finally {
            ReflectionTestUtils.setField(service, "isGenerateBca", true);
        }

        assertThat(files(workDir.resolve("settlement-files/generated"))).hasSize(6).noneMatch(f -> f.startsWith("BCA"));
        assertThat(jdbc.queryForList("select batch_group_id from success_payment", Integer.class)).containsOnly(4).hasSize(2);
        assertThat(count("select batch_number from device_user_batch_group where batch_group_id = 4")).isZero();
    }

    @Test
    void tapCashPaymentWithoutCardNumberIsLeftOutOfFileAndCount() throws Exception {
        jdbc.update("update success_payment set card_number = null where invoice_number = 2");

        service.generateFileUpload(null);

        Map<String, Object> upload = jdbc.queryForMap("select trx_count, total_amount, file_content_upload from file_upload where batch_group_id = 1");
        assertThat(upload).containsEntry("trx_count", 1).containsEntry("total_amount", 5000L);
        String[] lines = upload.get("file_content_upload").toString().split("\r\n");
        assertThat(lines).hasSize(3);
        assertThat(lines[1]).endsWith("INV000000000001");
        assertThat(lines[2]).matches("T000001[0-9A-F]{8}");
        assertThat(jdbc.queryForList("select invoice_number from success_payment where batch_group_id = 1", Long.class)).containsExactly(2L);
    }

    @Test
    void jakCardFileCarriesTheTimesOfItsRunAndPaymentsAndASequenceOfStans() throws Exception {
        jdbc.update("update success_payment set created_at = '2026-12-10 14:30:00' where invoice_number = 10");

        service.generateFileUpload(null);

        LocalDateTime written = LocalDateTime.parse(uploadName(5).substring(17, 31), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        assertThat(Duration.between(written, LocalDateTime.now()).abs()).isLessThan(Duration.ofMinutes(2));
        SettlementResponse report = service.reportFileSettlement(5,
                jdbc.queryForObject("select file_content_upload from file_upload where batch_group_id = 5", String.class));
        assertThat(report.getBodies()).extracting(SettlementResponse.Body::getTrxTime, SettlementResponse.Body::getRefNumber)
                .containsExactly(tuple("143000", "000001"), tuple("092400", "000002"));
    }

    @Test
    void dataFileThatCannotBeWrittenLeavesItsPaymentsPending() throws Exception {
        FileService failingBniWrites = Mockito.spy(fileService);
        Mockito.doReturn(false).when(failingBniWrites)
                .writeTxtFile(ArgumentMatchers.contains("/BNI/"), ArgumentMatchers.endsWith(".txt"), ArgumentMatchers.any());
        ReflectionTestUtils.setField(service, "fileService", failingBniWrites);
        try {
            service.generateFileUpload(null);
        } finally {
            ReflectionTestUtils.setField(service, "fileService", fileService);
        }

        assertThat(count("select count(*) from file_upload where batch_group_id = 1")).isZero();
        assertThat(count("select count(*) from success_payment where batch_group_id = 1")).isEqualTo(2);
    }

    String firstLine(int batchGroupId) throws Exception {
        String bank = BatchGroupEnum.getCardEnum(batchGroupId).getBankName();
        return Files.readAllLines(workDir.resolve("settlement-files/generated/" + bank + "/" + jdbc.queryForObject(
                "select mid || '/' || tid from file_upload where batch_group_id = ?", String.class, batchGroupId)).resolve(uploadName(batchGroupId))).get(0);
    }
}
