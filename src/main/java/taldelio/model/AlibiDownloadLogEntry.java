/*
 * Holds one line of the alibi update log and turns it into its semicolon-separated CSV form.
 * lineWithSignature computes the signature, stores it in the signature field and then joins all
 * four fields through toArray.
 */
package taldelio.model;

import taldelio.Core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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
	 * Zeile für die CSV-Datei, signiert per HMAC-SHA256 mit dem Passwort des Log-Archivs über Zähler, Zeitpunkt und Text
	 */
	public String lineWithSignature(){
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(Core.getInstance().zip_password.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// The signed message joins the three fields with ";" in the same order as the CSV
			// columns, e.g. "3;ts;text", so reordering them here changes every signature.
			byte[] hash = mac.doFinal((counter + ";" + timestamp + ";" + text).getBytes(StandardCharsets.UTF_8));
			signature = Base64.getEncoder().encodeToString(hash);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		// If the Mac throws, signature keeps whatever value it had and the line is still returned.
		return String.join(";", toArray());
	}

	/**
	 * The fixed order counter, timestamp, text, signature is the column order of the joined line.
	 */
	public String[] toArray(){
		return new String[]{counter, timestamp, text, signature};
	}
}
