/*
 * STAND-IN for the dr_schmidt_alibi library (legal-for-trade weighing record store), which cannot be had here.
 * Written from the calls of the packing station; built into its own alibi_storage.jar (see README).
 */
package dr_schmidt_alibi.views;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/** Lists the weighing records, the newest first. */
public class AlibiStorageView extends JPanel {
    static final String[] COLUMNS = {"Nr.", "Lieferung", "Bestellung", "Kiste", "Artikel-ID", "Artikel", "Zeitpunkt",
            "Waage", "Station-ID", "Station", "Brutto", "Tara", "Netto kg", "Netto g", "Preis", "Menge", "Gewogen",
            "Grundpreis", "Signatur"};

    public AlibiStorageView(List<String[]> entries, int width, int height) {
        super(new BorderLayout());
        String[][] rows = new String[entries == null ? 0 : entries.size()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = entries.get(rows.length - 1 - i);
        }
        JTable table = new JTable(rows, COLUMNS);
        table.setEnabled(false);
        table.setFont(new Font("Lucida Grande", Font.PLAIN, 14));
        table.setRowHeight(20);
        JScrollPane scrollPane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        add(scrollPane, BorderLayout.CENTER);
        setPreferredSize(new Dimension(width, height));
    }
}
