package taldelio.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static taldelio.Screen.answer;
import static taldelio.Screen.click;
import static taldelio.Screen.find;
import static taldelio.Screen.key;
import static taldelio.Screen.label;
import static taldelio.Screen.scan;
import static taldelio.StandIns.weigh;

import taldelio.Core;
import taldelio.Screen;
import taldelio.StandIns;
import taldelio.model.LineItem;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

/** Packing a ride at the stations of packing line A (search replacement) and B, with the scale and API stand-ins. */
public class PackingViewTest {
    /**
     * Expected backgrounds of packedPanel. assertEquals uses Color.equals, so these must match the
     * view's RGB values exactly: green within the limits, orange near them, red past them.
     */
    static final Color GREEN = new Color(0, 150, 0), ORANGE = new Color(150, 150, 0), RED = new Color(150, 0, 0);
    /**
     * Set by open and looked up again after another view was shown, so asserts always read the
     * packing view currently on screen.
     */
    PackingView view;

    /**
     * Runs before each test: restores the StandIns data, then puts 0 kg on the scale so no weight
     * left from an earlier test is read as tare or as a packed amount.
     */
    @Before
    public void reset() throws Exception {
        StandIns.reset();
        weigh(0);
    }

    /** Logs in at this station, attaches the ride to the line when it waits and opens it for packing. */
    void open(String line, String station, String ride) throws Exception {
        // Starts the application and logs in through StationJobsTest, so both test classes share
        // one login path.
        StationJobsTest.chooseStation(line, station);
        click(label("home_rides"));
        // Only the first two lists are used. Index 0 holds the rides waiting for a line and index
        // 1 the rides of this line, in the order the rides test also relies on.
        List<JList> lists = Screen.all(Screen.application.getContentPane(), JList.class, l -> true);
        for (int i = 0; i < 2; i++) {
            JList list = lists.get(i);
            for (int index = 0; index < list.getModel().getSize(); index++) {
                // startsWith is needed because entries carry a date after the name, for example
                // "Tour 1 Nord (2026-12-11)".
                if (list.getModel().getElementAt(index).toString().startsWith(ride)) {
                    list.setSelectedIndex(index);
                    // Attaching in pass 0 moves the ride into the second list, whose model pass 1
                    // then reads. A waiting ride is therefore attached and opened, while a ride
                    // already on the line is only opened.
                    click(label(i == 0 ? "rides_attach" : "rides_pack"));
                }
            }
        }
        // Looked up only after the clicks, since the packing view appears once rides_pack is
        // pressed.
        view = find(PackingView.class, v -> true);
    }

    /** Scans this box and tares it with this weight. */
    void box(String barcode, float weight) throws Exception {
        scan(barcode);
        weigh(weight);
        key(KeyEvent.VK_SPACE);
    }

