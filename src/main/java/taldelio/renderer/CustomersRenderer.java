/*
 * Swing list cell renderer that shows each Delivery as one row: a marker column, the customer's id
 * and the customer's full name. A single panel is reused for all rows, so each call rewrites the
 * colors and all three texts and fonts before returning itself.
 */
package taldelio.renderer;

import taldelio.model.Delivery;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class CustomersRenderer extends JPanel implements ListCellRenderer {
  
    JLabel itemId ;
    JLabel itemName ;
    JLabel customerToPack ;
    public CustomersRenderer(){
    	
    	setOpaque(true);
    	setPreferredSize(new Dimension(700, 28));
    	// Absolute positions place the marker at x=10, the id at x=35 and the name at x=260. The
    	// 700-pixel width leaves room for the name label, which ends at x=660.
    	setLayout(null);
    	
    	customerToPack = new JLabel() ;
    	customerToPack.setBounds(new Rectangle(10,2,20, 20));
    	add(customerToPack) ;
    	
    	itemId = new JLabel() ;
    	itemId.setBounds(new Rectangle(35,2,100, 20));
    	add(itemId) ;
    	
    	itemName = new JLabel() ;
    	itemName.setBounds(new Rectangle(260,2,400, 20));
    	add(itemName) ;
    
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

        // An X marks deliveries whose order has at least one line item. The text is cleared
        // otherwise, because the reused label still holds the previous row's text.
        if(((Delivery) value).order.line_items.length > 0){
        	this.customerToPack.setText("X") ;
    	} else {
    		this.customerToPack.setText("") ;
    	}
        
        // The value must be a Delivery with a non-null customer. The name comes from
        // Customer.fullName, so a missing first name shows only the last name.
        this.itemId.setText(((Delivery) value).customer.customer_id) ;
        this.itemName.setText(((Delivery) value).customer.fullName()) ;

    
    	// Fonts are reapplied on every render, giving 24-point text in all three columns.
    	customerToPack.setFont(new Font("Lucida Grande", Font.PLAIN, 24));	
    	itemId.setFont(new Font("Lucida Grande", Font.PLAIN, 24));     
    	itemName.setFont(new Font("Lucida Grande", Font.PLAIN, 24));     
        
        return this;
 
    }
}
