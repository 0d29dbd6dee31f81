/*
 * API model of the user returned by login, holding its spree_api_key.
 */
package taldelio.model;

public class User extends ApiModel {
	public String spree_api_key ;

	public User (){
	}
}
