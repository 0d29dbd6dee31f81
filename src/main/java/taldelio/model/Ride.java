/*
 * Ride with its deliveries, which chooses the delivery to pack at the current station, steps to
 * the next delivery and computes counter values for display. Decisions read Core's current packing
 * station and delegate item checks to Order.itemToPack.
 */
package taldelio.model;

import taldelio.Core;

public class Ride extends ApiModel {
	public String name ;
	public String state ;
	public String delivery_date ;
	public PackingLine[] packing_lines ;
	public Delivery[] deliveries ;
	public Demand[] demands ;
	
	public Ride (){
	}
	
	/**
	 * A control station always gets the first delivery, so deliveries must not be empty there.
	 * Otherwise it returns the first delivery with an item to pack here. On the first station a
	 * delivery that has no boxes yet is also taken. It returns null if nothing matches.
	 */
	public Delivery getDeliveryToPack(){
		if (Core.getInstance().current_packing_station.is_control) {
			return this.deliveries[0] ;
		} else {
			for (Delivery delivery: this.deliveries){
				if(delivery.order.itemToPack() != null){
					return delivery ;
				}
				if (Core.getInstance().current_packing_station.is_first){
					if(delivery.boxes.length == 0){
						return delivery;
					}
				}
			}
			
			return null ;
		}

	}
	
	/**
	 * Returns the delivery after the one with the given id, matched ignoring case. It returns null
	 * when that delivery is last or the id is not found.
	 */
	public Delivery nextDelivery(String current_delivery_id){
		for (int i = 0 ; i < deliveries.length ; i++){	
			if (deliveries[i].id.equalsIgnoreCase(current_delivery_id)){
				if (i+1 < deliveries.length){
					return deliveries[i+1] ;
				} else {
					return null ;
				}
			}
		}
		
		return null ;
	}
	
	/**
	 * Returns {1-based position, delivery count, position among deliveries with items, count of
	 * those}. Example: D1 with 2 items, D2 with none and D3 with 1 item, current D3, gives
	 * {3,3,2,2}. Current D2 gives {2,3,1,2}. An unknown id leaves both positions at 0.
	 */
	public int[] getPositions(String current_delivery_id){
		int position = 0 ;
		int index = 0 ;
		int position_to_pack = 0 ;
		
		int number_of_deliveries = this.deliveries.length ;
		int number_of_deliveries_to_pack = 0 ;
		
		for (Delivery delivery: this.deliveries){
			
			if (delivery.order.line_items.length > 0){
				number_of_deliveries_to_pack++ ;
			}
			
			if(delivery.id.equalsIgnoreCase(current_delivery_id)){
				position = index + 1;
				// The running count is read after the current delivery is counted, so a current
				// delivery without items gets the count of earlier ones.
				position_to_pack = number_of_deliveries_to_pack ;
			}
			index = index + 1 ;
		}
		
		return new int[]{position,number_of_deliveries,position_to_pack, number_of_deliveries_to_pack} ;
	}
}
