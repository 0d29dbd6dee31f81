/*
 * A listener built as a dynamic proxy records each callback's name and first argument. Keys go in
 * through Screen, as the main window receives them.
 */
package taldelio.services;

import static org.junit.Assert.assertEquals;

import taldelio.Screen;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.Test;

public class BarcodeReaderTest {

    @Test
    public void handsOnTypedBarcodesAtEnterAndTheFunctionKeysOfTheMainWindowOnly() throws Exception {
        Screen.start();
        List<String> calls = new ArrayList<String>();
        // equals is answered by identity so that removeBarcodeListener finds this proxy; every
        // other call is recorded.
        BarcodeReader.BarcodeListener listener = (BarcodeReader.BarcodeListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BarcodeReader.BarcodeListener.class }, (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : calls.add(method.getName() + (args == null ? "" : " " + args[0])));
        BarcodeReader barcodeReader = new BarcodeReader();
        barcodeReader.addBarcodeListener(listener);

        Screen.scan("4711");
        Screen.key(KeyEvent.VK_SPACE);
        Screen.scan("4 7");
        for (int key : new int[] { KeyEvent.VK_F1, KeyEvent.VK_F5, KeyEvent.VK_F12, KeyEvent.VK_ESCAPE, KeyEvent.VK_DELETE, KeyEvent.VK_RIGHT, KeyEvent.VK_ENTER }) {
            Screen.key(key);
        }
        // Enter reports the collected barcode and then onEnterRead, and Enter with nothing
        // collected reports only onEnterRead. A typed space inside "4 7" is dropped, giving 47,
        // while a pressed space key gives onSpaceRead.
        assertEquals("[onBarcodeRead 4711, onEnterRead, onSpaceRead, onBarcodeRead 47, onEnterRead, onF1Read, onF5Read, onF12Read, "
                + "onEscRead, onDeleteRead, onRightRead, onEnterRead]", calls.toString());

        calls.clear();
        JTextField dialogField = new JTextField();
        new JDialog(Screen.application).add(dialogField);
        // F1 pressed in a dialog's field should not reach the listener; after it is removed, a
        // scan must not either, so the list must stay empty.
        Screen.later(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
                new KeyEvent(dialogField, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED)));
        barcodeReader.removeBarcodeListener(listener);
        Screen.scan("4711");
        assertEquals("[]", calls.toString());
    }
}
