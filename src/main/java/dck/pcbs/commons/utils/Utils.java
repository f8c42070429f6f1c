package dck.pcbs.commons.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.Collectors;

public class Utils {

    /**
     * One shared mapper; Jackson's ObjectMapper is thread-safe once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Reads the JSON text into the class; null text gives null.
     */
    public static Object jsonToObject(String json, Class<?> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            // Malformed JSON becomes an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public static String objectToString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Each name without the format a bank's answer adds after the upload's own, e.g. "A.txt.ACK"
     * gives "A.txt"; a name with one format, e.g. "A.txn", stays as it is.
     */
    public static List<String> removeFileFormats(List<String> fileNames) {
        // Only the last format goes, e.g. "A.txt.ACK.1" gives "A.txt.ACK".
        return fileNames.stream()
                .map(name -> name.indexOf('.') != name.lastIndexOf('.') ? name.substring(0, name.lastIndexOf('.')) : name)
                .collect(Collectors.toList());
    }

    /**
     * Each name without its "_valid" marker, e.g. "JP1_valid.txt" gives "JP1.txt".
     */
    public static List<String> cleanFileNames(List<String> fileNames) {
        // Every "_valid" is removed wherever it stands, e.g. "A_valid_valid.txt" gives "A.txt".
        return fileNames.stream().map(name -> name.replace("_valid", "")).collect(Collectors.toList());
    }
}
