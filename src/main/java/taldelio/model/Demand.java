/*
 * Data of one demanded article as the API delivers it, shown by the demand renderers.
 */
package taldelio.model;

public class Demand extends ApiModel {
	public String name ;
	public String sku ;
	public String unit ;
	public float full_quantity ;
	public float offer_price ;
	public float offer_value ;
	public Boolean is_balancing ;

	public Demand (){
	}
}
