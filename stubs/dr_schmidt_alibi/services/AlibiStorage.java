/*
 * STAND-IN for the dr_schmidt_alibi library (legal-for-trade weighing record store), which cannot be had here.
 * Written from the calls of the packing station; built into its own alibi_storage.jar (see README).
 */
package dr_schmidt_alibi.services;

import dr_schmidt_alibi.model.AlibiEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** Keeps the weighing records as signed lines in <basePath>/log/alibi_storage.csv. */
public class AlibiStorage {
    private static final int TIMESTAMP = 6;
    private final Path file;

    public AlibiStorage(String basePath) {
        file = Paths.get(basePath, "log", "alibi_storage.csv");
    }

    /** Stores the entry with the next counter, signed again. */
    public synchronized Boolean storeEntry(AlibiEntry entry) {
        try {
            List<String[]> entries = loadEntriesArray();
            long counter = entries.isEmpty() ? 1 : Long.parseLong(entries.get(entries.size() - 1)[0]) + 1;
            entry.fields[0] = Long.toString(counter);
            for (int i = 0; i < entry.fields.length; i++) {
                entry.fields[i] = String.valueOf(entry.fields[i]).replace(';', ',').replace('\n', ' ');
            }
            entry.updateSignature();
            Files.write(file, List.of(String.join(";", entry.fields)), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<String[]> loadEntriesArray() throws IOException {
        List<String[]> entries = new ArrayList<String[]>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                entries.add(line.split(";", -1));
            }
        }
        return entries;
    }

    /** Drops the entries older than three months. */
    public synchronized void cleanHistory() throws IOException {
        String threeMonthsAgo = LocalDateTime.now().minusMonths(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        List<String> kept = new ArrayList<String>();
        for (String[] entry : loadEntriesArray()) {
            if (entry[TIMESTAMP].compareTo(threeMonthsAgo) >= 0) {
                kept.add(String.join(";", entry));
            }
        }
        if (Files.exists(file)) {
            Files.write(file, kept, StandardCharsets.UTF_8);
        }
    }
}
