/*
 * Data holder for one adjustment, carrying a label shown in lists.
 */
package taldelio.model;

public class Adjustment extends ApiModel{
	public String label ;
	
	public Adjustment(){}
	
	
}
