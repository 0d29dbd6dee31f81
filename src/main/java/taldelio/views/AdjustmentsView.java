/*
 * A panel for editing the adjustments of Core's current_item. Selecting a row removes that
 * adjustment through ApiConnection, and the text field or the add button sends a new one. After
 * each successful call, showAdjustments refreshes the list from the line items of
 * current_delivery, and close returns to the packing view.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.model.Adjustment;
import taldelio.model.LineItem;
import taldelio.renderer.AdjustmentsRenderer;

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
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Anpassungen des aktuellen Artikels: eine gewählte Zeile wird entfernt, ein eingegebener Text hinzugefügt
 */
public class AdjustmentsView extends JPanel implements ListSelectionListener {

	JList adjustmentsList;
	JTextField labelField;

	public AdjustmentsView() {
		final JPanel panel = this;
		final JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, Core.getInstance().appDimension.height - 100));
		add(contentPanel, BorderLayout.CENTER);

		// Core.current_item must be set before this view is built, because the headline reads its
		// name.
		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString("adjustments_headline") + ": " + Core.getInstance().current_item.name);
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		headlineLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(headlineLabel, BorderLayout.NORTH);

		adjustmentsList = new JList(Core.getInstance().current_item.adjustments);
		adjustmentsList.setCellRenderer(new AdjustmentsRenderer());
		// Selecting any row removes that adjustment at once, with no confirmation step.
		adjustmentsList.addListSelectionListener(this);
		contentPanel.add(new JScrollPane(adjustmentsList), BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		labelField = new JTextField(30);
		labelField.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		buttonPanel.add(labelField);

		// One listener serves both Enter in the text field and the add button. Blank or
		// whitespace-only text is not sent, and the field is cleared only when the server call
		// succeeds, so after a failure the typed text stays.
		ActionListener addListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!labelField.getText().trim().isEmpty() && ApiConnection.addAdjustment(Core.getInstance().current_item, labelField.getText().trim())) {
					labelField.setText("");
					showAdjustments();
				}
			}
		};
		labelField.addActionListener(addListener);

		JButton addButton = new JButton(Core.getInstance().labels.getString("adjustments_add"));
		addButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		addButton.addActionListener(addListener);
		buttonPanel.add(addButton);

		JButton closeButton = new JButton(Core.getInstance().labels.getString("close"));
		closeButton.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The panel's window must be the Application frame, or this cast fails.
				Application application = (Application) SwingUtilities.getWindowAncestor(panel);
				application.openPackingView(true);
			}
		});
		buttonPanel.add(closeButton);
	}

	// Die Lieferung kommt nach jeder Änderung neu vom Server: den aktuellen Artikel darin wiederfinden
	void showAdjustments() {
		// If no line item matches the id, current_item stays the old object and its adjustments
		// are shown unchanged.
		for (LineItem line_item : Core.getInstance().current_delivery.order.line_items) {
			if (line_item.id.equalsIgnoreCase(Core.getInstance().current_item.id)) {
				Core.getInstance().current_item = line_item;
			}
		}
		// setListData replaces the model, which clears the selection; the selection event this
		// fires sees index -1 and removes nothing.
		adjustmentsList.setListData(Core.getInstance().current_item.adjustments);
	}

	public void valueChanged(ListSelectionEvent e) {
		// It waits for the final event of a selection gesture and ignores cleared selections, so
		// each click removes at most one adjustment.
		if (!e.getValueIsAdjusting() && adjustmentsList.getSelectedIndex() != -1) {
			Adjustment adjustment = (Adjustment) adjustmentsList.getSelectedValue();
			if (ApiConnection.removeAdjustment(Core.getInstance().current_item, adjustment)) {
				showAdjustments();
			}
		}
	}
}
