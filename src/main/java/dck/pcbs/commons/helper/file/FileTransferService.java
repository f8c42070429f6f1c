/*
 * Moves files between a local folder and a bank host over FTP or SFTP. init must run first: it
 * fills the fields that uploadFiles and downloadFiles read. As a singleton Spring bean, the last
 * init's settings apply to all later calls. Each transfer opens its own connection and closes it
 * in a finally block. A proto other than "ftp", in any case, takes the SFTP path. Failures are
 * logged and returned as false or null, not thrown.
 */
package dck.pcbs.commons.helper.file;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Sends files to and fetches files from a bank's host, over SFTP (proto "sftp") or FTP (proto "ftp"),
 * with the host settings given to init.
 */
@Service
public class FileTransferService {

    private static final Logger log = LoggerFactory.getLogger(FileTransferService.class);

    /**
     * These connection settings stay null or zero until init runs.
     */
    private String proto;
    private String name;
    private String host;
    private int port;
    private String username;
    private String password;
    /**
     * The two timeouts are in milliseconds. The first bounds the FTP connect or SSH session
     * connect; the second is the FTP socket default or the SFTP channel connect.
     */
    private int sessionTimeout;
    private int channelTimeout;

    public void init(String proto, String name, String host, int port, String username, String password,
                     int sessionTimeout, int channelTimeout) {
        this.proto = proto;
        this.name = name;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.sessionTimeout = sessionTimeout;
        this.channelTimeout = channelTimeout;
    }

    /**
     * Puts the named files of localDir into remoteDir; true when all of them went.
     */
    public boolean uploadFiles(String localDir, String remoteDir, List<String> fileNames) {
        try {
            if (isFtp()) {
                FTPClient ftp = connectFtp();
                try {
                    for (String fileName : fileNames) {
                        try (InputStream in = new FileInputStream(new File(localDir, fileName))) {
                            // storeFile signals failure with false, so the server's reply is
                            // raised as an IOException. That stops the loop, and the method
                            // returns false even though earlier files are already on the host.
                            if (!ftp.storeFile(remoteDir + "/" + fileName, in)) {
                                throw new IOException(ftp.getReplyString());
                            }
                        }
                    }
                } finally {
                    // Runs after a failure too, so the connection is closed before the catch logs.
                    ftp.disconnect();
                }
            } else {
                ChannelSftp sftp = connectSftp();
                try {
                    for (String fileName : fileNames) {
                        sftp.put(new File(localDir, fileName).getPath(), remoteDir + "/" + fileName);
                    }
                } finally {
                    // Disconnecting the session also ends the channel opened on it.
                    sftp.getSession().disconnect();
                }
            }
            return true;
        } catch (IOException | JSchException | SftpException e) {
            log.error("{}: upload to {} failed", name, remoteDir, e);
            return false;
        }
    }

    /**
     * Copies the plain files of remoteDir into localDir, deleting them from the host when
     * deleteRemote is set; the names fetched, or null when the host can't be reached.
     */
    public List<String> downloadFiles(String localDir, String remoteDir, boolean deleteRemote) {
        // Filled as each file succeeds. A later failure discards the list and returns null, even
        // though earlier files are already local and, with deleteRemote, gone from the host.
        List<String> fileNames = new ArrayList<>();
        try {
            if (isFtp()) {
                FTPClient ftp = connectFtp();
                try {
                    for (FTPFile file : ftp.listFiles(remoteDir)) {
                        // Skips directories and other non-files, so subfolders are not walked.
                        if (!file.isFile()) {
                            continue;
                        }
                        String remoteFile = remoteDir + "/" + file.getName();
                        try (OutputStream out = new FileOutputStream(new File(localDir, file.getName()))) {
                            // A refused retrieve is turned into an IOException, which stops the
                            // loop before the remote copy can be deleted.
                            if (!ftp.retrieveFile(remoteFile, out)) {
                                throw new IOException(ftp.getReplyString());
                            }
                        }
                        if (deleteRemote) {
                            ftp.deleteFile(remoteFile);
                        }
                        fileNames.add(file.getName());
                    }
                } finally {
                    ftp.disconnect();
                }
            } else {
                ChannelSftp sftp = connectSftp();
                try {
                    for (ChannelSftp.LsEntry entry : sftp.ls(remoteDir)) {
                        // Keeps regular files only, so the "." and ".." entries that ls returns
                        // drop out.
                        if (!entry.getAttrs().isReg()) {
                            continue;
                        }
                        String remoteFile = remoteDir + "/" + entry.getFilename();
                        sftp.get(remoteFile, new File(localDir, entry.getFilename()).getPath());
                        if (deleteRemote) {
                            sftp.rm(remoteFile);
                        }
                        fileNames.add(entry.getFilename());
                    }
                } finally {
                    sftp.getSession().disconnect();
                }
            }
            return fileNames;
        } catch (IOException | JSchException | SftpException e) {
            log.error("{}: download from {} failed", name, remoteDir, e);
            return null;
        }
    }

    private boolean isFtp() {
        // A null proto, as before init, makes equalsIgnoreCase return false and so selects SFTP.
        return "ftp".equalsIgnoreCase(proto);
    }

    private ChannelSftp connectSftp() throws JSchException {
        Session session = new JSch().getSession(username, host, port);
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(sessionTimeout);
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        try {
            sftp.connect(channelTimeout);
        } catch (JSchException e) {
            session.disconnect();
            throw e;
        }
        return sftp;
    }

    private FTPClient connectFtp() throws IOException {
        FTPClient ftp = new FTPClient();
        ftp.setConnectTimeout(sessionTimeout);
        ftp.setDefaultTimeout(channelTimeout);
        ftp.connect(host, port);
        // The login is tried only after a 2xx connect reply. Either failure closes the socket and
        // raises the server's last reply text.
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(username, password)) {
            String reply = ftp.getReplyString();
            ftp.disconnect();
            throw new IOException(reply);
        }
        // Set after login. Passive mode has the client open the data connections, and binary type
        // transfers bytes without line-ending conversion.
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return ftp;
    }
}
