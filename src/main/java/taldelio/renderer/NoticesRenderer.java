/*
 * Renders each Notice as a single row whose one label, placed by pixel bounds, shows the notice
 * text. The same panel is refilled and returned for every row.
 */
package taldelio.renderer;

import taldelio.model.Notice;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class NoticesRenderer extends JPanel implements ListCellRenderer {

    JLabel noticeText ;

    public NoticesRenderer(){

    	setOpaque(true);
    	setPreferredSize(new Dimension(1250, 28));
    	// Without a layout manager the label keeps its bounds of x 10 and width 1230, which fits
    	// the 1250-pixel row.
    	setLayout(null);

    	noticeText = new JLabel() ;
    	noticeText.setBounds(new Rectangle(10,2,1230, 24));
    	add(noticeText) ;

    }

    public Component getListCellRendererComponent(
        JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        //set colors
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        // Any list element that is not a Notice makes this cast fail.
        this.noticeText.setText(((Notice) value).text) ;
    	noticeText.setFont(new Font("Lucida Grande", Font.PLAIN, 20));

        return this;

    }
}
