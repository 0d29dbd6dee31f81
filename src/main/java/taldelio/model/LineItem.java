/*
 * Line item of an order, holding ordered and packed quantities, weighing tolerance offsets, the
 * packing stations it belongs to and an optional parent item. Its methods read the Core
 * singleton's current packing station and current packing line, so both must be set before they
 * are called. Order and the list renderer call laterPackingStation to decide whether an item is
 * left for a later station.
 */
package taldelio.model;

import taldelio.Core;

import java.util.Arrays;

public class LineItem extends ApiModel {
	public String name ;
	public float quantity ;
	public float full_quantity ;
	public float ordered_quantity ;
	public float ordered_full_quantity ;
	
	public String unit ;
	public Boolean unit_can_calculation ;
	public Boolean is_per_piece = false ;
	public String packed_at = "" ;
	public String last_packing_station_id = "" ;
	public String[] packing_station_ids ;
	
	public float packing_warn_offset_quantity ;
	public float packing_limit_offset_quantity ;
	
	public float per_piece_warn_offset_quantity ;
	public float per_piece_limit_offset_quantity ;	
	
	public Boolean has_enter_price_option ;
	public Boolean has_enter_quantity_option ;
	
	public String sku ;
	public float total ;
	public float current_total ;
	public float ordered_price ;
	public float offer_calculation_quantity_in_kilo ;
	public float offer_price = 0 ;
	public int packing_position ;
	public String variant_id ;
	public String category ;
	public int discount ;
	
	
	
	public LineItem parent ;
	public LineItem packed_for ;
	public Boolean is_balancing ;
	public Boolean is_packing ;
	public Notice[] notices ;
	public Notice[] preferences ;
	public Adjustment[] adjustments ;
	
	public Demand replaced_component ;
	
	public LineItem (){}
	
	/**
	 * Walks packing_station_ids in order. Only ids that come after the current station's own entry
	 * are candidates, and each is looked up among the line's stations positioned after the current
	 * one. Example: ids [A,B,C], current B, line [A,B,C] returns C. It returns null when the
	 * current station is not listed, is listed last, or no later id lies further down the line.
	 */
	public PackingStation laterPackingStation(){
		if (packing_station_ids.length > 0){
			boolean is_behind_current_station_at_item = false ;
			for (int i = 0 ; i < packing_station_ids.length ; i++ ){
				if (!packing_station_ids[i].equalsIgnoreCase(Core.getInstance().current_packing_station.id)){
					if (is_behind_current_station_at_item){
						boolean is_behind_current_station = false ;
						for (PackingStation packing_station : Core.getInstance().current_packing_line.packing_stations ){
							if (is_behind_current_station && packing_station_ids[i].equalsIgnoreCase(packing_station.id)){
								return packing_station ;
							} 
							// The flag is set after the match test, so only stations strictly
							// after the current one on the line can be returned.
							if (packing_station.id.equalsIgnoreCase(Core.getInstance().current_packing_station.id)){
								is_behind_current_station = true ;
							}
						}
					}
				} 
				// Set after the check above, so the current station's own entry never starts a
				// search, and only entries following it do.
				if (packing_station_ids[i].equalsIgnoreCase(Core.getInstance().current_packing_station.id)){
					is_behind_current_station_at_item = true ;
				}
			}
		}
		
		return null ;
	}
	
	/**
	 * Items without a parent count as category "single". Otherwise the parent's category must
	 * appear in the current line's replaceable_products, compared case-sensitively through
	 * List.contains.
	 */
	public boolean is_replaceable(){
		String item_category = "single" ;
		if(parent != null){
			item_category = parent.category ;
		}
		
		return  Arrays.asList(Core.getInstance().current_packing_line.replaceable_products).contains(item_category);
	}
	
	/**
	 * True only when a parent exists and its category equals "school", ignoring case.
	 */
	public boolean is_school(){
		if(parent != null && parent.category.equalsIgnoreCase("school")){
			return true ;
		} else {
			return false ;
		}
	}
}
