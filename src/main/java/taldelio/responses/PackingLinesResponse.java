/*
 * Shape of a packing lines reply: an errors text and an array of lines.
 */
package taldelio.responses;

import taldelio.model.PackingLine;

public class PackingLinesResponse {
	public String errors ;
	public PackingLine[] packing_lines ;
}
