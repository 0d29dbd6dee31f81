/*
 * Covers the steps before packing: start and scale connection, login, choosing and storing line
 * and station, the home buttons, rides, demand and settings. All steps run through Screen against
 * StandIns data restored before each test. The static helpers login, chooseStation, shows and
 * items are also used by PackingViewTest, which opens its station through chooseStation. Core is
 * one shared instance across tests, so the settings test puts the first scale type and port back
 * before it ends.
 */
package taldelio.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static taldelio.Screen.answer;
import static taldelio.Screen.click;
import static taldelio.Screen.find;
import static taldelio.Screen.label;

import taldelio.Application;
import taldelio.Core;
import taldelio.Screen;
import taldelio.StandIns;
import taldelio.model.Demand;

import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.Before;
import org.junit.Test;

/** The jobs before packing, through the views as the program joins them, against the packing API stand-in. */
public class StationJobsTest {

    /**
     * Restores the StandIns data before each test.
     */
    @Before
    public void reset() throws Exception {
        StandIns.reset();
    }

    /**
     * JPasswordField extends JTextField, so the email field is found by excluding password fields.
     */
    static void login(String email, String password) throws Exception {
        find(JTextField.class, f -> !(f instanceof JPasswordField)).setText(email);
        find(JPasswordField.class, f -> true).setText(password);
        click(label("login_button"));
    }

    /** Logs in and chooses this packing line and station. */
    static void chooseStation(String line, String station) throws Exception {
        // Starts the application on its login view.
        Screen.start();
        login("packer@taldelio.de", "packen");
        click(line);
        click(station);
    }

    /**
     * isShowing is true only when the panel and all its parents are visible, so views that are
     * present but hidden don't count.
     */
    static boolean shows(Class<? extends JPanel> view) {
        return !Screen.all(Screen.application.getContentPane(), view, v -> v.isShowing()).isEmpty();
    }

    /**
     * Copies the list model into an array so whole lists can be compared through Arrays.toString.
     */
    static Object[] items(JList list) {
        ListModel model = list.getModel();
        Object[] items = new Object[model.getSize()];
        for (int i = 0; i < items.length; i++) {
            items[i] = model.getElementAt(i);
        }
        return items;
    }