    /**
     * Linear search over the current delivery's order. It returns null when no item has that id,
     * so reading a field of a missing item throws a NullPointerException.
     */
    LineItem item(String id) {
        for (LineItem item : Core.getInstance().current_delivery.order.line_items) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    String todo() {
        return view.todosLabel.getText();
    }

    @Test
    public void packsTheItemsOfADeliveryIntoItsBoxThenComesTheNextDelivery() throws Exception {
        open("Packlinie A", "A1 Obst und Gemüse", "Tour 1 Nord");
        // Counts the weighing records first, so the record for item 3001 is found at index stored
        // and the total can be checked at the end.
        int stored = Core.getInstance().alibiStorage.loadEntriesArray().size();
        assertEquals(label("packing_view_scan_a_box"), todo());
        scan("4001");
        assertEquals(label("packing_view_put_on_blance"), todo());
        // Box 4001 is tared at 0.5 kg here.
        weigh(0.5f);
        key(KeyEvent.VK_SPACE);
        assertEquals("Äpfel Elstar", view.itemNameLabel.getText());

        // While the scale is settling toward 1.5 kg, space takes nothing and Äpfel Elstar stays
        // the current item.
        StandIns.settling(1.5f);
        key(KeyEvent.VK_SPACE);
        assertEquals("Äpfel Elstar", Core.getInstance().current_item.name);
        weigh(1.5f);
        // The net of 1.5 − 0.5 = 1.0 kg is packed for 3001 and its packed time is set.
        key(KeyEvent.VK_SPACE);
        assertEquals(1.0f, item("3001").full_quantity, 0.0001);
        assertNotNull(item("3001").packed_at);
        String[] entry = Core.getInstance().alibiStorage.loadEntriesArray().get(stored);
        // Fields 4, 3, 7, 10, 11 and 12 of the record hold item id, box, scale name, gross, tare
        // and net: 1.500 − 0.500 = 1.000.
        assertEquals("3001 4001 Kern KFB-TAM 1.500 0.500 1.000", String.join(" ", entry[4], entry[3], entry[7], entry[10], entry[11], entry[12]));
        assertEquals("Salatgurke", Core.getInstance().current_item.name);

        // Escape returns to the packed item 3001. Space on it again leaves its quantity at 1.0, so
        // a second press adds no second amount.
        key(KeyEvent.VK_ESCAPE);
        assertEquals("3001", Core.getInstance().current_item.id);
        key(KeyEvent.VK_SPACE);
        assertEquals(1.0f, item("3001").full_quantity, 0.0001);

        // The tare now stands at the last packed weight of 1.5 kg, so 2.3 kg packs 0.8 kg of item
        // 3002.
        weigh(2.3f);
        key(KeyEvent.VK_SPACE);
        assertEquals(2, item("3002").quantity, 0.0001);
        assertEquals(0.8f, item("3002").full_quantity, 0.0001);
        assertTrue(todo().startsWith(label("packing_view_at_other_stations") + ": A2"));
        // F4 moves on to the next delivery, and the counts in the customer label advance to 2/3.
        key(KeyEvent.VK_F4);
        assertTrue(view.customerLabel.getText().startsWith("Privat: (10002) Jonas Kraus (2/3 | 2/3)"));
        assertEquals(label("packing_view_scan_a_box"), todo());
        // Four records were written since stored was counted.
        assertEquals(stored + 4, Core.getInstance().alibiStorage.loadEntriesArray().size());
    }

    @Test
    public void weightColoursFollowTheScaleWithinNearAndPastTheLimitsAndAskBeforeTakingAWrongWeight() throws Exception {
        open("Packlinie A", "A1 Obst und Gemüse", "Tour 1 Nord");
        // Tare 0.5 kg, so the weights below give nets of 1.01, 1.04 and 1.20 kg of Äpfel Elstar,
        // the item the first test packs as 1.0 kg.
        box("4001", 0.5f);
        weigh(1.51f);
        assertEquals(GREEN, view.packedPanel.getBackground());
        weigh(1.54f);
        assertEquals(ORANGE, view.packedPanel.getBackground());
        weigh(1.7f);
        assertEquals(RED, view.packedPanel.getBackground());
        // Space on a red weight asks first; escape declines and the view goes back to packing.
        key(KeyEvent.VK_SPACE);
        assertEquals(label("packing_view_offset_warning"), todo());
        key(KeyEvent.VK_ESCAPE);
        assertEquals(label("packing_view_continue_packing"), todo());
        // After delete the packed value reads 0.000 kg at 1.7 kg on the scale, so the next net is
        // counted from 1.7 kg.
        key(KeyEvent.VK_DELETE);
        assertTrue(view.packedValueLabel.getText().startsWith("0.000 kg"));
        // 2.9 − 1.7 = 1.2 kg is past the limit again. This time the second space confirms the
        // warning and 1.2 kg is taken.
        weigh(2.9f);
        key(KeyEvent.VK_SPACE);
        assertEquals(label("packing_view_offset_warning"), todo());
        key(KeyEvent.VK_SPACE);
        assertEquals(1.2f, item("3001").full_quantity, 0.0001);

        // 3.75 − 2.9 = 0.85 kg of the next item lands in the orange band, and space takes it
        // without a warning.
        weigh(3.75f);
        assertEquals(ORANGE, view.packedPanel.getBackground());
        key(KeyEvent.VK_SPACE);
        assertEquals("Apfelsaft 1 l", Core.getInstance().current_item.name);
        // The weight has not changed since the last item, so the net is zero: the first space
        // warns and the second packs quantity 0 for 3003.
        key(KeyEvent.VK_SPACE);
        assertEquals(label("packing_view_no_weight_warning"), todo());
        key(KeyEvent.VK_SPACE);
        assertEquals(0, item("3003").quantity, 0.0001);
    }

    @Test
    public void schoolItemsMustWeighBetween85And100PercentAndTheDeliveryWaitsForAllItsBoxes() throws Exception {
        open("Packlinie A", "A1 Obst und Gemüse", "Tour 4 Schulen");
        // This delivery needs two boxes; after the first scan one is still to come.
        scan("4015");
        assertEquals(label("packing_view_boxes_to_come_1") + " 1 " + label("packing_view_boxes_to_come_2"), todo());
        // The second box is tared at 1 kg, so 1.8, 2.02 and 1.9 kg give nets of 0.80, 1.02 and
        // 0.90 kg. Only the last is green, and the red case shows the school warning instead of
        // the ordinary one.
        box("4016", 1);
        weigh(1.8f);
        assertEquals(RED, view.packedPanel.getBackground());
        key(KeyEvent.VK_SPACE);
        assertEquals(label("packing_view_school_offset_warning"), todo());
        key(KeyEvent.VK_ESCAPE);
        weigh(2.02f);
        assertEquals(RED, view.packedPanel.getBackground());
        weigh(1.9f);
        assertEquals(GREEN, view.packedPanel.getBackground());
        key(KeyEvent.VK_SPACE);
        assertEquals(0.9f, item("3071").full_quantity, 0.0001);

        // Clicking the x button on the Swing thread drops a box from the delivery, leaving 4016 as
        // the current box.
        Screen.later(find(JButton.class, b -> b.getText().equals("x"))::doClick);
        assertEquals(1, Core.getInstance().current_delivery.boxes.length);
        assertEquals("4016", Core.getInstance().current_box.ean);
    }

    @Test
    public void aLaterStationTakesTheBoxesOfTheDeliveryAndEntersPriceAndQuantityWhereTheItemAllows() throws Exception {
        // Station A2 scans both boxes itself, then gets its own first item, Vollmilch 1 l.
        open("Packlinie A", "A2 Kühlung und Trocken", "Tour 4 Schulen");
        scan("4015");
        box("4016", 1);
        assertEquals("Vollmilch 1 l", Core.getInstance().current_item.name);
        // F7 is refused for this item. answer(null) reads the shown message and closes the dialog.
        key(KeyEvent.VK_F7);
        assertEquals(label("error_not_allowed"), answer(null));
        // 11 kg minus the 1 kg tare packs 10 of item 3074.
        weigh(11);
        key(KeyEvent.VK_SPACE);
        assertEquals(10, item("3074").quantity, 0.0001);

        box("4014", 0.5f);
        // Both prompts take a comma as the decimal mark: "0,2" becomes a quantity of 0.2, and the
        // price "3,73" leads to 0.25 for item 3083.
        assertEquals(label("packing_view_enter_price_description"), answer("3,73"));
        assertEquals(0.25f, item("3083").full_quantity, 0.001);
        assertEquals(label("packing_view_enter_quantity_description"), answer("0,2"));
        assertEquals(0.2f, item("3084").quantity, 0.001);
        // With these items done no delivery is left to pack, and the view shows the finished
        // label.
        assertNull(Core.getInstance().current_ride.getDeliveryToPack());
        assertEquals(label("packing_view_finished"), view.itemNameLabel.getText());
    }

    @Test
    public void boxErrorsAreShownAndPackingGoesOn() throws Exception {
        open("Packlinie A", "A1 Obst und Gemüse", "Tour 1 Nord");
        // Each box error shows a dialog, and the view stays on the scan step.
        scan("9999");
        assertEquals(label("error_box_unknown"), answer(null));
        scan("4015");
        assertEquals(label("error_box_in_other_delivery"), answer(null));
        String root = Core.getInstance().httpRoot;
        // Points the API at a port where no server listens. The scan then fails with two
        // no-connection dialogs, and the root is restored afterwards.
        Core.getInstance().httpRoot = "http://127.0.0.1:1";
        scan("4001");
        assertEquals(label("error_no_connection"), answer(null));
        assertEquals(label("error_no_connection"), answer(null));
        Core.getInstance().httpRoot = root;
        scan("4001");
        assertEquals(label("packing_view_put_on_blance"), todo());

        // a box scanned while an item chosen from the list waits for its weight is not taken, the next one is
        weigh(0.5f);
        key(KeyEvent.VK_SPACE);
        Screen.later(() -> view.lineItemsList.setSelectedIndex(1));
        scan("4001");
        // Escape leaves the item chosen from the list, so the following scan of 4001 is taken and
        // asks for the scale again.
        key(KeyEvent.VK_ESCAPE);
        scan("4001");
        assertEquals(label("packing_view_put_on_blance"), todo());
    }

    @Test
    public void splitSkipAndRemoveChangeTheItemsAtTheServer() throws Exception {
        open("Packlinie A", "A1 Obst und Gemüse", "Tour 1 Nord");
        box("4001", 0.5f);
        // F2 splits 0.4 off the 1.0 ordered, leaving 0.6 on the current item. The new item at
        // index 1 takes 0.4 and is not being packed.
        key(KeyEvent.VK_F2);
        assertEquals(label("packing_view_enter_pack_later_description"), answer("0.4"));
        assertEquals(0.6f, Core.getInstance().current_item.ordered_quantity, 0.0001);
        LineItem later = Core.getInstance().current_delivery.order.line_items[1];
        assertEquals(0.4f, later.ordered_quantity, 0.0001);
        assertTrue(!later.is_packing);

        // F3 sets a discount of 10, then F12 skips 3001: its quantity is 0, packed_at is set and
        // the discount is kept.
        key(KeyEvent.VK_F3);
        answer("10");
        key(KeyEvent.VK_F12);
        assertEquals(0, item("3001").quantity, 0.0001);
        assertNotNull(item("3001").packed_at);
        assertEquals(10, item("3001").discount);

        key(KeyEvent.VK_F4);
        assertEquals(label("error_no_balancing_item"), answer(null));
        // F8 records station 11 as the last station of 3003 and leaves it unpacked; Salatgurke
        // becomes the current item.
        key(KeyEvent.VK_F8);
        assertEquals("11", item("3003").last_packing_station_id);
        assertNull(item("3003").packed_at);
        assertEquals("Salatgurke", Core.getInstance().current_item.name);
    }

    @Test
    public void theDemandTabShowsThisRidesDemandAndTheCustomersTabChoosesADelivery() throws Exception {
        open("Packlinie A", "A1 Obst und Gemüse", "Tour 1 Nord");
        // Tab 1 is the demand tab, and it lists 9 entries for this ride.
        Screen.later(() -> view.tabbedPane.setSelectedIndex(1));
        assertEquals(9, view.demandList.getModel().getSize());

        // Choosing a customer switches back to tab 0 and makes delivery 1003, the third of three,
        // current.
        Screen.later(() -> view.customerList.setSelectedIndex(2));
        assertEquals(0, view.tabbedPane.getSelectedIndex());
        assertEquals("1003", Core.getInstance().current_delivery.id);
        assertTrue(view.customerLabel.getText().contains("Lea Hofmann (3/3 | 3/3)"));
    }

    @Test
    public void searchedReplacementIsPackedInsteadOfTheOrderedProductAndShowsWhatItReplaced() throws Exception {
        open("Packlinie A", "A1 Obst und Gemüse", "Tour 1 Nord");
        box("4001", 0.5f);
        // Snapshot of the current item's product and quantities, compared before and after the
        // refused replacement to show nothing changed.
        Supplier<String> ordered = () -> {
            LineItem item = Core.getInstance().current_item;
            return item.name + " " + item.sku + " " + item.quantity + " " + item.full_quantity + " " + item.ordered_full_quantity;
        };
        String before = ordered.get();
        key(KeyEvent.VK_F5);
        ReplacementView refused = find(ReplacementView.class, v -> true);
        // Choosing the product found for sku 2402 is refused with error_no_replacement_quantity.
        refused.searchSkuField.setText("2402");
        key(KeyEvent.VK_ENTER);
        Screen.later(() -> refused.demandList.setSelectedIndex(0));
        assertEquals(label("error_no_replacement_quantity"), answer(null));
        click(label("close"));
        assertEquals(before, ordered.get());

        key(KeyEvent.VK_F5);
        ReplacementView replacement = find(ReplacementView.class, v -> true);
        // The lowercase search "boskoop" finds exactly one entry, Äpfel Boskoop.
        replacement.searchNameField.setText("boskoop");
        key(KeyEvent.VK_ENTER);
        assertEquals(1, replacement.demandList.getModel().getSize());
        Screen.later(() -> replacement.demandList.setSelectedIndex(0));
        // Choosing the entry returns to packing, and the view is looked up again before its labels
        // are read.
        view = find(PackingView.class, v -> true);
        assertEquals("Äpfel Boskoop", view.itemNameLabel.getText());
        // The net is 1.56 − 0.5 = 1.06 kg.
        weigh(1.56f);
        key(KeyEvent.VK_SPACE);

        // Item 3001 now carries sku B2005, with the ordered sku 2001 kept in replaced_component.
        LineItem replaced = item("3001");
        assertEquals("B2005", replaced.sku);
        assertEquals("2001", replaced.replaced_component.sku);
        Screen.later(() -> view.lineItemsList.setSelectedIndex(0));
        // Selecting the item shows the name and sku it replaced.
        assertTrue(view.replaced_component_forLabel.getText().startsWith(label("packing_view_replaced_for") + " Äpfel Elstar (2001)"));
    }

    @Test
    public void replacementFromTheStationsListOnALineWithoutSearch() throws Exception {
        open("Packlinie B", "B1 Obst und Gemüse", "Tour 1 Nord");
        box("4001", 0.5f);
        key(KeyEvent.VK_F5);
        ReplacementView replacement = find(ReplacementView.class, v -> true);
        // On line B, enter with no search text lists 12 entries.
        key(KeyEvent.VK_ENTER);
        assertEquals(12, replacement.demandList.getModel().getSize());
        Screen.later(() -> replacement.demandList.setSelectedIndex(4));
        assertEquals("Äpfel Boskoop", find(PackingView.class, v -> true).itemNameLabel.getText());
        // The expected quantity is 3.49 / 3.29, about 1.0608.
        assertEquals(3.49f / 3.29f, Core.getInstance().current_item.full_quantity, 0.0001);
    }

    @Test
    public void adjustmentsOfTheCurrentItemAreListedAddedAndRemoved() throws Exception {
        open("Packlinie A", "A1 Obst und Gemüse", "Tour 1 Nord");
        box("4001", 0.5f);
        // Right arrow opens the adjustments of the current item; its label field is the first text
        // field found.
        key(KeyEvent.VK_RIGHT);
        JTextField labelField = find(JTextField.class, f -> true);
        for (String adjustment : new String[] { "Druckstelle", "Etwas zu groß" }) {
            labelField.setText(adjustment);
            click(label("adjustments_add"));
        }
        JList adjustments = find(JList.class, l -> true);
        assertEquals(2, adjustments.getModel().getSize());
        // Selecting an entry removes it, so one of the two remains.
        Screen.later(() -> adjustments.setSelectedIndex(0));
        assertEquals(1, adjustments.getModel().getSize());
        // After closing, the remaining adjustment is stored on 3001, and the packing view is back
        // with its three customers.
        click(label("close"));
        assertEquals("Etwas zu groß", item("3001").adjustments[0].label);
        assertEquals(1, Core.getInstance().current_item.adjustments.length);
        assertEquals("Äpfel Elstar", find(PackingView.class, v -> true).itemNameLabel.getText());
        assertEquals(3, find(PackingView.class, v -> true).customerList.getModel().getSize());
    }
}
