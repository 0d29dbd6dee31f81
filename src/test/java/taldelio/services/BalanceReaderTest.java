package taldelio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import taldelio.Core;
import taldelio.StandIns;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class BalanceReaderTest {

    /** A serial input that counts 4 bytes more as available than a read then gives, as while bytes are still arriving. */
    static class Arriving extends InputStream {
        /**
         * available() reports 4 bytes more than exist, but reads are capped at the bytes actually
         * present, so a reader that trusts available() as a count gets fewer bytes than it asked
         * for.
         */
        ByteArrayInputStream bytes;

        public int available() {
            return bytes.available() + 4;
        }

        public int read() {
            return bytes.read();
        }

        public int read(byte[] b, int off, int len) {
            return bytes.read(b, off, Math.min(len, bytes.available()));
        }
    }

    @Test
    public void readsTheScalesWeightAndStableFlagAndTellsItsListeners() throws Exception {
        StandIns.start();
        List<String> readings = new CopyOnWriteArrayList<String>();
        // Each notification records the weight and the stable flag from Core, for example "2.345
        // false".
        BalanceReader.BalanceReaderListener listener = () -> readings.add(Core.getInstance().current_weight + " " + Core.getInstance().current_is_stable);
        Core.getInstance().balanceReader.addBalanceReaderListener(listener);
        StandIns.weigh(2.345f);
        Core.getInstance().balanceReader.removeBalanceReaderListener(listener);

        assertTrue(Core.getInstance().balanceReader.getConnected());
        assertEquals(2.345f, Core.getInstance().current_weight, 0.0001);
        // An unstable reading of the weight must come before the stable one; on failure the
        // message lists all readings.
        assertTrue(readings.toString(), readings.indexOf("2.345 false") >= 0 && readings.indexOf("2.345 false") < readings.indexOf("2.345 true"));
    }

    @Test
    public void aGarbledLineIsNoReadingAndOnlyTheBytesThatArrivedCount() throws Exception {
        StandIns.start();
        // The application's reader is disconnected so that only the parts fed below are read; the
        // finally block reconnects it.
        Core.getInstance().balanceReader.disconnect();
        try {
            BalanceReader reader = new BalanceReader();
            Arriving input = new Arriving();
            Field field = BalanceReader.class.getDeclaredField("input");
            field.setAccessible(true);
            field.set(reader, input);
            List<Float> readings = new CopyOnWriteArrayList<Float>();
            reader.addBalanceReaderListener(() -> readings.add(Core.getInstance().current_weight));
            // The parts are fed one per event: a garbled line ended by CRLF, then one reading
            // split across two events. Only 1.006 is reported, so the garbled line gives nothing
            // and the split line is joined.
            for (String part : new String[] { "Fehler der Waage Nr. 7", "\r\n", "ST,GS,  ", "1.006 kg  \r\n" }) {
                input.bytes = new ByteArrayInputStream(part.getBytes());
                reader.serialEvent(null);
            }
            assertEquals("[1.006]", readings.toString());
        } finally {
            Core.getInstance().reconnectToBalance();
        }
    }
}
