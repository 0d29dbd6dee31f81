package taldelio;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import taldelio.services.BalanceReader;
import taldelio.services.BarcodeReader;

/**
 * Drives the program's window in the tests the way a packer does: buttons, keys of the scanner and keyboard, dialogs.
 */
public class Screen {
    /**
     * Set by start() to the one Application frame that is still displayable after main.
     */
    public static Application application;
    /** What the event thread threw and nothing caught; the next settle() fails with it. */
    static final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();

    /** Starts the program as Application.main does and waits for its window. */
    public static Application start() throws Exception {
        StandIns.start();
        // Cleared so that a throw left over from an earlier test does not fail the next settle().
        uncaught.clear();
        // Catches what any thread without its own handler throws, the event thread among them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            uncaught.add(e);
        });
        // The old listeners are detached before disposing, so keys and weights sent to the new
        // window reach only its views.
        for (Frame frame : Frame.getFrames()) {
            forget(frame);
            frame.dispose();
        }
        Application.main(new String[0]);
        settle();
        for (Frame frame : Frame.getFrames()) {
            // Frame.getFrames() still lists disposed frames; isDisplayable() leaves them out.
            if (frame instanceof Application && frame.isDisplayable()) {
                application = (Application) frame;
            }
        }
        return application;
    }

    /** As at a new start, the views of the old window hear neither the keyboard nor the scale. */
    static void forget(Container root) throws Exception {
        for (Component view : all(root, Component.class, c -> true)) {
            try {
                // getDeclaredField looks only at the view's own class. A view that inherits these
                // fields throws NoSuchFieldException and is skipped.
                Field reader = view.getClass().getDeclaredField("barcodeReader");
                Field listener = view.getClass().getDeclaredField("barcodeListener");
                reader.setAccessible(true);
                listener.setAccessible(true);
                ((BarcodeReader) reader.get(view)).removeBarcodeListener((BarcodeReader.BarcodeListener) listener.get(view));
            } catch (NoSuchFieldException e) {
                // not a view that reads the keyboard
            }
        }
        // Every balance listener is dropped, including those of components that are not views.
        Field listeners = BalanceReader.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(Core.getInstance().balanceReader)).clear();
    }

    /** Waits until the event queue has handled what is posted, or a dialog waits for an answer. */
    public static void settle() throws Exception {
        // The marker runs after everything posted before it. A modal dialog pumps events itself,
        // so the marker also runs while a dialog waits. After 30 s get() throws a
        // TimeoutException.
        FutureTask<Void> marker = new FutureTask<Void>(() -> null);
        SwingUtilities.invokeLater(marker);
        marker.get(30, TimeUnit.SECONDS);
        if (!uncaught.isEmpty()) {
            // One throw is reported for each settle(), the oldest first.
            throw new AssertionError("thrown in the event thread", uncaught.remove(0));
        }
    }

    public static void later(Runnable action) throws Exception {
        SwingUtilities.invokeLater(action);
        settle();
    }

    public static String label(String key) {
        return Core.getInstance().labels.getString(key);
    }

    public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<T>();
        for (Component component : root.getComponents()) {
            // The root itself is not tested, only its descendants, depth first in component order.
            if (type.isInstance(component) && test.test(type.cast(component))) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(all((Container) component, type, test));
            }
        }
        return found;
    }

    public static <T extends Component> T find(Class<T> type, Predicate<T> test) {
        List<T> found = all(application.getContentPane(), type, test);
        if (found.isEmpty()) {
            throw new AssertionError("not on screen: " + type.getSimpleName());
        }
        // The first match in that depth-first order.
        return found.get(0);
    }

    /** The texts of all labels and text fields on the screen, one a line. */
    public static String text() {
        StringBuilder text = new StringBuilder();
        for (Component component : all(application.getContentPane(), Component.class, c -> c.isShowing())) {
            if (component instanceof JLabel) {
                text.append(((JLabel) component).getText()).append('\n');
            } else if (component instanceof JTextComponent) {
                text.append(((JTextComponent) component).getText()).append('\n');
            }
        }
        return text.toString();
    }

    public static void click(String text) throws Exception {
        // isShowing() skips hidden views that have a button with the same text.
        AbstractButton button = find(AbstractButton.class, b -> b.getText().equals(text) && b.isShowing());
        later(button::doClick);
    }

    /** A key as the keyboard or the scanner sends it to the main window. */
    public static void key(int code) throws Exception {
        // Sent through the focus manager like a real key, so that whatever listens there sees it.
        // The source is the main window's content pane.
        later(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
                new KeyEvent(application.getContentPane(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
    }

    /** A barcode as the scanner types it: its characters, then Enter. */
    public static void scan(String barcode) throws Exception {
        for (char c : barcode.toCharArray()) {
            // Each character is a separate event, and each is settled before the next.
            later(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
                    new KeyEvent(application.getContentPane(), KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c)));
        }
        key(KeyEvent.VK_ENTER);
    }

    /** Answers the open dialog (input dialogs with this text, others with OK) and returns its message. */
    public static String answer(String input) throws Exception {
        // 100 tries of 50 ms, about 5 s, because the dialog may open only after later events.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane pane = all((JDialog) window, JOptionPane.class, p -> true).get(0);
                    // Set on the event thread. Setting the value ends the option pane's dialog; a
                    // null input leaves its input value alone.
                    later(() -> {
                        if (input != null) {
                            pane.setInputValue(input);
                        }
                        pane.setValue(JOptionPane.OK_OPTION);
                    });
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }
}
