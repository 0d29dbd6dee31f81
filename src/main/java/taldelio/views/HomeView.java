/*
 * The home screen shows a headline, the current packing line and station, a 2 by 2 grid of
 * navigation buttons and the version. Each button's listener captures its label key, and a click
 * opens the matching view through the Application window.
 */
package taldelio.views;

import taldelio.Application;
import taldelio.Core;

import java.awt.BorderLayout;
import java.awt.Dimension;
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
 * Einstiegsseite: aktuelle Packlinie und Packstation, von hier aus geht es zu allen Masken
 */
public class HomeView extends JPanel {

	public HomeView() {
		final JPanel panel = this;
		final JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, Core.getInstance().appDimension.height - 100));
		add(contentPanel, BorderLayout.CENTER);

		// The grid has three rows: headline, packing line and packing station.
		JPanel headlinePanel = new JPanel(new GridLayout(3, 1));
		headlinePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(headlinePanel, BorderLayout.NORTH);

		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString("home_headline"));
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		headlinePanel.add(headlineLabel);

		// current_packing_line and current_packing_station must both be set before this view is
		// built, or reading their names fails.
		JLabel packingLineLabel = new JLabel(Core.getInstance().labels.getString("settings_packing_line") + ": " + Core.getInstance().current_packing_line.name);
		packingLineLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		headlinePanel.add(packingLineLabel);

		JLabel packingStationLabel = new JLabel(Core.getInstance().labels.getString("settings_packing_station") + ": " + Core.getInstance().current_packing_station.name);
		packingStationLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		headlinePanel.add(packingStationLabel);

		JPanel buttonPanel = new JPanel(new GridLayout(2, 2, 20, 20));
		// Insets of 100 at the top, 200 on the sides and 300 at the bottom shrink the button grid
		// toward the middle of the content area.
		buttonPanel.setBorder(new EmptyBorder(100, 200, 300, 200));
		contentPanel.add(buttonPanel, BorderLayout.CENTER);

		// The keys fill the grid row by row, with rides and demand on top and settings and alibi
		// storage below.
		String[] buttonKeys = { "home_rides", "home_demand", "home_settings", "home_alibi_storage" };
		// The loop variable is final so that each anonymous listener can capture its own key.
		for (final String buttonKey : buttonKeys) {
			JButton button = new JButton(Core.getInstance().labels.getString(buttonKey));
			button.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Application application = (Application) SwingUtilities.getWindowAncestor(panel);
					if (buttonKey.equals("home_rides")) {
						application.openRidesView();
					} else if (buttonKey.equals("home_demand")) {
						application.openDemandsView();
					} else if (buttonKey.equals("home_settings")) {
						application.openSettingsView();
					} else {
						application.openAlibiStorageView();
					}
				}
			});
			buttonPanel.add(button);
		}

		JLabel versionLabel = new JLabel(Core.getInstance().version);
		versionLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 16));
		versionLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(versionLabel, BorderLayout.SOUTH);
	}
}
