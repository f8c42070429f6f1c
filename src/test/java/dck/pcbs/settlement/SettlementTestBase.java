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
        System.setProperty("user.dir", workDir.toString());
        jdbc.execute("truncate file_upload_detail, file_upload, file_upload_host, success_payment, device_user_batch_group,"
                + " device_user_detail, merchant_batch_group, merchant_detail, merchant_group_detail, batch_group restart identity");
        new ResourceDatabasePopulator(new ClassPathResource("example-data.sql")).execute(jdbc.getDataSource());
    }

    /**
     * The files under a folder of the working folder, as paths relative to that folder.
     */
    List<String> files(String dir) throws IOException {
        Path root = workDir.resolve(dir);
        if (!Files.exists(root)) {
            return List.of();
        }
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(Files::isRegularFile).map(p -> root.relativize(p).toString()).sorted().collect(Collectors.toList());
        }
    }

    String uploadName(int batchGroupId) {
        return jdbc.queryForObject("select file_name_upload from file_upload where batch_group_id = ?", String.class, batchGroupId);
    }

    int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }
}
