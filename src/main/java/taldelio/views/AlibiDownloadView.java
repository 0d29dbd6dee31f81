/*
 * Shows the alibi update log as a read-only table and offers an update when the updater reports
 * one. The constructor makes sure the log exists, loads its rows and builds the table, then asks
 * checkUpdate for the label and state of the update button. Starting an update switches to the
 * update log view, and close goes to the alibi storage view.
 */
package taldelio.views;

import taldelio.Application;
import taldelio.Core;
import taldelio.services.AlibiDownloadLog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Update-Log der Alibi-Bibliothek und das Update selbst, wenn der Ursprung eine neuere Version hat
 */
public class AlibiDownloadView extends JPanel {

	public AlibiDownloadView() {
		final JPanel panel = this;
		final JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, Core.getInstance().appDimension.height - 100));
		add(contentPanel, BorderLayout.CENTER);

		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString("alibi_log_headline"));
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		headlineLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(headlineLabel, BorderLayout.NORTH);

		// Ein Log, das sich noch nicht öffnen lässt, wird angelegt
		AlibiDownloadLog alibiDownloadLog = Core.getInstance().alibiUpdater.alibiDownloadLog;
		if (!alibiDownloadLog.checkLog()) {
			alibiDownloadLog.setUpLog();
		}
		// The list starts empty, so after a read error and its warning the table still builds,
		// with no rows.
		List<String[]> entries = new ArrayList<String[]>();
		try {
			entries = alibiDownloadLog.loadEntriesArray();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("error_not_able_to_read_alibi_entries"), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
		}
		// The four titles match the entry layout of counter, timestamp, text and signature.
		String[] columns = { Core.getInstance().labels.getString("alibi_log_counter"), Core.getInstance().labels.getString("alibi_log_timestamp"),
				Core.getInstance().labels.getString("alibi_log_text"), Core.getInstance().labels.getString("alibi_log_signature") };
		// Each String[] becomes one table row, and toArray with a zero-length array allocates a
		// String[][] of the right size.
		JTable logTable = new JTable(entries.toArray(new String[0][]), columns);
		// The table is disabled, so the log rows are only displayed and cannot be edited.
		logTable.setEnabled(false);
		logTable.setFont(new Font("Lucida Grande", Font.PLAIN, 18));
		logTable.setRowHeight(26);
		contentPanel.add(new JScrollPane(logTable), BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		// checkUpdate runs while the view is built, and its result sets both the button's label
		// key and whether it can be clicked.
		boolean has_update = Core.getInstance().alibiUpdater.checkUpdate();
		JButton updateButton = new JButton(Core.getInstance().labels.getString(has_update ? "alibi_log_update" : "alibi_log_no_update"));
		updateButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		updateButton.setEnabled(has_update);
		updateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// startUpdate is called before the view switch, so the update log view opens only
				// after it returns.
				Core.getInstance().alibiUpdater.startUpdate();
				Application application = (Application) SwingUtilities.getWindowAncestor(panel);
				application.openUpdateLogView();
			}
		});
		buttonPanel.add(updateButton);

		JButton closeButton = new JButton(Core.getInstance().labels.getString("close"));
		closeButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Application application = (Application) SwingUtilities.getWindowAncestor(panel);
				application.openAlibiStorageView();
			}
		});
		buttonPanel.add(closeButton);
	}
}
