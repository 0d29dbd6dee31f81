/*
 * Draws each Demand in a list as one fixed-size row of three labels placed by pixel bounds: SKU,
 * name, and formatted quantity plus unit. One panel instance is reused for every row, and
 * getListCellRendererComponent refills its labels and colours and returns itself.
 * ReplacementRenderer builds on this row and its labels.
 */
package taldelio.renderer;

import taldelio.Core;
import taldelio.model.Demand;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class DemandsRenderer extends JPanel implements ListCellRenderer {

    JLabel itemSku ;
    JLabel itemName ;
    JLabel itemQuantity ;
    public DemandsRenderer(){

    	setOpaque(true);
    	setPreferredSize(new Dimension(1100, 32));
    	// With a null layout the labels keep the pixel bounds set below, inside the 1100 by 32
    	// row.
    	setLayout(null);

    	itemSku = new JLabel() ;
    	itemSku.setBounds(new Rectangle(10,2,150, 28));
    	add(itemSku) ;

    	itemName = new JLabel() ;
    	itemName.setBounds(new Rectangle(170,2,600, 28));
    	add(itemName) ;

    	itemQuantity = new JLabel() ;
    	itemQuantity.setBounds(new Rectangle(780,2,170, 28));
    	add(itemQuantity) ;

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

        // The cast assumes the list holds only Demand objects, and any other element throws
        // ClassCastException.
        Demand demand = (Demand) value ;
        this.itemSku.setText(demand.sku) ;
        this.itemName.setText(demand.name) ;
        // The quantity is shown through Core's shared weight formatter, followed by the unit text.
        this.itemQuantity.setText(Core.getInstance().weightFormater.format(demand.full_quantity) + " " + demand.unit) ;

    	itemSku.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    	itemName.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
    	itemQuantity.setFont(new Font("Lucida Grande", Font.PLAIN, 24));

        return this;

    }
}
