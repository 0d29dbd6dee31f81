/*
 * Shape of a login reply: an errors text and the logged-in user.
 */
package taldelio.responses;

import taldelio.model.User;

public class LoginResponse {
	public String errors ;
	public User user ;
}
