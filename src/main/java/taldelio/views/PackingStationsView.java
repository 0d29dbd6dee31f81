/*
 * Offers one button per packing station of Core's current_packing_line. Choosing one stores it in
 * Core and as properties and opens the home view, while the close button goes back to the line
 * selection.
 */
package taldelio.views;

import taldelio.Application;
import taldelio.Core;
import taldelio.model.PackingStation;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Auswahl der Packstation innerhalb der gewählten Packlinie
 */
public class PackingStationsView extends JPanel {

	public PackingStationsView() {
		final JPanel panel = this;
		final JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, Core.getInstance().appDimension.height - 100));
		add(contentPanel, BorderLayout.CENTER);

		// current_packing_line must be set, as PackingLinesView does before it opens this view.
		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString("packing_stations_headline") + " (" + Core.getInstance().current_packing_line.name + ")");
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		headlineLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(headlineLabel, BorderLayout.NORTH);

		// One column with rows added per station; the NORTH slot keeps the buttons at their
		// preferred height.
		JPanel buttonPanel = new JPanel(new GridLayout(0, 1, 10, 10));
		buttonPanel.setBorder(new EmptyBorder(10, 200, 10, 200));
		JPanel buttonContainer = new JPanel(new BorderLayout());
		buttonContainer.add(buttonPanel, BorderLayout.NORTH);
		contentPanel.add(buttonContainer, BorderLayout.CENTER);

		// The stations come from the line object already in memory, and no API call is made here.
		for (final PackingStation packing_station : Core.getInstance().current_packing_line.packing_stations) {
			JButton stationButton = new JButton(packing_station.name);
			stationButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			stationButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Core.getInstance().current_packing_station = packing_station;
					Core.getInstance().setProperty("current_packing_station_id", packing_station.id);
					Core.getInstance().setProperty("current_packing_station_name", packing_station.name);
					// is_first is stored as the string "1" or "0", and is_control is not saved.
					Core.getInstance().setProperty("current_packing_station_is_first", packing_station.is_first ? "1" : "0");
					Application application = (Application) SwingUtilities.getWindowAncestor(panel);
					// After a station is chosen the user lands on the home view, which reads both
					// the line and the station.
					application.openHomeView();
				}
			});
			buttonPanel.add(stationButton);
		}

		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		contentPanel.add(bottomPanel, BorderLayout.SOUTH);

		JButton backButton = new JButton(Core.getInstance().labels.getString("close"));
		backButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Application application = (Application) SwingUtilities.getWindowAncestor(panel);
				// Close leads back to the line selection, which fetches the lines from the API
				// again.
				application.openPackingLinesView();
			}
		});
		bottomPanel.add(backButton);
	}
}
