/*
 * Settings screen that edits the API endpoint, shows the current packing line and station, and
 * picks the balance and COM port. A balance or port choice takes effect at once: its listener
 * writes it into Core and calls reconnectToBalance. The endpoint text is applied only by the OK
 * button. OK also stores the endpoint, balance name and COM port as properties and returns to the
 * home view. Close returns home without storing properties, but a balance or port chosen earlier
 * stays in Core. Another button switches to the packing lines view.
 */
package taldelio.views;

import taldelio.Application;
import taldelio.Core;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class SettingsView extends JPanel {
	
	JTextField endpointField;
	JComboBox comPortSelect;
	JComboBox balanceSelect;
	
	public SettingsView() {
		// Kept in a final local so the anonymous button listeners can look up the enclosing
		// Application window.
		final JPanel panel = this;
		final JPanel contentPanel = new JPanel(new BorderLayout());
		// Same sizing as the other views: full application width, height reduced by 100 pixels.
		contentPanel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, Core.getInstance().appDimension.height - 100));
		add(contentPanel, BorderLayout.CENTER);

		JPanel headlinePanel = new JPanel();
		// One column for headline (row 0) and subline (row 1). The weight of 1.0 on row 2 takes
		// the spare vertical space, so both labels sit at the top.
		GridBagLayout gbl_headlinePanel = new GridBagLayout();
		gbl_headlinePanel.columnWidths = new int[] { 1 };
		gbl_headlinePanel.rowHeights = new int[3];
		gbl_headlinePanel.rowHeights[2] = 1;
		gbl_headlinePanel.columnWeights = new double[] { 0.5, Double.MIN_VALUE };
		gbl_headlinePanel.rowWeights = new double[] { 0.0, 0.0, 1.0, Double.MIN_VALUE };
		headlinePanel.setLayout(gbl_headlinePanel);
		headlinePanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString("settings_headline"));
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		GridBagConstraints gbc_headlineLabel = new GridBagConstraints();
		gbc_headlineLabel.anchor = GridBagConstraints.WEST;
		gbc_headlineLabel.fill = GridBagConstraints.VERTICAL;
		gbc_headlineLabel.gridx = 0;
		gbc_headlineLabel.gridy = 0;
		headlinePanel.add(headlineLabel, gbc_headlineLabel);

		JLabel sublineLabel = new JLabel(Core.getInstance().labels.getString("settings_subline"));
		sublineLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 16));
		GridBagConstraints gbc_sublineLabel = new GridBagConstraints();
		gbc_sublineLabel.anchor = GridBagConstraints.WEST;
		gbc_sublineLabel.fill = GridBagConstraints.VERTICAL;
		gbc_sublineLabel.gridx = 0;
		gbc_sublineLabel.gridy = 1;
		headlinePanel.add(sublineLabel, gbc_sublineLabel);
		contentPanel.add(headlinePanel, BorderLayout.NORTH);

		JPanel settingsPanel = new JPanel();
		GridBagLayout gbl_settingsPanel = new GridBagLayout();
		gbl_settingsPanel.columnWidths = new int[] { 1 };
		// GridBagLayout adds rows beyond the declared arrays as needed, so components placed at
		// gridy 6 and 7 below still get their own rows.
		gbl_settingsPanel.rowHeights = new int[6];
		gbl_settingsPanel.rowHeights[5] = 1;
		gbl_settingsPanel.columnWeights = new double[] { 0.5, Double.MIN_VALUE };
		gbl_settingsPanel.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		settingsPanel.setLayout(gbl_settingsPanel);
		settingsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(settingsPanel, BorderLayout.CENTER);

		JLabel endpointLabel = new JLabel(Core.getInstance().labels.getString("settings_endpoint"));
		endpointLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_endpointLabel = new GridBagConstraints();
		gbc_endpointLabel.anchor = GridBagConstraints.WEST;
		gbc_endpointLabel.insets = new Insets(0, 0, 5, 0);
		gbc_endpointLabel.gridx = 0;
		gbc_endpointLabel.gridy = 0;
		settingsPanel.add(endpointLabel, gbc_endpointLabel);
		
		endpointField = new JTextField();
		endpointField.setText(Core.getInstance().httpRoot);
		endpointField.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_endpointField = new GridBagConstraints();
		gbc_endpointField.insets = new Insets(0, 0, 5, 0);
		gbc_endpointField.fill = GridBagConstraints.HORIZONTAL;
		gbc_endpointField.gridx = 0;
		gbc_endpointField.gridy = 1;
		settingsPanel.add(endpointField, gbc_endpointField);
		endpointField.setColumns(10);
		
		
		// Line and station labels appear only when each is set; otherwise rows 2 and 3 are simply
		// empty.
		if (Core.getInstance().current_packing_line != null) {
			JLabel packingLineLabel = new JLabel(Core.getInstance().labels.getString("settings_packing_line") + ": " + Core.getInstance().current_packing_line.name);
			packingLineLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			GridBagConstraints gbc_packingLineLabel = new GridBagConstraints();
			gbc_packingLineLabel.anchor = GridBagConstraints.WEST;
			gbc_packingLineLabel.insets = new Insets(0, 0, 5, 0);
			gbc_packingLineLabel.gridx = 0;
			gbc_packingLineLabel.gridy = 2;
			settingsPanel.add(packingLineLabel, gbc_packingLineLabel);
		}
		
		if (Core.getInstance().current_packing_station != null) {
			JLabel packingStationLabel = new JLabel(Core.getInstance().labels.getString("settings_packing_station") + ": " + Core.getInstance().current_packing_station.name);
			packingStationLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			GridBagConstraints gbc_packingStationLabel = new GridBagConstraints();
			gbc_packingStationLabel.anchor = GridBagConstraints.WEST;
			gbc_packingStationLabel.insets = new Insets(0, 0, 5, 0);
			gbc_packingStationLabel.gridx = 0;
			gbc_packingStationLabel.gridy = 3;
			settingsPanel.add(packingStationLabel, gbc_packingStationLabel);
		}
	
		
		JButton changeButton = new JButton(Core.getInstance().labels.getString("settings_change_packing_line"));
		changeButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		changeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Application application = (Application) SwingUtilities.getWindowAncestor(panel);
				application.openPackingLinesView();
			}
			
		});
		GridBagConstraints gbc_changeButton = new GridBagConstraints();
		gbc_changeButton.anchor = GridBagConstraints.WEST;
		gbc_changeButton.insets = new Insets(0, 0, 5, 0);
		gbc_changeButton.gridx = 0;
		gbc_changeButton.gridy = 4;
		settingsPanel.add(changeButton, gbc_changeButton);
		
		
		balanceSelect = new JComboBox();
		balanceSelect.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		// Defaults to the first entry. The loop selects the balance whose name matches the current
		// one, ignoring case, and a later duplicate name overrides an earlier one. Example:
		// balances A, B, C with current B give index 1.
		int selectedIndex = 0;
		for (int i = 0; i < Core.getInstance().balances.size(); i++) {
			balanceSelect.addItem(Core.getInstance().balances.get(i).name);
			if (Core.getInstance().balances.get(i).name.equalsIgnoreCase(Core.getInstance().current_balance.name)) {
				selectedIndex = i;
			}
		}
		// The selection is set before the listener below is attached, so opening the view does not
		// trigger a reconnect.
		balanceSelect.setSelectedIndex(selectedIndex);
		balanceSelect.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		        Core.getInstance().print("index: " + balanceSelect.getSelectedIndex() + "   " + ((JComboBox)e.getSource()).getSelectedItem());
		        // Items were added in list order, so the combo index maps directly to the balance
		        // in Core's list.
		        Core.getInstance().current_balance = Core.getInstance().balances.get(balanceSelect.getSelectedIndex());
				Core.getInstance().reconnectToBalance();
				
		    }
		});
		GridBagConstraints gbc_balanceSelect = new GridBagConstraints();
		gbc_balanceSelect.anchor = GridBagConstraints.WEST;
		gbc_balanceSelect.insets = new Insets(0, 0, 5, 0);
		gbc_balanceSelect.gridx = 0;
		gbc_balanceSelect.gridy = 5;
		settingsPanel.add(balanceSelect, gbc_balanceSelect);
		
		
		// Fills the combo from Core's port list in order, before any listener exists.
		comPortSelect = new JComboBox();
		comPortSelect.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		for (int i = 0; i < Core.getInstance().com_ports.size(); i++) {
			comPortSelect.addItem(Core.getInstance().com_ports.get(i));
		}
		// For a non-editable combo, a current port that is not in the list leaves the first item
		// selected; no listener runs yet.
		comPortSelect.setSelectedItem(Core.getInstance().current_com_port);
		comPortSelect.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		    	Core.getInstance().print("index: " + comPortSelect.getSelectedIndex() + "   " + ((JComboBox)e.getSource()).getSelectedItem());
		        // Stores the chosen port string in Core and reconnects with the currently selected
		        // balance.
		        Core.getInstance().current_com_port = (String)((JComboBox)e.getSource()).getSelectedItem();
				Core.getInstance().reconnectToBalance();
				
		    }
		});
		GridBagConstraints gbc_comPortSelect = new GridBagConstraints();
		gbc_comPortSelect.anchor = GridBagConstraints.WEST;
		gbc_comPortSelect.insets = new Insets(0, 0, 5, 0);
		gbc_comPortSelect.gridx = 0;
		gbc_comPortSelect.gridy = 6;
		settingsPanel.add(comPortSelect, gbc_comPortSelect);
		
		
		// An empty filler label whose weighty of 1 absorbs leftover height, pushing the settings
		// rows to the top of the panel.
		JLabel lastItemLabel = new JLabel("");
		lastItemLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		GridBagConstraints gbc_lastItemLabel = new GridBagConstraints();
		gbc_lastItemLabel.anchor = GridBagConstraints.WEST;
		gbc_lastItemLabel.insets = new Insets(0, 0, 5, 0);
		gbc_lastItemLabel.gridx = 0;
		gbc_lastItemLabel.gridy = 7;
		gbc_lastItemLabel.weighty = 1;
		settingsPanel.add(lastItemLabel, gbc_lastItemLabel);

		JPanel buttonPanel = new JPanel();
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		FlowLayout flowLayout = new FlowLayout(FlowLayout.RIGHT);
		flowLayout.setVgap(5);
		flowLayout.setHgap(5);
		buttonPanel.setLayout(flowLayout);

		JButton cancelButton = new JButton(Core.getInstance().labels.getString("close"));
		cancelButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		// Returns home without touching the endpoint or stored properties.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Application application = (Application) SwingUtilities.getWindowAncestor(panel);
				application.openHomeView();
			}
		});
		buttonPanel.add(cancelButton);

		JButton saveStationButton = new JButton(Core.getInstance().labels.getString("okay"));
		saveStationButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		saveStationButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The endpoint is applied to Core and stored together with the balance and port.
				// Those two values come from Core, which the combo listeners have already updated,
				// so the stored values match the last selections.
				Core.getInstance().httpRoot = endpointField.getText();
				Core.getInstance().setProperty("api_endpoint", endpointField.getText());
				Core.getInstance().setProperty("balance_name", Core.getInstance().current_balance.name);
				Core.getInstance().setProperty("current_com_port", Core.getInstance().current_com_port);
				Application application = (Application) SwingUtilities.getWindowAncestor(panel);
				application.openHomeView();
			}
		});
		buttonPanel.add(saveStationButton);

	}

}
