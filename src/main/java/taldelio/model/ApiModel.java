package taldelio.model;

/**
 * Gemeinsame Basis aller Modelle, die über die Rest API kommen
 */
public class ApiModel {
	/**
	 * Every model is identified by this string id.
	 */
	public String id ;
}
