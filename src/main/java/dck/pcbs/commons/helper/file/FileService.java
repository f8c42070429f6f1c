package dck.pcbs.commons.helper.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The settlement files on the local disk.
 */
@Service
public class FileService {

    private static final Logger log = LoggerFactory.getLogger(FileService.class);

    public void createDir(String dir) {
        // mkdirs gives false both on failure and when dir exists; the result is ignored, so a
        // failure shows only at the later write.
        new File(dir).mkdirs();
    }

    public boolean writeTxtFile(String dir, String fileName, String text) {
        try {
            // Writes UTF-8 and replaces an existing file of the same name.
            Files.writeString(Paths.get(dir, fileName), text);
            return true;
        } catch (IOException e) {
            log.error("can't write {}/{}", dir, fileName, e);
            return false;
        }
    }

    /**
     * The names of the files and folders in dir, sorted; none when dir is missing.
     */
    public List<String> getFileAndDirs(String dir) {
        String[] names = new File(dir).list();
        // File.list is also null when dir is a plain file or can't be read; that gives an empty
        // list too.
        return names == null ? new ArrayList<>() : Arrays.stream(names).sorted().collect(Collectors.toList());
    }

    /**
     * The names of the plain files in dir, sorted.
     */
    public List<String> getFiles(String dir) {
        return getFileAndDirs(dir).stream().filter(name -> new File(dir, name).isFile()).collect(Collectors.toList());
    }

    /**
     * Counts the files under dir, in every sub folder but those named skipDir, leaving out the
     * files whose name ends with skipSuffix.
     */
    public int countFilesInDirectory(File dir, String skipDir, String skipSuffix) {
        File[] files = dir.listFiles();
        int count = 0;
        // listFiles is null for an unreadable folder, which then counts as empty.
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                // skipDir is matched by name at any depth, not only directly under dir.
                count += file.getName().equals(skipDir) ? 0 : countFilesInDirectory(file, skipDir, skipSuffix);
            } else if (!file.getName().endsWith(skipSuffix)) {
                count++;
            }
        }
        return count;
    }

    public void moveFiles(String fromDir, String toDir, List<String> fileNames) {
        for (String fileName : fileNames) {
            try {
                // A same-named file in toDir is overwritten; a failed move is logged and the other
                // files still go.
                Files.move(Paths.get(fromDir, fileName), Paths.get(toDir, fileName), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                log.error("can't move {} from {} to {}", fileName, fromDir, toDir, e);
            }
        }
    }

    /**
     * The text of the file, or null when it can't be read.
     */
    public String readTxtFile(String dir, String fileName) {
        Path path = Paths.get(dir, fileName);
        try {
            return Files.readString(path);
        } catch (IOException e) {
            log.error("can't read {}: {}", path, e.toString());
            return null;
        }
    }

    /**
     * The lines of the file, or null when it can't be read.
     */
    public List<String> readTxtFiles(String dir, String fileName) {
        String text = readTxtFile(dir, fileName);
        return text == null ? null : text.lines().collect(Collectors.toList());
    }
}
