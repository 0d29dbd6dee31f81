/*
 * Packing line data: its stations in line order, which LineItem uses to tell later stations, plus
 * rides and replaceable product categories.
 */
package taldelio.model;

public class PackingLine extends ApiModel {
	public String name ;
	public Boolean is_backwards ;
	public PackingStation[] packing_stations ;
	public Ride[] rides ;
	public String replacement_mode ;
	public String[] replaceable_products ;

	public PackingLine (){
	}
}
