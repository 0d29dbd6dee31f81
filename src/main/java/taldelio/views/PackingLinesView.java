/*
 * Builds one button per packing line fetched from the API. A click stores that line in Core and as
 * properties, then opens the packing station selection.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.model.PackingLine;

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
 * Auswahl der Packlinie, die Linien kommen über die Rest API
 */
public class PackingLinesView extends JPanel {

	public PackingLinesView() {
		final JPanel panel = this;
		final JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, Core.getInstance().appDimension.height - 100));
		add(contentPanel, BorderLayout.CENTER);

		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString("packing_lines_headline"));
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		headlineLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(headlineLabel, BorderLayout.NORTH);

		// Zero rows and one column let the grid grow by one row per button, and the NORTH slot
		// keeps the buttons at their preferred height instead of stretching them.
		JPanel buttonPanel = new JPanel(new GridLayout(0, 1, 10, 10));
		buttonPanel.setBorder(new EmptyBorder(10, 200, 10, 200));
		JPanel buttonContainer = new JPanel(new BorderLayout());
		buttonContainer.add(buttonPanel, BorderLayout.NORTH);
		contentPanel.add(buttonContainer, BorderLayout.CENTER);

		// getPackingStations is called each time the view is built; when it returns false no
		// buttons are added and only the headline shows.
		if (ApiConnection.getPackingStations()) {
			// Core.packing_lines is read only after the call above has returned true.
			for (final PackingLine packing_line : Core.getInstance().packing_lines) {
				JButton lineButton = new JButton(packing_line.name);
				lineButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
				lineButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The chosen line is kept in Core, which PackingStationsView reads, and
						// its id and name are saved as properties.
						Core.getInstance().current_packing_line = packing_line;
						Core.getInstance().setProperty("current_packing_line_id", packing_line.id);
						Core.getInstance().setProperty("current_packing_line_name", packing_line.name);
						Application application = (Application) SwingUtilities.getWindowAncestor(panel);
						application.openPackingStationsView();
					}
				});
				buttonPanel.add(lineButton);
			}
		}
	}
}
