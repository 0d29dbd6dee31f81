/*
 * Reuses the DemandsRenderer row and its labels and adds a price label at x 960. The total passed
 * in at construction is kept and used for every row.
 */
package taldelio.renderer;

import taldelio.Core;
import taldelio.model.Demand;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Zeigt jedes Ersatzprodukt mit der Menge, die der Preis des bestellten Artikels kauft, und seinem Preis
 */
public class ReplacementRenderer extends DemandsRenderer {

    float total ;
    JLabel itemPrice ;
    public ReplacementRenderer(float total){
    	this.total = total ;

    	itemPrice = new JLabel() ;
    	itemPrice.setBounds(new Rectangle(960,2,130, 28));
    	add(itemPrice) ;

    }

    public Component getListCellRendererComponent(
        JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The superclass call sets colours, SKU and name first, and the quantity text it writes is
        // then replaced below.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        Demand demand = (Demand) value ;
        // The quantity is total divided by offer price, e.g. a total of 6.00 and a price of 2.50
        // give 2.4 units; a zero price makes the float division yield infinity.
        this.itemQuantity.setText(Core.getInstance().weightFormater.format(total / demand.offer_price) + " " + demand.unit) ;
        this.itemPrice.setText(Core.getInstance().moneyFormater.format(demand.offer_price) + " €") ;
    	itemPrice.setFont(new Font("Lucida Grande", Font.PLAIN, 24));

        return this;

    }
}
