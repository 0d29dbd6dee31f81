/*
 * STAND-IN for the dr_schmidt_alibi library (legal-for-trade weighing record store), which cannot be had here.
 * Written from the calls of the packing station; built into its own alibi_storage.jar (see README).
 */
package dr_schmidt_alibi.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/** One weighing record: a counter first, then the weighing data, a signature last. */
public class AlibiEntry {
    public final String[] fields;

    public AlibiEntry(String... fields) {
        this.fields = fields;
    }

    /** Signs the record: SHA-256 over every field but the signature, Base64 encoded. */
    public void updateSignature() {
        try {
            String data = String.join(";", Arrays.copyOf(fields, fields.length - 1));
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            fields[fields.length - 1] = Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
