/*
 * Checks that AlibiDownloadLog keeps its entries in an encrypted zip under the run folder's log
 * directory. setUpLog writes a first-install entry, and later entries given an empty id are
 * numbered 2, 3 and so on. Each line ends in a signature that depends on Core.zip_password.
 */
package taldelio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import taldelio.Core;
import taldelio.StandIns;
import taldelio.model.AlibiDownloadLogEntry;

import java.io.File;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Test;

public class AlibiDownloadLogTest {

    @Test
    public void storesEntriesInTheEncryptedZipWithARisingCounterAndLoadsThemBack() throws Exception {
        StandIns.start();
        // The zip is deleted so that setUpLog starts a new log.
        new File(StandIns.RUN, "log/alibi_update_log.zip").delete();
        AlibiDownloadLog log = new AlibiDownloadLog();
        assertTrue(log.setUpLog());
        log.storeEntry(new AlibiDownloadLogEntry("", "2026-12-10 10:00:00", "Update gestartet", ""));
        log.storeEntry(new AlibiDownloadLogEntry("", "2026-12-10 10:00:01", "Update erfolgreich", ""));

        List<String[]> entries = log.loadEntriesArray();
        // There are three entries: the one from setUpLog plus the two stored here.
        assertEquals(3, entries.size());
        assertEquals(Core.getInstance().labels.getString("ability_log_first_install"), entries.get(0)[2]);
        // The regex drops the last field, the signature, and the rest is compared.
        assertEquals("2;2026-12-10 10:00:00;Update gestartet", String.join(";", entries.get(1)).replaceAll(";[^;]*$", ""));
        assertEquals("3", entries.get(2)[0]);
        assertEquals(new AlibiDownloadLogEntry("3", "2026-12-10 10:00:01", "Update erfolgreich", "").lineWithSignature(), String.join(";", entries.get(2)));
        assertTrue(new ZipFile(new File(StandIns.RUN, "log/alibi_update_log.zip")).isEncrypted());
        assertFalse(new File(StandIns.RUN, "log/alibi_update_log.csv").exists());

        assertTrue(log.checkLog());
        // Checking and setting up an existing log adds no second first-install entry.
        assertTrue(log.setUpLog());
        assertEquals(3, log.loadEntriesArray().size());

        String password = Core.getInstance().zip_password;
        // With a different password the signature changes; the finally block restores the password
        // for later tests.
        Core.getInstance().zip_password = "ein anderes Passwort";
        try {
            assertNotEquals(String.join(";", entries.get(2)), new AlibiDownloadLogEntry("3", "2026-12-10 10:00:01", "Update erfolgreich", "").lineWithSignature());
        } finally {
            Core.getInstance().zip_password = password;
        }
    }
}
