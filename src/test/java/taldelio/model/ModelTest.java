/*
 * Checks the packing rules of Order, LineItem, Ride and Delivery against LINE, a fixed line with
 * three stations: 11 first, 12, and 13 as control. The test data is built from short JSON strings
 * with single quotes and unquoted keys, which Gson's fromJson reads leniently. The model methods
 * read the current line and station from Core, so at(i) sets both, and every test starts at the
 * first station.
 */
package taldelio.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import taldelio.Core;
import taldelio.StandIns;

import org.junit.Before;
import org.junit.Test;

/** The packing rules of the models: which item and delivery come next, later stations, boxes, positions. */
public class ModelTest {
    /**
     * The station order 11, 12, 13 decides which station counts as later. Only 'single' and
     * 'sortiment' are listed as replaceable.
     */
    static final PackingLine LINE = json("{id:'1', replaceable_products:['single','sortiment'], packing_stations:"
            + "[{id:'11', name:'A1', is_first:true}, {id:'12', name:'A2'}, {id:'13', name:'A3', is_control:true}]}", PackingLine.class);

    static <T> T json(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    /** An item not packed yet, at these stations, with these fields changed. */
    static String item(String id, String stations, String fields) {
        // The defaults make the item packable: not packed, one ordered, and is_packing true.
        // fields starts with a comma, and a key repeated there is read after the default, so its
        // value wins.
        return "{id:'" + id + "', packing_station_ids:[" + stations + "], packed_at:null, ordered_quantity:1, is_packing:true"
                + fields + "}";
    }

    /**
     * An empty boxes string gives an empty box array, and the items become order.line_items.
     */
    static Delivery delivery(String id, String boxes, String... items) {
        return json("{id:'" + id + "', boxes:[" + boxes + "], order:{line_items:[" + String.join(",", items) + "]}}", Delivery.class);
    }

    static void at(int station) {
        Core.getInstance().current_packing_line = LINE;
        Core.getInstance().current_packing_station = LINE.packing_stations[station];
    }

    @Before
    public void start() throws Exception {
        // StandIns.start returns at once after its first call in a run.
        StandIns.start();
        at(0);
    }

    @Test
    public void itemToPackIsTheFirstItemOfThisStationNotPackedNotSkippedHereOrderedAndPacking() {
        Order order = delivery("1", "",
                item("1", "'11'", ", packed_at:'2026-12-10'"),
                item("2", "'12'", ""),
                item("3", "'11'", ", last_packing_station_id:'11'"),
                item("4", "'11'", ", ordered_quantity:0"),
                item("5", "'11'", ", is_packing:false"),
                item("6", "'11'", ", last_packing_station_id:'12'"),
                item("7", "'11'", "")).order;
        // At station 11, item 1 is packed, item 2 belongs to 12, item 3 was skipped here, item 4
        // has quantity 0 and item 5 is not packing. Item 6 was last at 12, not here, so it is the
        // first that counts.
        assertEquals("6", order.itemToPack().id);

        at(1);
        // At 12, only item 2 lists this station; once it is packed, nothing is left to pack.
        assertEquals("2", order.itemToPack().id);
        order.line_items[1].packed_at = "2026-12-10";
        assertNull(order.itemToPack());
    }

    @Test
    public void laterPackingStationIsOneAfterThisStationInTheItemAndInTheLine() {
        Order order = delivery("1", "",
                item("1", "'11','12'", ""),
                item("2", "'11','13'", ""),
                item("3", "'12','11'", ""),
                item("4", "'11'", ""),
                item("5", "'12'", "")).order;
        // Item 1 goes from 11 to 12, and item 2 to 13, skipping 12, which it does not list. Item 3
        // lists 12 before 11, but the line's order puts 12 before 11, so it has no later station;
        // itemsToSkip is then items 1 and 2.
        assertSame(LINE.packing_stations[1], order.line_items[0].laterPackingStation());
        assertSame(LINE.packing_stations[2], order.line_items[1].laterPackingStation());
        assertNull(order.line_items[2].laterPackingStation());
        assertArrayEquals(new String[] { "1", "2" }, order.itemsToSkip());

        at(1);
        assertNull(order.line_items[0].laterPackingStation());
        assertArrayEquals(new String[0], order.itemsToSkip());
    }

    @Test
    public void itemIsReplaceableWhenTheLineReplacesItsParentsCategoryOrSingleItems() {
        // Without a parent the item counts as single. Its parent's category decides the rest:
        // 'sortiment' is listed, 'collection' is not.
        assertTrue(json(item("1", "", ""), LineItem.class).is_replaceable());
        assertTrue(json(item("1", "", ", parent:{category:'sortiment'}"), LineItem.class).is_replaceable());
        assertFalse(json(item("1", "", ", parent:{category:'collection'}"), LineItem.class).is_replaceable());
    }

    @Test
    public void deliveryToPackHasAnItemHereOrNoBoxAtTheFirstStationOrIsTheFirstAtTheControl() {
        Ride ride = new Ride();
        ride.deliveries = new Delivery[] {
                delivery("1", "{id:'501'}", item("1", "'12'", "")),
                delivery("2", "", item("2", "'12'", "")),
                delivery("3", "{id:'502'}", item("3", "'11'", "")) };
        // At the first station, delivery 1 already has a box and its item belongs to 12. Delivery
        // 2 has no box, so it comes next even though its item belongs to 12.
        assertSame(ride.deliveries[1], ride.getDeliveryToPack());

        ride.deliveries[1].boxes = ride.deliveries[0].boxes;
        // Once delivery 2 has a box, delivery 3 comes next because its item belongs to 11.
        assertSame(ride.deliveries[2], ride.getDeliveryToPack());

        at(1);
        // At 12, deliveries are taken in order while they have an unpacked item here; with both
        // items packed the result is null.
        assertSame(ride.deliveries[0], ride.getDeliveryToPack());
        ride.deliveries[0].order.line_items[0].packed_at = "2026-12-10";
        assertSame(ride.deliveries[1], ride.getDeliveryToPack());
        ride.deliveries[1].order.line_items[0].packed_at = "2026-12-10";
        assertNull(ride.getDeliveryToPack());

        at(2);
        // At the control station the first delivery is returned, although none of its items lists
        // 13.
        assertSame(ride.deliveries[0], ride.getDeliveryToPack());
    }

    @Test
    public void nextDeliveryPositionsAndLastDeliveryFollowTheRidesOrder() {
        Ride ride = new Ride();
        ride.deliveries = new Delivery[] { delivery("1", "", item("1", "'11'", "")), delivery("2", ""), delivery("3", "", item("3", "'11'", "")) };
        Core.getInstance().current_ride = ride;
        // The next delivery is the following one in the array, even one without items; the last id
        // and an unknown id give null.
        assertSame(ride.deliveries[1], ride.nextDelivery("1"));
        assertNull(ride.nextDelivery("3"));
        assertNull(ride.nextDelivery("9"));
        // Delivery 3 gives 3 and 3 in the first two places and delivery 2 gives 2 and 3; the
        // fourth value is 2 in both cases, which is the number of deliveries that have items.
        assertArrayEquals(new int[] { 3, 3, 2, 2 }, ride.getPositions("3"));
        assertArrayEquals(new int[] { 2, 3, 1, 2 }, ride.getPositions("2"));
        assertFalse(ride.deliveries[1].is_last());
        assertTrue(ride.deliveries[2].is_last());
    }

    @Test
    public void boxesBehindCountsTheBoxesAfterThisOne() {
        Delivery delivery = delivery("1", "{id:'501'}, {id:'502'}, {id:'503'}");
        // After 501 come 502 and 503, so the result is 2; the last box and an unknown id both give
        // 0.
        assertEquals(2, delivery.boxes_behind("501"));
        assertEquals(0, delivery.boxes_behind("503"));
        assertEquals(0, delivery.boxes_behind("999"));
    }
}
