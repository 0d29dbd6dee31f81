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

/**
 * Zeigt jedes Ersatzprodukt mit der Menge, die der Preis des bestellten Artikels kauft
 */
public class ReplacementRenderer extends JPanel implements ListCellRenderer {

    float total ;
    JLabel itemSku ;
    JLabel itemName ;
    JLabel itemQuantity ;
    JLabel itemPrice ;
    public ReplacementRenderer(float total){
    	this.total = total ;

    	setOpaque(true);
    	setPreferredSize(new Dimension(1100, 32));
    	setLayout(null);

    	itemSku = new JLabel() ;
    	itemSku.setBounds(new Rectangle(10,2,150, 28));
    	add(itemSku) ;

    	itemName = new JLabel() ;
    	itemName.setBounds(new Rectangle(170,2,550, 28));
    	add(itemName) ;

    	itemQuantity = new JLabel() ;
    	itemQuantity.setBounds(new Rectangle(730,2,200, 28));
    	add(itemQuantity) ;

    	itemPrice = new JLabel() ;
    	itemPrice.setBounds(new Rectangle(940,2,150, 28));
    	add(itemPrice) ;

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

        Demand demand = (Demand) value ;
        this.itemSku.setText(demand.sku) ;
        this.itemName.setText(demand.name) ;
        this.itemQuantity.setText(Core.getInstance().weightFormater.format(total / demand.offer_price) + " " + demand.unit) ;
        this.itemPrice.setText(Core.getInstance().moneyFormater.format(demand.offer_price) + " €") ;

    	itemSku.setFont(new Font("Lucida Grande", Font.PLAIN, 28));
    	itemName.setFont(new Font("Lucida Grande", Font.PLAIN, 28));
    	itemQuantity.setFont(new Font("Lucida Grande", Font.PLAIN, 28));
    	itemPrice.setFont(new Font("Lucida Grande", Font.PLAIN, 28));

        return this;

    }
}
