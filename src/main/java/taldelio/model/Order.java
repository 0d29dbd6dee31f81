/*
 * Order with totals and line items, which picks the next item for the current packing station and
 * lists the items left for later stations. Both methods depend on Core's current packing station.
 * itemsToSkip also depends on the current packing line through LineItem.laterPackingStation.
 */
package taldelio.model;

import taldelio.Core;

import java.util.ArrayList;

public class Order extends ApiModel {
	public float total ;
	public float ordered_total ;
	public LineItem[] line_items ;
	
	public Order (){
	}
	
	/**
	 * Returns the first item in array order that lists the current station, was not last handled
	 * at this station, has a null packed_at, has an ordered_quantity above zero and has is_packing
	 * set. Otherwise it returns null.
	 */
	public LineItem itemToPack(){
		for (LineItem line_item : this.line_items){	
			boolean is_in_packing_station = false ;	
			for (String station_id : line_item.packing_station_ids ){
				if (station_id.equalsIgnoreCase(Core.getInstance().current_packing_station.id))  {
					is_in_packing_station = true ;
				}
			}
			
			boolean was_skipped = false ;
			// An item whose last station is the current one counts as skipped here, so it is not
			// offered again at this station.
			if (line_item.last_packing_station_id != null && line_item.last_packing_station_id.equalsIgnoreCase(Core.getInstance().current_packing_station.id)){
				was_skipped = true ;
			}
			
			if (!was_skipped &&
					line_item.packed_at == null &&
					is_in_packing_station &&
					line_item.ordered_quantity > 0 &&
					line_item.is_packing){
				return line_item ;
			}

		}
		
		return null ;
	}
	
	/**
	 * Collects the ids of items that laterPackingStation assigns to a station after the current
	 * one. The array is empty when there are none.
	 */
	public String[] itemsToSkip(){
		ArrayList<String> item_ids = new ArrayList<String>() ;
		for (LineItem line_item : this.line_items){
			if(line_item.laterPackingStation() != null){
				item_ids.add(line_item.id) ;
			}
		}			
			
		return item_ids.toArray(new String[item_ids.size()]);
		
	}
}
