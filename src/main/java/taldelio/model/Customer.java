/*
 * Customer data with notices and a category, plus two formatters that build the name text shown in
 * lists.
 */
package taldelio.model;

public class Customer extends ApiModel {
	public String first_name ;
	public String last_name ;
	public Notice[] notices ;
	public String customer_id ;
	public String category = "" ;
	
	public Customer (){
	}
	
	public String fullName(){
		// With a null first_name only last_name is returned, so no "null " prefix is printed.
		return  first_name != null ? first_name + " " + last_name : last_name ;
	}
	
	public String displayName(){
		return category + ":" + " (" + customer_id + ") " + fullName() ;
	}
}
