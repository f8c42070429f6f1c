/*
 * Starts a Spring Boot context over the shared packages, runs the single settlement command named
 * by the first non-option argument, then exits with the context's exit code. Each command hands
 * its remaining arguments to SettlementModuleService. responses and report print JSON to standard
 * output. An unknown command or a missing argument prints the usage text.
 */
package dck.pcbs.settlement;

import dck.pcbs.commons.utils.Utils;
import dck.pcbs.settlement.service.SettlementModuleService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.annotation.Resource;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Runs the one settlement job named on the command line, then exits; "--" options go to Spring.
 */
@SpringBootApplication(scanBasePackages = "dck.pcbs")
@EntityScan("dck.pcbs.cds.entity")
@EnableJpaRepositories("dck.pcbs.cds.repository")
public class SettlementApplication implements ApplicationRunner {

    static final String USAGE = "usage: generate [yyyy-MM-dd] | upload <merchantGroupId> | download"
            + " | responses <batchGroupId> | update-status <batchGroupId> | report <batchGroupId> <file>";

    @Resource
    SettlementModuleService settlementModuleService;

    public static void main(String[] args) {
        // SpringApplication.exit closes the context after run returns, and System.exit then ends
        // the JVM with that code.
        System.exit(SpringApplication.exit(SpringApplication.run(SettlementApplication.class, args)));
    }

    @Override
    public void run(ApplicationArguments arguments) throws IOException {
        // "--" options are left out here, so args[0] is the command.
        String[] args = arguments.getNonOptionArgs().toArray(new String[0]);
        String command = args.length > 0 ? args[0] : "";
        if (command.equals("generate")) {
            settlementModuleService.generateFileUpload(args.length > 1 ? args[1] : null);
        } else if (command.equals("upload") && args.length > 1) {
            // A non-numeric id throws NumberFormatException and fails the run instead of printing
            // the usage.
            settlementModuleService.uploadFileSettlement(Integer.parseInt(args[1]));
        } else if (command.equals("download")) {
            settlementModuleService.downloadFileSettlement();
        } else if (command.equals("responses") && args.length > 1) {
            int batchGroupId = Integer.parseInt(args[1]);
            // Prints the file names as one JSON line, then each response file's content.
            System.out.println(Utils.objectToString(settlementModuleService.getResponseFileNames(batchGroupId)));
            settlementModuleService.getResponseFileContents(batchGroupId).forEach(System.out::println);
        } else if (command.equals("update-status") && args.length > 1) {
            settlementModuleService.updateStatusSettlement(Integer.parseInt(args[1]));
        } else if (command.equals("report") && args.length > 2) {
            // Reads the local file as UTF-8 text; a missing file throws IOException out of run.
            String content = Files.readString(Paths.get(args[2]));
            System.out.println(Utils.objectToString(settlementModuleService.reportFileSettlement(Integer.parseInt(args[1]), content)));
        } else {
            System.out.println(USAGE);
        }
    }
}
