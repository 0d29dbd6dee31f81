/*
 * Plain settings record for a balance: a name, a start and end byte, two check strings, a buffer
 * length and an activator, all set once through the constructor.
 */
package taldelio.model;

public class Balance {
	public String name;
	public int start_byte;
	public int end_byte;
	public String stable_check;
	public String start_check;
	public int buffer_length;
	public String activator ;
	
	public Balance (String name, int start_byte, int end_byte, String stable_check,String start_check, int buffer_length, String activator){
		this.name=name;
		this.start_byte=start_byte;
		this.end_byte=end_byte;
		this.stable_check=stable_check;
		this.start_check=start_check;
		this.buffer_length=buffer_length;
		this.activator=activator;
	}
}
