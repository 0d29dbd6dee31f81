/*
 * API model holding one notice text, drawn row by row by NoticesRenderer.
 */
package taldelio.model;

public class Notice extends ApiModel {
	public String text ;

	public Notice (){
	}
}
