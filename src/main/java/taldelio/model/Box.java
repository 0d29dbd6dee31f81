/*
 * Data holder for a box, identified by an EAN code and a name.
 */
package taldelio.model;

public class Box extends ApiModel{
	public String ean ;
	public String name;
	
	public Box(){}
}
