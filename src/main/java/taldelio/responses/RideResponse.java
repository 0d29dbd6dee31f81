/*
 * Shape of a single ride reply: an errors text and one ride.
 */
package taldelio.responses;

import taldelio.model.Ride;

public class RideResponse {
	public String errors ;
	public Ride ride ;
}
