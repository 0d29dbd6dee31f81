/*
 * Lists what the current packing station still has to pack, fetched once when the view is built.
 * Close returns to the home view.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.model.Demand;
import taldelio.renderer.DemandsRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Was diese Packstation über alle Touren der Packlinie noch packen muss
 */
public class DemandsView extends JPanel {

	public DemandsView() {
		final JPanel panel = this;
		final JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, Core.getInstance().appDimension.height - 100));
		add(contentPanel, BorderLayout.CENTER);

		// current_packing_station must be set, because its name goes into the headline.
		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString("demands_headline") + " (" + Core.getInstance().current_packing_station.name + ")");
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		headlineLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(headlineLabel, BorderLayout.NORTH);

		// When getFullStationDemand returns true, the list shows Core's
		// current_packing_station_demands; otherwise it gets an empty array and the view opens
		// with no rows.
		JList demandList = new JList(ApiConnection.getFullStationDemand() ? Core.getInstance().current_packing_station_demands : new Demand[0]);
		// A single DemandsRenderer instance draws every row.
		demandList.setCellRenderer(new DemandsRenderer());
		contentPanel.add(new JScrollPane(demandList), BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		JButton closeButton = new JButton(Core.getInstance().labels.getString("close"));
		closeButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The cast assumes the panel sits inside the Application window.
				Application application = (Application) SwingUtilities.getWindowAncestor(panel);
				application.openHomeView();
			}
		});
		buttonPanel.add(closeButton);
	}
}
