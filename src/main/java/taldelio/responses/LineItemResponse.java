/*
 * Shape of a line item reply: an errors text and the delivery.
 */
package taldelio.responses;

import taldelio.model.Delivery;

public class LineItemResponse {
	public String errors ;
	public Delivery delivery ;
}
