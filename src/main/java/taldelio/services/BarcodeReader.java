/*
 * A global key dispatcher that turns keyboard input from the main window into barcode and key
 * callbacks. Typed printable characters pile up in a buffer. When Enter is pressed, each listener
 * first gets the buffered text, if there is any, and then onEnterRead, and the buffer is reset
 * after all listeners have run. Other mapped keys only raise their own callback. The dispatcher is
 * registered when the first listener is added and unregistered when the last one is removed.
 */
package taldelio.services;

import taldelio.Application;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Der Barcode-Scanner meldet sich als Tastatur an.
 * Hört die Tasten des Hauptfensters, sammelt die getippten Zeichen und gibt sie bei Enter als Barcode weiter.
 * Tasten in einem Dialog (z.B. JOptionPane Eingabe) gehören dem Dialog.
 */
public class BarcodeReader implements KeyEventDispatcher
{
    /**
     * Copy-on-write lets a listener add or remove listeners while dispatch is iterating, because
     * the loop runs over a snapshot.
     */
    private final List<BarcodeListener> listeners = new CopyOnWriteArrayList<BarcodeListener>();
    private StringBuilder barcode = new StringBuilder();

    public interface BarcodeListener
    {
        public void onBarcodeRead(String barcode);
        public void onEnterRead();
        public void onEscRead();
        public void onF1Read();
        public void onF2Read();
        public void onF3Read();
        public void onF4Read();
        public void onF5Read();
        public void onF6Read();
        public void onF7Read();
        public void onF8Read();
        public void onF10Read();
        public void onF12Read();
        public void onDeleteRead();
        public void onRightRead();
        public void onSpaceRead();
    }

    public boolean dispatchKeyEvent(KeyEvent e)
    {
        // Keys whose window root is not the Application are neither collected nor passed to
        // listeners.
        if (!(SwingUtilities.getRoot(e.getComponent()) instanceof Application))
        {
            return false;
        }
        if (e.getID() == KeyEvent.KEY_TYPED)
        {
            // Only characters above space count, so space, control characters such as Enter's
            // newline, DEL (127) and undefined chars never enter the barcode.
            if (e.getKeyChar() > ' ' && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED && e.getKeyChar() != 127)
            {
                barcode.append(e.getKeyChar());
            }
            // Returning false leaves the event unconsumed, so it still reaches the focused
            // component as usual.
            return false;
        }
        if (e.getID() != KeyEvent.KEY_PRESSED)
        {
            return false;
        }
        for (BarcodeListener listener : listeners)
        {
            switch (e.getKeyCode())
            {
                case KeyEvent.VK_ENTER:
                    // An Enter with an empty buffer fires only onEnterRead.
                    if (barcode.length() > 0)
                    {
                        listener.onBarcodeRead(barcode.toString());
                    }
                    listener.onEnterRead();
                    break;
                case KeyEvent.VK_ESCAPE: listener.onEscRead(); break;
                case KeyEvent.VK_F1: listener.onF1Read(); break;
                case KeyEvent.VK_F2: listener.onF2Read(); break;
                case KeyEvent.VK_F3: listener.onF3Read(); break;
                case KeyEvent.VK_F4: listener.onF4Read(); break;
                case KeyEvent.VK_F5: listener.onF5Read(); break;
                case KeyEvent.VK_F6: listener.onF6Read(); break;
                case KeyEvent.VK_F7: listener.onF7Read(); break;
                case KeyEvent.VK_F8: listener.onF8Read(); break;
                case KeyEvent.VK_F10: listener.onF10Read(); break;
                case KeyEvent.VK_F12: listener.onF12Read(); break;
                case KeyEvent.VK_DELETE: listener.onDeleteRead(); break;
                case KeyEvent.VK_RIGHT: listener.onRightRead(); break;
                case KeyEvent.VK_SPACE: listener.onSpaceRead(); break;
            }
        }
        // The reset comes after the loop so that every listener receives the same barcode text.
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            barcode = new StringBuilder();
        }
        return false;
    }

    public void addBarcodeListener(BarcodeListener listener)
    {
        // Registering only for the first listener keeps a single dispatcher entry; a listener
        // added twice is still called twice.
        if (listeners.isEmpty())
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
        }
        listeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener)
    {
        listeners.remove(listener);
        // Once the list is empty the dispatcher is unregistered, but the buffer is not cleared, so
        // leftover characters remain for the next registration.
        if (listeners.isEmpty())
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
        }
    }
}
