/*
 * API model of a packing station, whose name and is_first flag are saved when it is chosen.
 */
package taldelio.model;

public class PackingStation extends ApiModel {
	public String name ;
	public boolean is_first ;
	public boolean is_control ;

	public PackingStation (){
	}
}
