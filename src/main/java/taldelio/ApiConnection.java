/*
 * Wraps a remote HTTP API in static methods that keep the shared Core singleton in step with the
 * server. Each public method builds a URL from Core's httpRoot and authenticates with the current
 * user's spree_api_key, sent as a query parameter or JSON field. It passes the request through
 * http, parses the reply with Gson into a response class, and on success copies the result into
 * Core fields before returning true. login must succeed first because every other call reads
 * current_user, and the station and ride calls also read the selected packing line, station, ride
 * and delivery from Core. A failed connection yields null data, which Gson parses to null, so
 * those calls return false.
 */
package taldelio;

import com.google.gson.Gson;

import dr_schmidt_alibi.model.AlibiEntry;

import taldelio.model.Adjustment;
import taldelio.model.LineItem;
import taldelio.responses.BoxResponse;
import taldelio.responses.DemandsResponse;
import taldelio.responses.LineItemResponse;
import taldelio.responses.LoginResponse;
import taldelio.responses.PackingLineResponse;
import taldelio.responses.PackingLinesResponse;
import taldelio.responses.RideResponse;
import taldelio.responses.RidesResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Holds no instance state; every method is static and all results are written into
 * Core.getInstance() rather than returned.
 */
public class ApiConnection {

    /**
     * Sends one request and returns the raw response body, or null after an IOException; url is
     * the full endpoint and, for GET, body is the query string appended to it.
     */
    private static String http(String url,String body,String mode) {
        // The Basic Authorization header comes from this fixed user and password joined by a colon
        // and Base64-encoded; it is added to every request alongside the per-user token.
        String user = "API_USER";
        String password = "API_PASSWORD";
        String authStr = user + ":" + password;
        String encoding = Base64.getEncoder().encodeToString(authStr.getBytes());

        // Try-with-resources builds a fresh client per call and closes it when the method returns,
        // so no connection pool is kept between requests.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {

            HttpUriRequest request;

            // Callers pass the literals "post", "put" or "get"; POST and PUT carry body as a UTF-8
            // JSON entity, and anything else falls through to GET.
            if (mode == "post") {
                request = new HttpPost(url);
                StringEntity params = new StringEntity(body, "UTF-8");
                request.addHeader("Authorization", "Basic " + encoding);
                request.addHeader("content-type", "application/json");
                ((HttpPost) request).setEntity(params);
            } else if (mode == "put") {
                request = new HttpPut(url);
                StringEntity params = new StringEntity(body, "UTF-8");
                request.addHeader("Authorization", "Basic " + encoding);
                request.addHeader("content-type", "application/json");
                ((HttpPut) request).setEntity(params);
            } else {
                // For GET, body is concatenated directly onto the URL, so callers must start it
                // with "?" and encode its values themselves.
                request = new HttpGet(url+body);
                System.out.println(url+body);
                request.addHeader("Authorization", "Basic " + encoding);
                request.addHeader("content-type", "application/json");
            }

            CloseableHttpResponse response = httpClient.execute(request);

            // Decodes the whole reply body as UTF-8 whatever the status code, so error replies
            // reach the callers' Gson parsing like any other body.
            return EntityUtils.toString(response.getEntity(),"UTF-8");

        } catch (IOException ex) {
            // On a network failure the user is told through Core's showConnectionFailure, and the
            // null return makes the caller's parsed response null.
            System.out.println(ex.getMessage());
            Core.getInstance().showConnectionFailure();
            return null;
        }
    }

    // Encodes a value for use as a URL query parameter
    private static String urlEncode(String value) {
        // String.valueOf turns a null argument into the text "null" before encoding. URLEncoder
        // uses form encoding, where a space becomes "+", which the box calls later rewrite for
        // path use.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform must support, so this raw-value fallback is
            // only reached if that lookup fails.
            return String.valueOf(value);
        }
    }
    
    /**
     * Returns true only when the server reports no errors and issues a non-empty API key; that
     * user then becomes Core's current_user for all later calls.
     */
    public static Boolean login(String email,String password) {
        
        String url = Core.getInstance().httpRoot+"/api/users/login";
        
        Gson gson = new Gson();
        // Gson's toJson quotes and escapes the credentials, so an email or password that contains
        // quotes or backslashes still yields valid JSON.
        String body = "{\"email\":" + gson.toJson(email) +
                ", \"password\":" + gson.toJson(password) + "}";

        String data = http(url,body,"post");
        
        // Gson returns null for null input, so a connection failure in http reaches the outer else
        // and returns false.
        LoginResponse response = gson.fromJson(data, LoginResponse.class);
        if ( response != null ) {
            if ( response.errors == null && !response.user.spree_api_key.isEmpty() ) {
                Core.getInstance().current_user = response.user;
                return true;
            } else {
                return false;
            }
            
        } else {
            return false;
        }
           
    }
    
    /**
     * Loads the packing lines visible to the logged-in user into Core.packing_lines; an empty list
     * counts as failure and leaves the previous array in place.
     */
    public static Boolean getPackingStations() {
        
        String url = Core.getInstance().httpRoot+"/api/packing_lines";

        // The token travels as a plain query parameter, so no URL encoding is applied to the key.
        String body = "?token=" + Core.getInstance().current_user.spree_api_key;
    
        String data = http(url,body,"get");
        
        System.out.println(data);
        
        Gson gson = new Gson();
        PackingLinesResponse response = gson.fromJson(data, PackingLinesResponse.class);
        if (response != null && response.errors == null && response.packing_lines.length > 0) {
            Core.getInstance().packing_lines = response.packing_lines;
            return true;
        } else {
            return false;
        }

    }
    
    /**
     * Fetches only rides in the waiting_for_packing state and stores them in Core.rides, returning
     * false when none are returned.
     */
    public static Boolean getRidesToPack() {

        String url = Core.getInstance().httpRoot+"/api/rides";
        
        String body = "?state=waiting_for_packing" + "&token=" + Core.getInstance().current_user.spree_api_key;
    
        String data = http(url,body,"get");
        
        Gson gson = new Gson();
        RidesResponse response = gson.fromJson(data, RidesResponse.class);
        if (response != null && response.errors == null && response.rides.length > 0) {
            Core.getInstance().rides = response.rides;
            return true;
        } else {
            return false;
        }

    }

    /**
     * Requires Core.current_packing_line to be set; on success the whole packing line object is
     * replaced by the server's copy, including its rides.
     */
    public static Boolean attachRides(List<String> ride_ids) {

        String url = Core.getInstance().httpRoot+"/api/packing_lines/"+Core.getInstance().current_packing_line.id+"/attach_rides";

        // The list is inserted through List.toString, so ids appear without quotes: a list of "12"
        // and "15" becomes [12, 15] in the JSON.
        String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key +
                "\", \"ride_ids\":" + ride_ids + "}";

        String data = http(url,body,"post");
        
        System.out.println(data);

        Gson gson = new Gson();
        PackingLineResponse response = gson.fromJson(data, PackingLineResponse.class);
        if (response != null && response.errors == null && response.packing_line != null) {
            Core.getInstance().current_packing_line = response.packing_line;
            Core.getInstance().current_packing_line.rides = response.packing_line.rides;
            return true;
        } else {
            return false;
        }

    }

    /**
     * Unlike attachRides, only the rides field of the existing packing line is refreshed and its
     * other fields keep their local values.
     */
    public static Boolean detachRides(List<String> ride_ids) {

        String url = Core.getInstance().httpRoot+"/api/packing_lines/"+Core.getInstance().current_packing_line.id+"/detach_rides";

        String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key +
                "\", \"ride_ids\":" + ride_ids + "}";

        String data = http(url,body,"post");
        
        System.out.println(data);

        Gson gson = new Gson();
        PackingLineResponse response = gson.fromJson(data, PackingLineResponse.class);
        if (response != null && response.errors == null && response.packing_line != null) {
            Core.getInstance().current_packing_line.rides = response.packing_line.rides;
            return true;
        } else {
            return false;
        }

    }

    /**
     * Loads the demand of the whole selected station into current_packing_station_demands;
     * getFullStationReplacement and searchForReplacement write the same field, so the last of them
     * to succeed wins.
     */
    public static Boolean getFullStationDemand() {

        String url = Core.getInstance().httpRoot+"/api/packing_lines/"+Core.getInstance().current_packing_line.id+"/packing_stations/"+Core.getInstance().current_packing_station.id+"/demand";
               
        String body = "?token=" + Core.getInstance().current_user.spree_api_key;
    
        String data = http(url,body,"get");
        
        System.out.println(data);
        
        Gson gson = new Gson();
        DemandsResponse response = gson.fromJson(data, DemandsResponse.class);
        if (response != null && response.errors == null && response.demands.length > 0) {
            Core.getInstance().current_packing_station_demands = response.demands;
            return true;
        } else {
            return false;
        }

    }    
    
    /**
     * Same flow as getFullStationDemand but against the replacement endpoint; an empty result
     * returns false and keeps the previous demands.
     */
    public static Boolean getFullStationReplacement() {

        String url = Core.getInstance().httpRoot+"/api/packing_lines/"+Core.getInstance().current_packing_line.id+"/packing_stations/"+Core.getInstance().current_packing_station.id+"/replacement";
               
        String body = "?token=" + Core.getInstance().current_user.spree_api_key;
    
        String data = http(url,body,"get");
        
        System.out.println(data);
        
        Gson gson = new Gson();
        DemandsResponse response = gson.fromJson(data, DemandsResponse.class);
        if (response != null && response.errors == null && response.demands.length > 0) {
            Core.getInstance().current_packing_station_demands = response.demands;
            return true;
        } else {
            return false;
        }

    }
    
    /**
     * Searches the station's replacement endpoint by SKU and by name substring and, when matches
     * exist, replaces current_packing_station_demands with them.
     */
    public static Boolean searchForReplacement(String sku, String name) {

        String url = Core.getInstance().httpRoot+"/api/packing_lines/"+Core.getInstance().current_packing_line.id+"/packing_stations/"+Core.getInstance().current_packing_station.id+"/search_replacement";
               
        // %5B and %5D are the percent-encoded square brackets of the q[...] parameter keys. The
        // sku and name values are URL-encoded, so a null value is sent as the text "null".
        String body = "?token=" + Core.getInstance().current_user.spree_api_key+
                "&q%5Bwith_variant_sku_cont%5D="+urlEncode(sku)+
                "&q%5Bname_cont%5D="+urlEncode(name);
    
        String data = http(url,body,"get");
        
        System.out.println(data);
        
        Gson gson = new Gson();
        DemandsResponse response = gson.fromJson(data, DemandsResponse.class);
        if (response != null && response.errors == null && response.demands.length > 0) {
            Core.getInstance().current_packing_station_demands = response.demands;
            return true;
        } else {
            return false;
        }

    }
    
    /**
     * Reloads the ride whose id is in Core.current_ride, scoped to the current station, and swaps
     * in the server's ride object.
     */
    public static Boolean getRide() {
        
        String url = Core.getInstance().httpRoot+"/api/rides/"+Core.getInstance().current_ride.id;
               
        String body = "?token=" + Core.getInstance().current_user.spree_api_key
                + "&packing_station_id=" + Core.getInstance().current_packing_station.id;
    
        String data = http(url,body,"get");
        
        System.out.println(data);
        
        Gson gson = new Gson();
        RideResponse response = gson.fromJson(data, RideResponse.class);
        if (response != null && response.errors == null && response.ride != null) {
            // The whole object is replaced, so demands attached earlier by getCurrentRideDemand
            // are lost unless the reply carries its own.
            Core.getInstance().current_ride = response.ride;
            return true;
        } else {
            return false;
        }
        
    }

    /**
     * Uses the same demand endpoint as getFullStationDemand, but the ride_id parameter narrows it
     * to one ride, and the result is stored on current_ride instead of the station field.
     */
    public static Boolean getCurrentRideDemand() {
        
        String url = Core.getInstance().httpRoot+"/api/packing_lines/"+Core.getInstance().current_packing_line.id+"/packing_stations/"+Core.getInstance().current_packing_station.id+"/demand";

        String body = "?token=" + Core.getInstance().current_user.spree_api_key
                + "&ride_id=" + Core.getInstance().current_ride.id;
    
        String data = http(url,body,"get");
        
        System.out.println(url+body);
        
        Gson gson = new Gson();
        DemandsResponse response = gson.fromJson(data, DemandsResponse.class);
        if (response != null && response.errors == null && response.demands.length > 0) {
            // A reply with no demands returns false and leaves the ride's previous demands
            // untouched.
            Core.getInstance().current_ride.demands = response.demands;
            return true;
        } else {
            return false;
        }
        
    }
    
    /**
     * Links a scanned box to a delivery; delivery_id and the Core ids are written into the JSON
     * unquoted, so they must already be valid JSON values.
     */
    public static Boolean attachBoxToDelivery(String boxBarcode, String delivery_id) {
        
        // The barcode is a path segment, so the form-encoded "+" for a space becomes "%20": "AB
        // 12" encodes to "AB+12" and is sent as "AB%2012"; a literal plus was already encoded as
        // %2B and is unaffected.
        String url = Core.getInstance().httpRoot+"/api/boxes/"+urlEncode(boxBarcode).replace("+", "%20");
               
        String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key +
                "\", \"delivery_id\":" + delivery_id +
                ", \"packing_line_id\":" + Core.getInstance().current_packing_line.id +
                ", \"packing_station_id\":" + Core.getInstance().current_packing_station.id +
                ", \"ride_id\":" + Core.getInstance().current_ride.id + "}";
        
        String data = http(url,body,"put");
        
        Gson gson = new Gson();
        BoxResponse response = gson.fromJson(data, BoxResponse.class);
        if(response != null && response.errors == null && response.delivery != null) {
            Core.getInstance().current_delivery = response.delivery;
            Core.getInstance().current_box = response.box;
            // Keeps current_ride.deliveries in step by replacing every entry whose id matches the
            // returned delivery, ignoring case; no match leaves the array unchanged.
            for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
                if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
                    Core.getInstance().current_ride.deliveries[i] = response.delivery;
                }
            }
            return true;
        } else {
            // Only this method records last_error: the server's errors value when a reply was
            // parsed, otherwise the "error_no_connection" key for a missing or empty body.
            Core.getInstance().last_error = response != null ? response.errors : "error_no_connection";
            return false;
        }
        
    }
    
    /**
     * Mirrors attachBoxToDelivery against the release endpoint with the same body, but leaves
     * last_error untouched on failure.
     */
    public static Boolean releaseBox(String boxBarcode, String delivery_id) {
        
        String url = Core.getInstance().httpRoot+"/api/boxes/"+urlEncode(boxBarcode).replace("+", "%20")+"/release";
               
        String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key +
                "\", \"delivery_id\":" + delivery_id +
                ", \"packing_line_id\":" + Core.getInstance().current_packing_line.id +
                ", \"packing_station_id\":" + Core.getInstance().current_packing_station.id +
                ", \"ride_id\":" + Core.getInstance().current_ride.id + "}";
        
        String data = http(url,body,"put");
        
        System.out.println(data);
        
        Gson gson = new Gson();
        BoxResponse response = gson.fromJson(data, BoxResponse.class);
        if(response != null && response.errors == null && response.delivery != null) {
            Core.getInstance().current_delivery = response.delivery;
            Core.getInstance().current_box = response.box;
            // Same delivery sync as in attachBoxToDelivery, so the ride shows the released box
            // state without reloading.
            for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
                if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
                    Core.getInstance().current_ride.deliveries[i] = response.delivery;
                }
            }
            return true;
        } else {
            return false;
        }
        
    }
    
    /**
     * Records the weighing locally before telling the server; if the entry cannot be stored, no
     * request is sent and false is returned. The entry reads Core's current_item,
     * current_delivery, current_box and current_balance, while the request targets the item
     * argument.
     */
    public static Boolean updateLineItem(LineItem item, float item_weight_in_gramms, long time_to_pack, boolean skip_item, float real_balance_weight, float tara_weight, float item_weight_in_kilos, boolean remove_from_packing) {

        //Build and store alibi entry for current line-item-update
        AlibiEntry alibiEntry = new AlibiEntry("0", Core.getInstance().current_delivery.id, Core.getInstance().current_delivery.order.id, Core.getInstance().current_box.ean, Core.getInstance().current_item.id, Core.getInstance().current_item.name, getCurrentTimeStamp(), Core.getInstance().current_balance.name, Core.getInstance().current_packing_station.id, Core.getInstance().current_packing_station.name, Core.getInstance().weightFormater.format(real_balance_weight), Core.getInstance().weightFormater.format(tara_weight), Core.getInstance().weightFormater.format(item_weight_in_kilos), Core.getInstance().weightFormater.format(item_weight_in_gramms), Core.getInstance().moneyFormater.format(Core.getInstance().current_item.current_total), Core.getInstance().weightFormater.format(Core.getInstance().current_item.quantity), Boolean.toString(Core.getInstance().current_item.is_balancing), Core.getInstance().moneyFormater.format(Core.getInstance().current_item.offer_price), "");
        // The signature is computed only after every field has been set in the constructor, then
        // the signed entry is handed to alibiStorage.
        alibiEntry.updateSignature();
        
        // Storing comes first, so a saved entry remains even when the following server request
        // fails and the method returns false.
        if(Core.getInstance().alibiStorage.storeEntry(alibiEntry)) {
            
            //Send line item update to server
            String url = Core.getInstance().httpRoot+"/api/line_items/"+item.id;
               
            // Float and long values are appended with Java's toString, so 250 grams is sent as
            // 250.0; sku goes through Gson to get quoting, while discount is inserted raw.
            String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key +
                    "\", \"time_to_pack\":" + time_to_pack +
                    ", \"weight_in_gramms\":" + item_weight_in_gramms +
                    ", \"packing_station_id\":" + Core.getInstance().current_packing_station.id +
                    ", \"skip_item\":" + skip_item + 
                    ", \"remove_from_packing\":" + remove_from_packing + 
                    ", \"discount\":" + item.discount +
                    ", \"sku\":" + new Gson().toJson(item.sku) + "}";        

            String data = http(url,body,"put");

            System.out.println(data);

            Gson gson = new Gson();
            LineItemResponse response = gson.fromJson(data, LineItemResponse.class);
            // Success requires a delivery in the reply; that delivery becomes current_delivery and
            // replaces its match in the current ride.
            if(response != null && response.errors == null && response.delivery != null) {
                Core.getInstance().current_delivery = response.delivery;
                for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
                    if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
                        Core.getInstance().current_ride.deliveries[i] = response.delivery;
                    }
                }
                return true;
            } else {
                return false;
            }
            
        } else {
            return false;
        }
        
    }
    
    /**
     * Creates an adjustment with the given label on a line item; the reply's delivery replaces
     * current_delivery and its match in current_ride.deliveries.
     */
    public static Boolean addAdjustment(LineItem item, String label) {
        
        String url = Core.getInstance().httpRoot+"/api/line_items/"+item.id+"/create_adjustment";
               
        // Here packing_station_id is sent as a quoted JSON string, whereas the box and line item
        // updates send it unquoted.
        String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key +
                "\", \"packing_station_id\":\"" + Core.getInstance().current_packing_station.id +
                "\", \"adjustment_label\":" + new Gson().toJson(label) + "}";

        String data = http(url,body,"put");
        
        System.out.println(data);
        
        Gson gson = new Gson();
        LineItemResponse response = gson.fromJson(data, LineItemResponse.class);
        if(response != null && response.errors == null && response.delivery != null) {
            Core.getInstance().current_delivery = response.delivery;
            for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
                if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
                    Core.getInstance().current_ride.deliveries[i] = response.delivery;
                }
            }
            return true;
        } else {
            return false;
        }
        
    }
    
    /**
     * Removes one adjustment by id and refreshes the delivery the same way addAdjustment does.
     */
    public static Boolean removeAdjustment(LineItem item, Adjustment adjustment) {
        
        String url = Core.getInstance().httpRoot+"/api/line_items/"+item.id+"/remove_adjustment";
               
        // The adjustment id is wrapped in quotes by hand without escaping, so it is sent as a JSON
        // string exactly as held.
        String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key +
                "\", \"packing_station_id\":\"" + Core.getInstance().current_packing_station.id +
                "\", \"adjustment_id\":\"" + adjustment.id + "\"}";
        
        String data = http(url,body,"put");
        
        System.out.println(data);
        
        Gson gson = new Gson();
        LineItemResponse response = gson.fromJson(data, LineItemResponse.class);
        if(response != null && response.errors == null && response.delivery != null) {
            Core.getInstance().current_delivery = response.delivery;
            for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
                if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
                    Core.getInstance().current_ride.deliveries[i] = response.delivery;
                }
            }
            return true;
        } else {
            return false;
        }
        
    }
    
    /**
     * Splits a line item so that pack_later_quantity units are packed later, then adopts the
     * server's updated delivery.
     */
    public static Boolean splitItem(LineItem item, String pack_later_quantity) {
        
        String url = Core.getInstance().httpRoot+"/api/line_items/"+item.id+"/split";
               
        // Gson serializes the String as a JSON string, so a quantity of "2" is sent as "2" in
        // quotes, not as the number 2.
        String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key +
                "\", \"packing_station_id\":\"" + Core.getInstance().current_packing_station.id +
                "\", \"pack_later_quantity\":" + new Gson().toJson(pack_later_quantity) + "}";
        
        String data = http(url,body,"put");
        
        System.out.println(data);
        
        Gson gson = new Gson();
        LineItemResponse response = gson.fromJson(data, LineItemResponse.class);
        if(response != null && response.errors == null && response.delivery != null) {
            Core.getInstance().current_delivery = response.delivery;
            for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
                if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
                    Core.getInstance().current_ride.deliveries[i] = response.delivery;
                }
            }
            return true;
        } else {
            return false;
        }
        
    }
    
    /**
     * Skips several line items in one request and refreshes the current delivery and its entry in
     * the ride from the reply.
     */
    public static Boolean skipItems(String[] items_to_skip) {
        
        String url = Core.getInstance().httpRoot+"/api/line_items/skip_multiple_items";
               
        // Arrays.toString yields "[a, b]" with unquoted elements, "[]" for an empty array and
        // "null" for a null array.
        String body = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key +
                "\", \"packing_station_id\":\"" + Core.getInstance().current_packing_station.id +
                "\", \"line_items_to_skip\":" + Arrays.toString(items_to_skip) + "}";

        String data = http(url,body,"put");
        
        System.out.println(data);
        
        Gson gson = new Gson();
        LineItemResponse response = gson.fromJson(data, LineItemResponse.class);
        if(response != null && response.errors == null && response.delivery != null) {
            Core.getInstance().current_delivery = response.delivery;
            for (int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
                if(response.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
                    Core.getInstance().current_ride.deliveries[i] = response.delivery;
                }
            }
            return true;
        } else {
            return false;
        }
        
    }
    
    /**
     * Formats the current moment in the JVM's default time zone as year-month-day and 24-hour time
     * to the second, with no zone marker, for the alibi entry.
     */
    private static String getCurrentTimeStamp() {
        // A new SimpleDateFormat per call means no formatter instance is shared between callers,
        // since that class keeps mutable state while formatting.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        String strDate = sdfDate.format(now);
        return strDate;
    }
    
}
