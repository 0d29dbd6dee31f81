package taldelio.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Ein Eintrag im Update-Log der Alibi-Bibliothek
 */
public class AlibiDownloadLogEntry {
	public String counter ;
	public String timestamp ;
	public String text ;
	public String signature ;

	public AlibiDownloadLogEntry(String counter, String timestamp, String text, String signature){
		this.counter = counter ;
		this.timestamp = timestamp ;
		this.text = text ;
		this.signature = signature ;
	}

	/**
	 * Zeile für die CSV-Datei, signiert per SHA-256 über Zähler, Zeitpunkt und Text
	 */
	public String lineWithSignature(){
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((counter + ";" + timestamp + ";" + text).getBytes(StandardCharsets.UTF_8));
			signature = Base64.getEncoder().encodeToString(hash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return String.join(";", toArray());
	}

	public String[] toArray(){
		return new String[]{counter, timestamp, text, signature};
	}
}
