/*
 * Shape of a single packing line reply: an errors text and one line.
 */
package taldelio.responses;

import taldelio.model.PackingLine;

public class PackingLineResponse {
	public String errors ;
	public PackingLine packing_line ;
}
