/*
 * Shape of a box reply from the API: an errors text, a delivery and a box.
 */
package taldelio.responses;

import taldelio.model.Box;
import taldelio.model.Delivery;

public class BoxResponse {
	public String errors ;
	public Delivery delivery ;
	public Box box ;
}
