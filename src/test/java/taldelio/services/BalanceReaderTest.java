package taldelio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import taldelio.Core;
import taldelio.StandIns;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class BalanceReaderTest {

    @Test
    public void readsTheScalesWeightAndStableFlagAndTellsItsListeners() throws Exception {
        StandIns.start();
        List<String> readings = new CopyOnWriteArrayList<String>();
        BalanceReader.BalanceReaderListener listener = () -> readings.add(Core.getInstance().current_weight + " " + Core.getInstance().current_is_stable);
        Core.getInstance().balanceReader.addBalanceReaderListener(listener);
        StandIns.weigh(2.345f);
        Core.getInstance().balanceReader.removeBalanceReaderListener(listener);

        assertTrue(Core.getInstance().balanceReader.getConnected());
        assertEquals(2.345f, Core.getInstance().current_weight, 0.0001);
        assertTrue(readings.toString(), readings.indexOf("2.345 false") >= 0 && readings.indexOf("2.345 false") < readings.indexOf("2.345 true"));
    }
}
