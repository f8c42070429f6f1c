/*
 * Runs the application's command-line entry with argument lists. Generation for a day without
 * payments must leave no files and no upload rows. A report whose text is too short for its layout
 * must fail with a string-index error as the root cause.
 */
package dck.pcbs.settlement;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.beans.factory.annotation.Autowired;

class SettlementApplicationTest extends SettlementTestBase {

    @Autowired
    SettlementApplication application;

    @Test
    void generateOfADayWithoutPaymentsWritesNothing() throws Exception {
        // The datasource option is among the arguments, yet the checks read the test database
        // through jdbc, where the ten example payments remain.
        application.run(new DefaultApplicationArguments("--spring.datasource.url=jdbc:postgresql://localhost:5432/other", "generate", "2026-01-02"));

        assertThat(files(workDir.resolve("settlement-files"))).isEmpty();
        assertThat(count("select count(*) from file_upload")).isZero();
        assertThat(count("select count(*) from success_payment")).isEqualTo(10);
    }

    @Test
    void reportOfATruncatedTextFailsWithItsCause() throws Exception {
        Path file = Files.writeString(workDir.resolve("short.txt"), "1\n5000\n018000\n");

        // The error is wrapped by the run, so only its root cause is checked.
        assertThatThrownBy(() -> application.run(new DefaultApplicationArguments("report", "5", file.toString())))
                .hasRootCauseInstanceOf(StringIndexOutOfBoundsException.class);
    }
}
