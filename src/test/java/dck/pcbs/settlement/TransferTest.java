/*
 * Exercises uploadFileSettlement and downloadFileSettlement end to end against a loopback SFTP
 * server, plus one FTP case. The server's root is a temporary hostRoot holding per-bank upload and
 * download folders. Before each test the server starts, every file_upload_host row is pointed at
 * its port, and uploads are generated, so transfers reach this server. Tests then inspect the
 * files arriving on the host or in the local download folder, together with the status, recon name
 * and settle values written to file_upload and file_upload_detail.
 */
package dck.pcbs.settlement;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * upload and download against the example's bank hosts, served by an SFTP or FTP server on loopback.
 */
class TransferTest extends SettlementTestBase {

    /**
     * Folder names for the five banks, matching batch groups 1 to 5 in placeReconciliations.
     */
    static final String[] BANKS = {"BNI", "MANDIRI", "BRI", "BCA", "DKI"};

    @TempDir
    Path hostRoot;
    SshServer sftpServer;

    @BeforeEach
    void startSftpHost() throws Exception {
        // Both folders exist for every bank before the service lists or writes into them.
        for (String bank : BANKS) {
            Files.createDirectories(bank("upload", bank));
            Files.createDirectories(bank("download", bank));
        }
        sftpServer = SshServer.setUpDefaultServer();
        sftpServer.setHost("localhost");
        sftpServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only the login bank with password bank is accepted.
        sftpServer.setPasswordAuthenticator((username, password, session) -> username.equals("bank") && password.equals("bank"));
        sftpServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sftpServer.setFileSystemFactory(new VirtualFileSystemFactory(hostRoot));
        sftpServer.start();
        // The port is read back after start and stored as text in every host row.
        jdbc.update("update file_upload_host set port = ?", String.valueOf(sftpServer.getPort()));
        // Generated after the port update, so each test begins with five uploads in status
        // GENERATED.
        service.generateFileUpload(null);
    }

    @AfterEach
    void stopSftpHost() throws Exception {
        sftpServer.stop();
    }

    @Test
    void uploadSendsEachGeneratedFileOnce() throws Exception {
        service.uploadFileSettlement(1);

        // Seven files arrive for five uploads; BNI's .txt travels with an .ok file beside it.
        assertThat(files(hostRoot.resolve("home/bank/upload"))).hasSize(7)
                .contains("BNI/" + uploadName(1), "BNI/" + uploadName(1).replace(".txt", ".ok"), "BCA/" + uploadName(4));
        // Each of the seven local files sits under an uploaded folder afterwards.
        assertThat(files(workDir.resolve("settlement-files/generated"))).hasSize(7).allMatch(f -> f.contains("/uploaded/"));
        assertThat(jdbc.queryForList("select status from file_upload", String.class)).containsOnly("UPLOADED").hasSize(5);

        Path upload = hostRoot.resolve("home/bank/upload");
        for (String file : files(upload)) {
            Files.delete(upload.resolve(file));
        }
        // With the host emptied, a second run sends nothing, so uploads already sent are not sent
        // again.
        service.uploadFileSettlement(1);

        assertThat(files(upload)).isEmpty();
    }

    @Test
    void uploadSendsTheOtherBanksFilesWhenOneHasNoHost() throws Exception {
        // With no host row, group 1 is skipped while groups 2 to 5 still upload.
        jdbc.update("delete from file_upload_host where batch_group_id = 1");

        service.uploadFileSettlement(1);

        assertThat(jdbc.queryForList("select batch_group_id from file_upload where status = 'UPLOADED'", Integer.class))
                .containsExactlyInAnyOrder(2, 3, 4, 5);
    }

    @Test
    void downloadReconcilesTheUploadsThatEachBankNames() throws Exception {
        placeReconciliations();

        service.downloadFileSettlement();

        assertThat(files(workDir.resolve("settlement-files/download"))).hasSize(5);
        // Rows are ordered by batch group, and settled is true once settle_at is set.
        assertThat(jdbc.queryForList("select batch_group_id, status, file_name_recon, settle_at is not null as settled from file_upload order by 1"))
                .containsExactly(reconciled(1, uploadName(1) + ".RECON"), reconciled(2, "UPP_DKI_Jakarta_20261210_ok.txt"),
                        reconciled(3, uploadName(3).replace(".bri", "_valid.bri")), reconciled(4, "REPORT_SETTLEMENT_20261210.TXT"),
                        reconciled(5, uploadName(5).replace(".txt", "_valid.txt")));
        // All ten example detail rows, two per upload, become settled.
        assertThat(count("select count(*) from file_upload_detail where settle")).isEqualTo(10);
    }

