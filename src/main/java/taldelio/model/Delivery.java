package taldelio.model;

import taldelio.Core;

/**
 * A delivery with its order, its customer and its boxes in packing order.
 */
public class Delivery extends ApiModel {
	public Order order ;
	public Customer customer ;
	public Box[] boxes ;
	public boolean has_returning_box ;

	public Delivery (){
	}

	/**
	 * Anzahl der Kisten, die nach der Kiste mit dieser ID noch kommen
	 */
	public int boxes_behind(String box_id){
		for (int i = 0 ; i < boxes.length ; i++){
			if (boxes[i].id.equalsIgnoreCase(box_id)){
				// Example: four boxes and the id at index 1 give 2.
				return boxes.length - 1 - i ;
			}
		}

		// An unknown id also gives 0, the same as the last box.
		return 0 ;
	}

	/**
	 * Ob im aktuellen Ride keine Lieferung mehr nach dieser kommt
	 */
	public boolean is_last(){
		// Needs a current ride on Core, otherwise the call fails.
		return Core.getInstance().current_ride.nextDelivery(this.id) == null ;
	}
}
