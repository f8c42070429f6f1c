/*
 * Shared setup for the settlement integration tests. Each test gets the Spring context, the listed
 * tables emptied and refilled from example-data.sql, and a fresh temporary folder set as user.dir.
 * Helpers read upload names and counts through JdbcTemplate, list the files under a folder, and
 * build BCA report text whose rows name given uploads.
 */
package dck.pcbs.settlement;

import dck.pcbs.settlement.service.SettlementModuleService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The application against the settlement_test database, with the README's example data loaded and
 * a temporary working folder for the settlement files.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:postgresql://localhost:5432/settlement_test")
abstract class SettlementTestBase {

    @Autowired
    SettlementModuleService service;
    @Autowired
    JdbcTemplate jdbc;
    @TempDir
    Path workDir;

    @BeforeEach
    void loadExample() {
        // Tests look for the service's settlement-files folders under workDir, so this is set
        // before any service call.
        System.setProperty("user.dir", workDir.toString());
        // restart identity resets the sequences, so generated ids start over for every test.
        jdbc.execute("truncate file_upload_detail, file_upload, file_upload_host, success_payment, device_user_batch_group,"
                + " device_user_detail, merchant_batch_group, merchant_detail, merchant_group_detail, batch_group restart identity");
        new ResourceDatabasePopulator(new ClassPathResource("example-data.sql")).execute(jdbc.getDataSource());
    }

    /**
     * The files under a folder, as paths relative to it.
     */
    static List<String> files(Path root) throws IOException {
        // A folder that was never created counts as empty, so callers can assert isEmpty without
        // it existing.
        if (!Files.exists(root)) {
            return List.of();
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Sorted for a stable order; the walk stream is closed by the try block.
            return paths.filter(Files::isRegularFile).map(p -> root.relativize(p).toString()).sorted().collect(Collectors.toList());
        }
    }

    String uploadName(int batchGroupId) {
        // queryForObject expects exactly one row, so this throws if the group has no upload or
        // more than one.
        return jdbc.queryForObject("select file_name_upload from file_upload where batch_group_id = ?", String.class, batchGroupId);
    }

    int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    /**
     * A BCA settlement report whose table has one row for each upload file name given.
     */
    static String bcaReport(String... fileNames) {
        StringBuilder sb = new StringBuilder("REPORT SETTLEMENT\n====\nMERCHANT ID  MERCHANT NAME  TERMINAL ID ...\n====\n");
        for (int i = 0; i < fileNames.length; i++) {
            // Fixed-width columns with the file name in the 36-wide column. Row i has amount 5000
            // + 2500*i and card number 014500000000000 followed by 7 + i: row 0 gives 5000 and
            // 0145000000000007, row 1 gives 7500 and 0145000000000008.
            sb.append(String.format("%-13s%-38s%-10s%-6s%-14s%-9s%-9s%-7s%-17s%-7s%-36s%-11s%-14s%-13s\n", "400000000001", "TOKO CONTOH",
                    "T0000001", "000001", 5000 + 2500 * i, "20261211", "20261210", "09220" + i, "014500000000000" + (7 + i),
                    "00000" + (7 + i), fileNames[i], "SETTLED", "0", "0"));
        }
        return sb.append("====\n").toString();
    }
}
