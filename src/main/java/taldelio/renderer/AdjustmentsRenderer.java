/*
 * Swing list cell renderer that draws each Adjustment as one row, with its label on the left and a
 * localized delete caption on the right. One panel instance is reused for every cell, so each call
 * resets its colors, texts and fonts and then returns itself.
 */
package taldelio.renderer;

import taldelio.Core;
import taldelio.model.Adjustment;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class AdjustmentsRenderer extends JPanel implements ListCellRenderer {

	JLabel itemText ;
	JLabel removeText ;

	public AdjustmentsRenderer() {

		setOpaque(true);
		// A null layout keeps the labels at their absolute bounds. The 1100-pixel width covers the
		// delete label, which ends at x=1090.
		setLayout(null);
		setPreferredSize(new Dimension(1100, 30));

		itemText = new JLabel();
		itemText.setBounds(new Rectangle(10, 0, 900, 30));
		add(itemText);

		removeText = new JLabel();
		removeText.setBounds(new Rectangle(990, 0, 100, 30));
		add(removeText);

	}

	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// set colors
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		// The value must be an Adjustment, or the cast throws ClassCastException.
		itemText.setText(((Adjustment) value).label);
		itemText.setFont(new Font("Lucida Grande", Font.PLAIN, 24));

		// The caption is looked up by key in Core's labels bundle on every render.
		removeText.setText(Core.getInstance().labels.getString("adjustments_delete"));
		removeText.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		
		return this;

	}

}
