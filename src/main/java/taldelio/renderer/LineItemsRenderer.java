/*
 * Swing list cell renderer that draws a LineItem as a status-colored row: one status icon, the
 * name, the ordered quantity and the packed quantity. The background comes first from packing
 * state. For packed items in g or kg it comes from how far the packed full quantity is from the
 * ordered one. The item Core marks as current then overrides that color. One panel is reused for
 * every row, so each call resets background, label foregrounds, icon visibility and texts.
 */
package taldelio.renderer;

import taldelio.Core;
import taldelio.model.LineItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class LineItemsRenderer extends JPanel implements ListCellRenderer {
  
    /**
     * Icon images and labels for the three row states: sortiment, pack later and packed.
     */
    ImageIcon itemSortimentImage ;
    ImageIcon itemPackLaterImage ;
    JLabel itemIsPackLater ;
    JLabel itemIsSortiment ;
    JLabel itemIsPacked ;
    ImageIcon itemPackedImage ;
    /**
     * Text columns for the name, the packed quantity and the ordered quantity.
     */
    JLabel  itemName ;
    JLabel  itemQuantity ;
    JLabel  itemOrderedQuantity ;
    
    /**
     * Status backgrounds draw white text on green, orange or red.
     */
    Color whiteColor = new Color(255,255,255) ;
    Color greenColor = new Color(0,150,0) ;
    Color orangeColor = new Color(150,150,0) ;
    Color redColor = new Color(150,0,0) ;
    
    public LineItemsRenderer(){
    	setOpaque(true);
    	setLayout(null);
    	// The three icon labels share the same 20x20 spot at x=0, so setVisible decides which one
    	// shows.
    	setPreferredSize(new Dimension(320, 24));
    	
		itemSortimentImage = new ImageIcon(getClass().getResource("/res/sortiment.png"));
    	itemIsSortiment = new JLabel(itemSortimentImage) ;
    	itemIsSortiment.setBounds(new Rectangle(0,2,20,20));
    	add(itemIsSortiment) ;
    	
		itemPackLaterImage = new ImageIcon(getClass().getResource("/res/pack_later.png"));
    	itemIsPackLater = new JLabel(itemPackLaterImage) ;
    	itemIsPackLater.setBounds(new Rectangle(0,2,20,20));
    	add(itemIsPackLater) ;

		itemPackedImage = new ImageIcon(getClass().getResource("/res/packed.png"));
    	itemIsPacked = new JLabel(itemPackedImage) ;
    	itemIsPacked.setBounds(new Rectangle(0,2,20,20));
    	add(itemIsPacked) ;

    	itemName = new JLabel() ;
    	itemName.setBounds(new Rectangle(22,2,210,20));
    	add(itemName) ;
    	
    	itemOrderedQuantity = new JLabel() ;
    	itemOrderedQuantity.setBounds(new Rectangle(230,2,120,20));
    	add(itemOrderedQuantity) ;

    	itemQuantity = new JLabel() ;
    	itemQuantity.setBounds(new Rectangle(350,2,120,20));
    	add(itemQuantity) ;
    	
    }
    
    public Component getListCellRendererComponent(
        JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        //set colors 
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        
        LineItem this_item = (LineItem)value ;

        // Packed items, those with a non-null packed_at, get a status color from the branches
        // below.
        if(this_item.packed_at != null){
            setBackground(new Color(230, 230, 230));
        	        	
            if (this_item.unit.equalsIgnoreCase("g") || this_item.unit.equalsIgnoreCase("kg")){
            	// delta is the absolute difference, so over-packing and under-packing are judged
            	// alike.
            	float delta = Math.abs(this_item.ordered_full_quantity - this_item.full_quantity);

            	// For balanced items that are not per piece, the offsets are divided by 1000
            	// before they are compared with delta. Example: warn 20 and limit 50 give bounds
            	// 0.02 and 0.05. A delta of 0.03 is orange, 0.06 is red and 0.01 is green.
            	if (this_item.is_balancing && !this_item.is_per_piece){
            		if (  delta >= this_item.packing_warn_offset_quantity / 1000 && 
            				delta <  this_item.packing_limit_offset_quantity / 1000){
            			setBackground(orangeColor);
            			itemName.setForeground(whiteColor) ;
            			itemQuantity.setForeground(whiteColor);
            			itemOrderedQuantity.setForeground(whiteColor);
            		} else if (delta >= this_item.packing_limit_offset_quantity / 1000){
            			setBackground(redColor);
            			itemName.setForeground(whiteColor);
            			itemQuantity.setForeground(whiteColor);
            			itemOrderedQuantity.setForeground(whiteColor);
            		} else {
            			setBackground(greenColor);
            			itemName.setForeground(whiteColor);
            			itemQuantity.setForeground(whiteColor);
            			itemOrderedQuantity.setForeground(whiteColor);
            		}
            	} else if (this_item.is_balancing && this_item.is_per_piece) {
            		// Per-piece offsets are scaled by ordered_quantity before the same division.
            		// Example: warn 10, limit 25 and ordered 4 give bounds 0.04 and 0.1, so a
            		// delta of 0.05 is orange.
            		if (  delta >= this_item.per_piece_warn_offset_quantity * this_item.ordered_quantity / 1000 && 
            				delta <  this_item.per_piece_limit_offset_quantity * this_item.ordered_quantity / 1000){
            			setBackground(orangeColor);
            			itemName.setForeground(whiteColor);
            			itemQuantity.setForeground(whiteColor);
            			itemOrderedQuantity.setForeground(whiteColor);
            		} else if (delta >= this_item.per_piece_limit_offset_quantity * this_item.ordered_quantity / 1000){
            			setBackground(redColor);
            			itemName.setForeground(whiteColor);
            			itemQuantity.setForeground(whiteColor);
            			itemOrderedQuantity.setForeground(whiteColor);
            		} else {
            			setBackground(greenColor);
            			itemName.setForeground(whiteColor);
            			itemQuantity.setForeground(whiteColor);
            			itemOrderedQuantity.setForeground(whiteColor);
            		}                		
            	} else {
            		// Unbalanced items in g or kg only tell nothing packed (red) from anything
            		// packed (green).
            		if (this_item.full_quantity == 0){
            			setBackground(redColor);
            			itemName.setForeground(whiteColor) ;
            			itemQuantity.setForeground(whiteColor);
            			itemOrderedQuantity.setForeground(whiteColor);
            		} else {
	        			setBackground(greenColor);
	        			itemName.setForeground(whiteColor);
	        			itemQuantity.setForeground(whiteColor);
	        			itemOrderedQuantity.setForeground(whiteColor);
	        		}
            	}	
            } else {
            	// Other units use the same zero check: red when full_quantity is 0, otherwise
            	// green.
            	if (this_item.full_quantity == 0){
	           		setBackground(redColor);
	           		itemName.setForeground(whiteColor);
	        	   	itemQuantity.setForeground(whiteColor);
	        	   	itemOrderedQuantity.setForeground(whiteColor);
	            } else {
	            	setBackground(greenColor);
	            	itemName.setForeground(whiteColor);
	            	itemQuantity.setForeground(whiteColor);       	
	            	itemOrderedQuantity.setForeground(whiteColor);	
	            }
            }
    	} else if (this_item.laterPackingStation() != null){
    		// Unpacked items that laterPackingStation sends to a later station get light green.
    		setBackground(new Color(200,250,200)) ;
    		// Foregrounds are reset to the panel's, which undoes the white set by a packed row
    		// drawn earlier with this reused panel.
    		itemName.setForeground(this.getForeground()) ;
    		itemQuantity.setForeground(this.getForeground());
    		itemOrderedQuantity.setForeground(this.getForeground());	
    	} else {
    		// All remaining unpacked items take the list background.
    		setBackground(list.getBackground()) ;
    		itemName.setForeground(this.getForeground()) ;
    		itemQuantity.setForeground(this.getForeground());
    		itemOrderedQuantity.setForeground(this.getForeground());
    	}
        
        // The item Core holds as current, matched by id ignoring case, gets light blue over any
        // status color. This happens only while a delivery is current.
        if (Core.getInstance().current_delivery != null){
        	LineItem current_item = Core.getInstance().current_item;
	        if (current_item != null && current_item.id.equalsIgnoreCase(this_item.id)){
	        	setBackground(new Color(200,200,250));
	        }
        }
        
        // Items with is_packing false show the pack-later icon. Packed items show the packed icon,
        // unpacked items with a parent show the sortiment icon, and the rest show none. At most
        // one icon is visible.
        if (this_item.is_packing){
        	if (this_item.packed_at != null){
        		this.itemIsPacked.setVisible(true); 
            	this.itemIsSortiment.setVisible(false);  
            	this.itemIsPackLater.setVisible(false);   
        	} else if (this_item.parent != null){
        		this.itemIsPacked.setVisible(false); 
            	this.itemIsSortiment.setVisible(true);  
            	this.itemIsPackLater.setVisible(false);   
        	} else {
        		this.itemIsPacked.setVisible(false); 
            	this.itemIsSortiment.setVisible(false);  
            	this.itemIsPackLater.setVisible(false);   
        	}
        } else {
        	this.itemIsPacked.setVisible(false);    
        	this.itemIsPackLater.setVisible(true);
        	this.itemIsSortiment.setVisible(false);  
        }        
        
    	itemName.setText(this_item.name);
    	itemName.setFont(new Font("Lucida Grande", Font.PLAIN, 20));

    	// Per-piece balanced items and unbalanced items show their own unit. Other balanced items
    	// are labeled kg. Every value is formatted through Core's weightFormater.
    	if(this_item.is_balancing){
    		if(this_item.is_per_piece){
            	itemQuantity.setText(Core.getInstance().weightFormater.format(this_item.full_quantity) + " " + this_item.unit);
            	itemOrderedQuantity.setText(Core.getInstance().weightFormater.format(this_item.ordered_full_quantity) + " " + this_item.unit);
    		} else {
    	       	itemQuantity.setText(Core.getInstance().weightFormater.format(this_item.full_quantity) + " kg");
            	itemOrderedQuantity.setText(Core.getInstance().weightFormater.format(this_item.ordered_full_quantity) + " kg");
    		}
    	} else {
        	itemQuantity.setText(Core.getInstance().weightFormater.format(this_item.full_quantity) + " " + this_item.unit);
        	itemOrderedQuantity.setText(Core.getInstance().weightFormater.format(this_item.ordered_full_quantity) + " " + this_item.unit);
    	}
    	
    	itemQuantity.setFont(new Font("Lucida Grande", Font.PLAIN, 20));
    	itemOrderedQuantity.setFont(new Font("Lucida Grande", Font.PLAIN, 20));
        
        // The same panel is returned for every row, which is why all state above is rewritten on
        // each call.
        return this;
 
    }
}
