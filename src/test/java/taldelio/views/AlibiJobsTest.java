package taldelio.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static taldelio.Screen.answer;
import static taldelio.Screen.find;
import static taldelio.Screen.label;

import dr_schmidt_alibi.model.AlibiEntry;

import taldelio.Core;
import taldelio.Screen;
import taldelio.StandIns;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.Test;

/** The alibi storage screen and the update of the alibi library from its origin. */
public class AlibiJobsTest {

    /**
     * All values are fixed except the item id, which the table shows in column 4, and the
     * timestamp.
     */
    static AlibiEntry entry(String item_id, String timestamp) {
        return new AlibiEntry("0", "1001", "7001", "4001", item_id, "Äpfel Elstar", timestamp, "Kern KFB-TAM", "11", "A1",
                "1.500", "0.500", "1.000", "1000.000", "3.49", "1.000", "true", "3.49", "");
    }

    static String column(JTable table, int row, int column) {
        return String.valueOf(table.getValueAt(row, column));
    }

    @Test
    public void theStartCleansRecordsOlderThanThreeMonthsAndTheStorageScreenListsTheRest() throws Exception {
        StandIns.reset();
        // Records are stored before Screen.start, so they exist when the program starts.
        Core.getInstance().alibiStorage.storeEntry(entry("9001", "2026-01-05 10:00:00"));
        Core.getInstance().alibiStorage.storeEntry(entry("9002", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));

        Screen.start();
        // a clone that has fetched nothing new since has no FETCH_HEAD
        new File(StandIns.RUN, "dr_schmidt_alibi_storage/.git/FETCH_HEAD").delete();
        // later runs the view switch on the event thread and waits for it to finish.
        Screen.later(Screen.application::openAlibiStorageView);
        JTable table = find(JTable.class, t -> true);
        // The record stamped now is expected in the first row, and no row may still hold 9001.
        assertEquals("9002", column(table, 0, 4));
        for (int row = 0; row < table.getRowCount(); row++) {
            assertFalse(column(table, row, 4).equals("9001"));
        }
        Screen.later(Screen.application::openUpdateLogView);
        assertFalse(find(JButton.class, b -> b.getText().equals(label("alibi_log_no_update"))).isEnabled());
    }

    @Test
    public void anUpdateOnTheOriginIsPulledLoggedAndItsVersionAndIdStored() throws Exception {
        Screen.start();
        // The script publishes version 1.0.3 on the origin, which enables the update button.
        StandIns.run("sh", StandIns.BASE + "/stubs/alibi_origin.sh", StandIns.RUN.getPath(), StandIns.ALIBI_JAR, "1.0.3");
        Screen.later(Screen.application::openUpdateLogView);
        JButton update = find(JButton.class, b -> b.getText().equals(label("alibi_log_update")));
        assertTrue(update.isEnabled());

        // the origin cannot be reached: the update fails, and only that is logged
        File origin = new File(StandIns.RUN, "alibi_origin.git"), away = new File(StandIns.RUN, "alibi_origin.away");
        // Renaming the origin makes it unreachable; it is renamed back after the failed update is
        // checked.
        assertTrue(origin.renameTo(away));
        Screen.later(update::doClick);
        // answer(null) confirms the message dialog and returns its message text.
        assertEquals(label("ability_log_end_update_failure"), answer(null));
        List<String[]> failed = Core.getInstance().alibiUpdater.alibiDownloadLog.loadEntriesArray();
        assertEquals(label("ability_log_end_update_failure"), failed.get(failed.size() - 1)[2]);
        assertTrue(away.renameTo(origin));
        // The view is reopened to get a new update button.
        Screen.later(Screen.application::openUpdateLogView);
        update = find(JButton.class, b -> b.getText().equals(label("alibi_log_update")));

        Screen.later(update::doClick);
        assertEquals(label("ability_log_end_update_successfull"), answer(null));
        List<String[]> log = Core.getInstance().alibiUpdater.alibiDownloadLog.loadEntriesArray();
        // A successful update logs a start entry, then an end entry with the version appended.
        assertEquals(label("ability_log_start_update"), log.get(log.size() - 2)[2]);
        assertEquals(label("ability_log_end_update_successfull") + " 1.0.3", log.get(log.size() - 1)[2]);
        assertEquals("1.0.3", Core.getInstance().getProperty("alibi_storage_software_version"));
        assertEquals(Core.getInstance().getAlibiStorageId(), Core.getInstance().getProperty("alibi_storage_software_id"));
        assertEquals("1.0.3", Core.getInstance().getAlibiStorageVersion());
        // After the update the no-update button is disabled.
        assertFalse(find(JButton.class, b -> b.getText().equals(label("alibi_log_no_update"))).isEnabled());
    }
}