    @Test
    public void startOpensTheLoginViewConnectedToTheScaleAndClosingTheWindowDisconnects() throws Exception {
        Application application = Screen.start();
        assertTrue(shows(LoginView.class));
        assertTrue(Core.getInstance().balanceReader.getConnected());
        assertEquals(StandIns.kernPort, Core.getInstance().current_com_port);

        // DISPOSE_ON_CLOSE makes the closing event dispose the window without System.exit, so the
        // test JVM keeps running.
        application.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        Screen.later(() -> application.dispatchEvent(new WindowEvent(application, WindowEvent.WINDOW_CLOSING)));
        assertFalse(Core.getInstance().balanceReader.getConnected());
        // Closing disconnected the scale; reconnecting restores it for the later tests and keeps
        // the same application in Core.
        Core.getInstance().reconnectToBalance();
        assertSame(application, Core.getInstance().application);

        // without a scale, no serial port at all, the window opens too and stays
        Process withoutScale = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dgnu.io.rxtx.SerialPorts=",
                "-cp", System.getProperty("java.class.path"), Application.class.getName()).inheritIO().start();
        // An empty gnu.io.rxtx.SerialPorts leaves no serial port. waitFor returning false after 8
        // seconds means the process still runs with its window open.
        try {
            assertFalse(withoutScale.waitFor(8, TimeUnit.SECONDS));
        } finally {
            // In finally, so the child process ends even when the assert fails.
            withoutScale.destroy();
        }
    }

    @Test
    public void loginRefusesAnEmptyFieldAndAWrongPasswordAndLetsAKnownUserIn() throws Exception {
        Screen.start();
        // An empty password gives login_empty and a wrong one login_failed; the login view stays
        // in both cases.
        login("packer@taldelio.de", "");
        assertEquals(label("login_empty"), answer(null));
        login("packer@taldelio.de", "falsch");
        assertEquals(label("login_failed"), answer(null));
        assertTrue(shows(LoginView.class));

        login("packer@taldelio.de", "packen");
        assertEquals("packer@taldelio.de", Core.getInstance().user_email);
        assertTrue(shows(PackingLinesView.class));
    }

    @Test
    public void chosenLineAndStationAreStoredAndReloadedInFullAfterARestart() throws Exception {
        chooseStation("Packlinie B", "B3 Kontrolle");
        assertTrue(shows(HomeView.class));
        // The choice is kept as properties: line id 2, station id 23 and the is_first flag.
        assertEquals("2", Core.getInstance().getProperty("current_packing_line_id"));
        assertEquals("23", Core.getInstance().getProperty("current_packing_station_id"));
        assertEquals("0", Core.getInstance().getProperty("current_packing_station_is_first"));

        // Clearing the user and restarting reads the stored line back, but without its stations,
        // so packing_stations is null until they are loaded again.
        Core.getInstance().current_user = null;
        Screen.start();
        assertEquals(null, Core.getInstance().current_packing_line.packing_stations);
        // A different user sees the stored line and station on the home view. Opening rides loads
        // the full line: its replacement mode, three stations and the control flag of B3.
        login("kontrolle@taldelio.de", "kontrolle");
        assertTrue(Screen.text().contains(label("settings_packing_line") + ": Packlinie B"));
        assertTrue(Screen.text().contains(label("settings_packing_station") + ": B3 Kontrolle"));
        click(label("home_rides"));
        assertEquals("replace_only", Core.getInstance().current_packing_line.replacement_mode);
        assertEquals(3, Core.getInstance().current_packing_line.packing_stations.length);
        assertTrue(Core.getInstance().current_packing_station.is_control);
    }

    @Test
    public void homeReachesEveryScreen() throws Exception {
        chooseStation("Packlinie A", "A1 Obst und Gemüse");
        String[] buttons = { "home_rides", "home_demand", "home_settings" };
        Class<?>[] views = { RidesView.class, DemandsView.class, SettingsView.class };
        // buttons and views are parallel arrays: each button must open the view at the same index,
        // and close must lead back home.
        for (int i = 0; i < buttons.length; i++) {
            click(label(buttons[i]));
            // asSubclass turns Class<?> into a JPanel class for shows, and the button key serves
            // as the failure message.
            assertTrue(buttons[i], shows(views[i].asSubclass(JPanel.class)));
            click(label("close"));
            assertTrue(shows(HomeView.class));
        }
        // The alibi storage view comes from the dr_schmidt_alibi package, so it is checked outside
        // the loop.
        click(label("home_alibi_storage"));
        assertTrue(shows(dr_schmidt_alibi.views.AlibiStorageView.class));
    }

    @Test
    public void ridesAreAttachedDetachedAndOpenedForPacking() throws Exception {
        chooseStation("Packlinie A", "A1 Obst und Gemüse");
        click(label("home_rides"));
        // The first list found holds the waiting rides and the other one the line's rides; open in
        // PackingViewTest relies on the same order.
        JList waiting = find(JList.class, l -> true);
        JList ofLine = Screen.all(Screen.application.getContentPane(), JList.class, l -> l != waiting).get(0);
        assertEquals("[Tour 1 Nord (2026-12-11), Tour 2 Süd (2026-12-11), Tour 3 Ost (2026-12-12)]", Arrays.toString(items(waiting)));
        assertEquals("[Tour 4 Schulen (2026-12-11)]", Arrays.toString(items(ofLine)));

        // Indices 0 and 2 attach Tour 1 Nord and Tour 3 Ost.
        waiting.setSelectedIndices(new int[] { 0, 2 });
        click(label("rides_attach"));
        assertEquals("[Tour 2 Süd (2026-12-11)]", Arrays.toString(items(waiting)));
        assertEquals("[Tour 1 Nord (2026-12-11), Tour 3 Ost (2026-12-12), Tour 4 Schulen (2026-12-11)]", Arrays.toString(items(ofLine)));

        // Detaching index 0 returns Tour 1 Nord to the waiting list. The line then holds Tour 3
        // Ost and Tour 4 Schulen, so index 1 opens Tour 4 Schulen.
        ofLine.setSelectedIndex(0);
        click(label("rides_detach"));
        assertEquals("[Tour 1 Nord (2026-12-11), Tour 2 Süd (2026-12-11)]", Arrays.toString(items(waiting)));

        ofLine.setSelectedIndex(1);
        click(label("rides_pack"));
        assertTrue(shows(PackingView.class));
        assertEquals("Tour 4 Schulen", Core.getInstance().current_ride.name);
        assertTrue(Screen.text().contains("Tour 4 Schulen"));
        assertTrue(Screen.text().contains("Schule: (20002) Grundschule am Park (1/2 | 1/2)"));
    }

    @Test
    public void demandSumsWhatThisStationStillPacksOverTheLinesRides() throws Exception {
        chooseStation("Packlinie A", "A2 Kühlung und Trocken");
        click(label("home_demand"));
        // Station A2 has 3 demands; Vollmilch adds up to 10, the amount PackingViewTest later
        // packs at A2.
        Object[] demands = items(find(JList.class, l -> true));
        assertEquals(3, demands.length);
        assertEquals("Vollmilch 1 l", ((Demand) demands[1]).name);
        assertEquals(10, ((Demand) demands[1]).full_quantity, 0.001);
    }

    @Test
    public void settingsStoreEndpointScaleTypeAndPortWhichTheNextStartReadsBack() throws Exception {
        chooseStation("Packlinie A", "A1 Obst und Gemüse");
        click(label("home_settings"));
        // The first text field is the endpoint; the trailing slash is checked as stored after the
        // restart.
        find(JTextField.class, f -> true).setText(StandIns.apiRoot + "/");
        // The scale type combo is the one with two entries whose second is Soehnle; the port combo
        // is the other one.
        JComboBox balances = find(JComboBox.class, c -> c.getItemCount() == 2 && "Soehnle".equals(c.getItemAt(1)));
        JComboBox ports = find(JComboBox.class, c -> c != balances);
        // Selections run through Screen.later on the Swing thread, the port first, then the scale
        // type.
        Screen.later(() -> ports.setSelectedItem(StandIns.soehnlePort));
        Screen.later(() -> balances.setSelectedItem("Soehnle"));
        // The weight reaching current_weight shows the new type and port are connected.
        StandIns.weigh(3.21f);
        assertEquals(3.21f, Core.getInstance().current_weight, 0.0001);
        click(label("okay"));
        assertTrue(shows(HomeView.class));

        // as a new start: Core connects to the first port with the first scale type
        Core.getInstance().current_balance = Core.getInstance().balances.get(0);
        // Sets Core back to the first scale type and port and clears httpRoot, so Screen.start
        // must read Soehnle, its port and the endpoint from the stored settings.
        Core.getInstance().current_com_port = StandIns.kernPort;
        Core.getInstance().reconnectToBalance();
        Core.getInstance().httpRoot = null;
        Screen.start();
        assertEquals("Soehnle", Core.getInstance().current_balance.name);
        assertEquals(StandIns.soehnlePort, Core.getInstance().current_com_port);
        assertEquals(StandIns.apiRoot + "/", Core.getInstance().httpRoot);
        // The port combo is the one whose first entry is the Kern port, and it must preselect the
        // stored Soehnle port.
        Screen.later(Screen.application::openSettingsView);
        assertEquals(StandIns.soehnlePort, find(JComboBox.class, c -> StandIns.kernPort.equals(c.getItemAt(0))).getSelectedItem());
        StandIns.weigh(1.5f);
        assertEquals(1.5f, Core.getInstance().current_weight, 0.0001);

        // Puts the first scale type and port back, so later tests on the shared Core weigh through
        // them.
        Core.getInstance().current_balance = Core.getInstance().balances.get(0);
        Core.getInstance().current_com_port = StandIns.kernPort;
        Core.getInstance().reconnectToBalance();
    }

    @Test
    public void changingThePackingLineInTheSettingsOpensTheLineChoice() throws Exception {
        chooseStation("Packlinie A", "A1 Obst und Gemüse");
        click(label("home_settings"));
        click(label("settings_change_packing_line"));
        assertTrue(shows(PackingLinesView.class));
    }

    @Test
    public void anUnknownTokenGetsNoPackingLines() throws Exception {
        chooseStation("Packlinie A", "A1 Obst und Gemüse");
        // With a key the server doesn't know, reopening the line choice shows no button starting
        // with "Packlinie".
        Core.getInstance().current_user.spree_api_key = "unknown";
        Screen.later(Screen.application::openPackingLinesView);
        assertTrue(Screen.all(Screen.application.getContentPane(), javax.swing.JButton.class, b -> b.getText().startsWith("Packlinie")).isEmpty());
    }
}
