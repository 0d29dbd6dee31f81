/*
 * Shows two lists side by side: rides waiting to be packed, fetched through
 * ApiConnection.getRidesToPack into Core.rides, and the rides held by the current packing line in
 * Core. The buttons attach selected waiting rides, detach selected line rides, open the packing
 * view for one line ride, or return home. Each list row index is also an index into the ride array
 * shown beside it, so showRides always refills both together. The constructor reloads lines and
 * stations before the first showRides, so the line's rides come from fresh data.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.model.PackingLine;
import taldelio.model.PackingStation;
import taldelio.model.Ride;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Touren, die aufs Packen warten, und die Touren der Packlinie: zuordnen, lösen und packen
 */
public class RidesView extends JPanel {

	/**
	 * Row i of waitingList shows waitingRides[i], and row i of lineList shows lineRides[i];
	 * selectedIds and the pack button rely on this pairing.
	 */
	JList waitingList;
	JList lineList;
	/**
	 * The arrays start empty rather than null and are replaced only in showRides.
	 */
	Ride[] waitingRides = new Ride[0];
	Ride[] lineRides = new Ride[0];

	public RidesView() {
		final JPanel panel = this;
		final JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, Core.getInstance().appDimension.height - 100));
		add(contentPanel, BorderLayout.CENTER);

		// The line name is read once, here, before the reload further down replaces
		// current_packing_line, so current_packing_line must already be set when the view is
		// built.
		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString("rides_headline") + " (" + Core.getInstance().current_packing_line.name + ")");
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		headlineLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(headlineLabel, BorderLayout.NORTH);

		JPanel listsPanel = new JPanel(new GridLayout(1, 2, 20, 0));
		listsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(listsPanel, BorderLayout.CENTER);

		waitingList = new JList();
		lineList = new JList();
		// Index 0 builds the waiting list and index 1 the line list; both arrays must stay in the
		// same order.
		String[] listKeys = { "rides_waiting", "rides_of_line" };
		JList[] lists = { waitingList, lineList };
		for (int i = 0; i < lists.length; i++) {
			JPanel listPanel = new JPanel(new BorderLayout());
			JLabel listLabel = new JLabel(Core.getInstance().labels.getString(listKeys[i]));
			listLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			listPanel.add(listLabel, BorderLayout.NORTH);
			lists[i].setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			listPanel.add(new JScrollPane(lists[i]), BorderLayout.CENTER);
			listsPanel.add(listPanel);
		}

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		JButton attachButton = new JButton(Core.getInstance().labels.getString("rides_attach"));
		attachButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		attachButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The empty-selection check short-circuits, so no API call is made for nothing;
				// the lists are refreshed only when attachRides reports success and otherwise keep
				// their old rows.
				if (!waitingList.isSelectionEmpty() && ApiConnection.attachRides(selectedIds(waitingList, waitingRides))) {
					showRides();
				}
			}
		});
		buttonPanel.add(attachButton);

		JButton detachButton = new JButton(Core.getInstance().labels.getString("rides_detach"));
		detachButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		detachButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The rule is the same as for attaching: nothing is sent for an empty selection,
				// and the lists are refreshed only on success.
				if (!lineList.isSelectionEmpty() && ApiConnection.detachRides(selectedIds(lineList, lineRides))) {
					showRides();
				}
			}
		});
		buttonPanel.add(detachButton);

		JButton packButton = new JButton(Core.getInstance().labels.getString("rides_pack"));
		packButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		packButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Exactly one selected row is required; with none or several the click does
				// nothing, and getSelectedIndex then returns that single row.
				if (lineList.getSelectedIndices().length == 1) {
					// The ride is stored in Core before the view switch, so it is in place when
					// openPackingView runs.
					Core.getInstance().current_ride = lineRides[lineList.getSelectedIndex()];
					// This cast assumes the panel sits inside the Application window.
					Application application = (Application) SwingUtilities.getWindowAncestor(panel);
					application.openPackingView(false);
				}
			}
		});
		buttonPanel.add(packButton);

		JButton closeButton = new JButton(Core.getInstance().labels.getString("close"));
		closeButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Application application = (Application) SwingUtilities.getWindowAncestor(panel);
				application.openHomeView();
			}
		});
		buttonPanel.add(closeButton);

		// Nach einem Neustart kennt die Anwendung von Linie und Station nur ID und Name: beide vollständig neu laden
		if (ApiConnection.getPackingStations()) {
			// This runs only if getPackingStations succeeded, and it swaps the stored line for the
			// freshly loaded one with the same id (ignoring case), including its rides. On failure
			// the old objects stay.
			for (PackingLine packing_line : Core.getInstance().packing_lines) {
				if (packing_line.id.equalsIgnoreCase(Core.getInstance().current_packing_line.id)) {
					Core.getInstance().current_packing_line = packing_line;
					// A station is looked for only inside the matching line, so a station id from
					// another line is never picked up.
					for (PackingStation packing_station : packing_line.packing_stations) {
						if (packing_station.id.equalsIgnoreCase(Core.getInstance().current_packing_station.id)) {
							Core.getInstance().current_packing_station = packing_station;
						}
					}
				}
			}
		}
		// This runs after the reload so that lineRides comes from the refreshed line.
		showRides();
	}

	void showRides() {
		// If the fetch fails, the waiting list is shown empty rather than with old Core.rides. The
		// line's rides are not fetched here; a null array is shown as an empty list.
		waitingRides = ApiConnection.getRidesToPack() ? Core.getInstance().rides : new Ride[0];
		lineRides = Core.getInstance().current_packing_line.rides != null ? Core.getInstance().current_packing_line.rides : new Ride[0];
		// setListData replaces each list's rows and drops any selection, which keeps selections in
		// step with the new arrays.
		waitingList.setListData(rideNames(waitingRides));
		lineList.setListData(rideNames(lineRides));
	}

	/**
	 * A ride named R with delivery_date D is shown as "R (D)".
	 */
	String[] rideNames(Ride[] rides) {
		String[] names = new String[rides.length];
		for (int i = 0; i < rides.length; i++) {
			names[i] = rides[i].name + " (" + rides[i].delivery_date + ")";
		}
		return names;
	}

	/**
	 * Selected row indices come in ascending order, so rows 0 and 2 give the ids of rides[0] and
	 * rides[2]. The array must be the one the list was last filled from.
	 */
	List<String> selectedIds(JList list, Ride[] rides) {
		List<String> ride_ids = new ArrayList<String>();
		for (int index : list.getSelectedIndices()) {
			ride_ids.add(rides[index].id);
		}
		return ride_ids;
	}
}