    @Test
    void everyReconciliationListOfAHostReconcilesTheUploadsItNames() throws Exception {
        // Read before the insert below, because a second group 2 row would make uploadName's
        // single-row query throw.
        String uploadName = uploadName(2);
        jdbc.update("insert into file_upload (mid, tid, batch_group_id, batch_number, file_name_upload, status, username, trx_count, total_amount)"
                + " values ('200000000001001', 'T0000002', 2, '01', '20000001T0000002SECOND.txt', 'UPLOADED', 'reader02', 0, 0)");
        // Two reconciliation lists each name one upload with an upper-case .TXT; both uploads must
        // become RECONCILED, so every list is read, not just one.
        Files.writeString(bank("download", "MANDIRI").resolve("UPP_DKI_Jakarta_20261210_ok.txt"), "00000002," + uploadName.replace(".txt", ".TXT") + "\n");
        Files.writeString(bank("download", "MANDIRI").resolve("UPP_DKI_Jakarta_20261211_ok.txt"), "00000000,20000001T0000002SECOND.TXT\n");

        service.downloadFileSettlement();

        assertThat(jdbc.queryForList("select status from file_upload where batch_group_id = 2", String.class)).containsOnly("RECONCILED").hasSize(2);
    }

    @Test
    void reconciliationNamingNoUploadChangesNothing() throws Exception {
        // Follows BNI's naming but names an upload that does not exist.
        Files.writeString(bank("download", "BNI").resolve("100000000001001T000000120250101000000.txt.RECON"), "");

        service.downloadFileSettlement();

        // The file is still downloaded, yet statuses and detail flags stay untouched.
        assertThat(files(workDir.resolve("settlement-files/download/BNI"))).hasSize(1);
        assertThat(jdbc.queryForList("select status from file_upload", String.class)).containsOnly("GENERATED");
        assertThat(count("select count(*) from file_upload_detail where settle")).isZero();
    }

    @Test
    void ftpHostTakesUploadsAndGivesReconciliations() throws Exception {
        // An embedded FTP server on an ephemeral port, with the same login and hostRoot as home,
        // so the bank() paths serve both protocols.
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("localhost");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("bank");
        user.setPassword("bank");
        user.setHomeDirectory(hostRoot.toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer ftpServer = factory.createServer();
        ftpServer.start();
        try {
            // All host rows switch to ftp and the listener's actual port; the SFTP server from
            // setup stays up but is no longer addressed.
            jdbc.update("update file_upload_host set proto = 'ftp', port = ?", String.valueOf(factory.getListener("default").getPort()));

            service.uploadFileSettlement(1);
            placeReconciliations();
            service.downloadFileSettlement();
        } finally {
            // Stopping in finally frees the port even when a transfer throws.
            ftpServer.stop();
        }

        assertThat(files(hostRoot.resolve("home/bank/upload"))).hasSize(7);
        assertThat(jdbc.queryForList("select status from file_upload", String.class)).containsOnly("RECONCILED").hasSize(5);
    }

    Path bank(String folder, String bank) {
        // A bank's folder on the host side, under hostRoot/home/bank.
        return hostRoot.resolve("home/bank/" + folder + "/" + bank);
    }

    /**
     * One reconciliation per bank, each named the way the tests expect that bank to name it.
     * MANDIRI's is a list of a count and an upper-cased upload name; BCA's is a report table
     * naming upload 4 twice.
     */
    void placeReconciliations() throws Exception {
        Files.writeString(bank("download", "BNI").resolve(uploadName(1) + ".RECON"), "");
        Files.writeString(bank("download", "MANDIRI").resolve("UPP_DKI_Jakarta_20261210_ok.txt"),
                "00000002," + uploadName(2).replace(".txt", ".TXT") + "\n");
        Files.writeString(bank("download", "BRI").resolve(uploadName(3).replace(".bri", "_valid.bri")), "");
        Files.writeString(bank("download", "BCA").resolve("REPORT_SETTLEMENT_20261210.TXT"), bcaReport(uploadName(4), uploadName(4)));
        Files.writeString(bank("download", "DKI").resolve(uploadName(5).replace(".txt", "_valid.txt")), "");
    }

    Map<String, Object> reconciled(int batchGroupId, String reconName) {
        // Expected row for the ordered query, where settled is the alias for settle_at being set.
        return Map.of("batch_group_id", batchGroupId, "status", "RECONCILED", "file_name_recon", reconName, "settled", true);
    }
}
