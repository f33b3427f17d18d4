/*
 * Stand-in for the web services the app calls by name, none of which can be had here: the config
 * host, the library's catalogue, events and account services, the vendor's push registration and
 * icons, the forms service and the account-notices service. One HTTPS server on 127.0.0.1:443
 * plays every host; the JVM that runs the app reaches it through the hosts file and trust store
 * that the build hands to it (see README.md). It holds real state, loaded from the data files in
 * stubs/server/data (catalogue, patrons, events), and serves the app's own raw config files.
 *
 * Surefire registers it as a JUnit listener, so it starts with the tests (and the start command)
 * and stops with their JVM.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer extends RunListener {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final int RENEWAL_LIMIT = 2;

    private static HttpsServer server;
    private static boolean down;
    private static JsonArray catalog;
    private static JsonArray patrons;
    private static JsonArray events;
    private static JsonArray libraries;
    private static final List<Map<String, String>> registrations = new ArrayList<>();
    private static final List<String> forms = new ArrayList<>();

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    /**
     * Returns at once if already listening. The reset runs before the port opens.
     */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        reset();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    /** Brings every service back to the state of the data files, up and with empty logs. */
    public static synchronized void reset() {
        // Reloaded from the files each time, so renewals, holds and checkouts made since last only
        // until the next reset.
        catalog = readData(data("catalog.json")).getAsJsonArray();
        patrons = readData(data("patrons.json")).getAsJsonArray();
        events = readData(data("events.json")).getAsJsonArray();
        libraries = readData(Paths.get(System.getProperty("standin.config"), "library.json"))
                .getAsJsonObject().getAsJsonArray("libraries");
        // Checkout dates are rebuilt relative to today, so dueInDays -3 makes an item three days
        // overdue whenever the tests run. Each checkout needs both day counts.
        LocalDate today = LocalDate.now();
        for (JsonElement p : patrons) {
            for (JsonElement c : p.getAsJsonObject().getAsJsonArray("checkouts")) {
                JsonObject checkout = c.getAsJsonObject();
                checkout.addProperty("checkoutDate", today.minusDays(checkout.get("checkedOutDaysAgo").getAsInt()).toString());
                checkout.addProperty("dueDate", today.plusDays(checkout.get("dueInDays").getAsInt()).toString());
            }
        }
        registrations.clear();
        forms.clear();
        down = false;
    }

    /** While down, every connection is closed without an answer. */
    public static synchronized void setDown(boolean isDown) {
        down = isDown;
    }

    /** The push registrations received, each as its form fields. */
    public static synchronized List<Map<String, String>> registrations() {
        return new ArrayList<>(registrations);
    }

    /** The card forms accepted, each as the JSON text posted. */
    public static synchronized List<String> forms() {
        return new ArrayList<>(forms);
    }

    private static Path data(String name) {
        return Paths.get(System.getProperty("standin.data"), name);
    }

    private static JsonElement readData(Path file) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ROUTING

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        // Synchronized with reset and the other hooks, so requests are served one at a time and
        // never meet a half-done reset.
        try {
            // The client sees the connection drop, never an HTTP status.
            if (down) {
                exchange.close();
                return;
            }
            // Routing matches the bare host, so "host:443" becomes "host". A missing Host header
            // throws and is answered with 500.
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(decode(new String(body, StandardCharsets.UTF_8)));
            }

            if (host.equals("webservices.mobile-app.example") && path.startsWith("/configurations/library/")) {
                Path file = Paths.get(System.getProperty("standin.config"), path.substring(path.lastIndexOf('/') + 1));
                if (Files.isRegularFile(file)) {
                    send(exchange, 200, "application/json", Files.readAllBytes(file));
                } else {
                    sendText(exchange, 404, "Not found");
                }
            } else if (host.equals("webservices.library-api.example") && path.startsWith("/covers/")) {
                send(exchange, 200, "image/png", image(path, 80, 120));
            } else if (host.equals("webservices.library-api.example")) {
                // The first path segment is dropped, so "/v1/search/" is routed as "/search/".
                libraryApi(exchange, path.replaceFirst("^/[^/]+/", "/"), params);
            } else if (host.equals("services.appvendor.example") && path.startsWith("/configurations/catalog/icons/")) {
                send(exchange, 200, "image/png", image(path, 64, 64));
            } else if (host.equals("services.appvendor.example") && path.equals("/v1/register/")) {
                registrations.add(params);
                sendText(exchange, 200, "OK");
            } else if (host.equals("webservices.formsvendor.example") && path.equals("/v1/cardform/")) {
                cardForm(exchange, new String(body, StandardCharsets.UTF_8));
            } else if (host.equals("webservices.capiramobile.com") && path.equals("/v1/beacons/")) {
                JsonObject patron = patron(params);
                if (!knownLibrary(params.get("code")) || patron == null) {
                    sendText(exchange, 401, "Invalid barcode or PIN");
                } else {
                    JsonObject answer = new JsonObject();
                    answer.add("messages", patron.getAsJsonArray("notices"));
                    sendJson(exchange, 200, answer);
                }
            } else {
                sendText(exchange, 404, "Not found");
            }
        } catch (RuntimeException e) {
            // Malformed JSON, a missing field or an amount that does not parse all end here as 500
            // with the exception text.
            sendText(exchange, 500, e.toString());
        }
    }

    private static void libraryApi(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        if (!knownLibrary(params.get("code"))) {
            sendText(exchange, 400, "Unknown library code");
        } else if (path.equals("/search/")) {
            search(exchange, params);
        } else if (path.equals("/search/details/")) {
            JsonObject item = find(catalog, "recordId", params.get("id"));
            if (item == null) {
                sendText(exchange, 404, "No such record");
            } else {
                JsonObject answer = new JsonObject();
                answer.addProperty("html", detailsHtml(item));
                sendJson(exchange, 200, answer);
            }
        } else if (path.equals("/search/isbn/")) {
            JsonObject item = find(catalog, "isbn", params.getOrDefault("isbn", "").replace("-", ""));
            JsonObject answer = new JsonObject();
            answer.addProperty("result", item != null);
            if (item != null) answer.add("item", describe(item));
            sendJson(exchange, 200, answer);
        } else if (path.equals("/events/")) {
            String query = params.getOrDefault("query", "").toLowerCase(Locale.ROOT);
            String library = params.getOrDefault("library", "");
            JsonArray found = new JsonArray();
            for (JsonElement e : events) {
                JsonObject event = e.getAsJsonObject();
                String text = (text(event, "title") + " " + text(event, "summary")).toLowerCase(Locale.ROOT);
                if (text.contains(query) && (library.isEmpty() || library.equalsIgnoreCase(text(event, "library")))) {
                    found.add(event);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("events", found);
            sendJson(exchange, 200, answer);
        } else if (path.startsWith("/account/")) {
            account(exchange, path.substring("/account/".length()).replace("/", ""), params);
        } else {
            sendText(exchange, 404, "Not found");
        }
    }

    // CATALOGUE

    private static void search(HttpExchange exchange, Map<String, String> params) throws IOException {
        String query = params.getOrDefault("query", "");
        boolean availableOnly = query.startsWith("LIMITAVAIL");
        if (availableOnly) query = query.substring("LIMITAVAIL".length());
        String material = params.getOrDefault("material", "");
        String scope = params.getOrDefault("scope", "");

        JsonArray results = new JsonArray();
        for (JsonElement e : catalog) {
            JsonObject item = e.getAsJsonObject();
            String text = String.join(" ", text(item, "title"), text(item, "author"), text(item, "publisher"),
                    text(item, "isbn")).toLowerCase(Locale.ROOT);
            boolean matches = true;
            // An empty query splits to one empty term, which every record contains.
            for (String term : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                matches &= text.contains(term);
            }
            matches &= material.isEmpty() || material.equalsIgnoreCase(text(item, "material"));
            matches &= scope.isEmpty() || scope.equalsIgnoreCase(text(item, "location"));
            // A digital record passes with no copy free. isDigital is read only in that case.
            matches &= !availableOnly || availableCopies(item) > 0 || item.get("isDigital").getAsBoolean();
            if (matches) results.add(describe(item));
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        sendJson(exchange, 200, answer);
    }

    /** A record as the catalogue answers it: without its copies, with its cover's address. */
    private static JsonObject describe(JsonObject item) {
        JsonObject result = item.deepCopy();
        result.remove("copies");
        result.addProperty("coverImage", "https://webservices.library-api.example/covers/" + text(item, "recordId") + ".png");
        if (!result.has("link")) {
            result.addProperty("link", "https://search.catalog.example/record/" + text(item, "recordId"));
        }
        return result;
    }

    private static String detailsHtml(JsonObject item) {
        return "<h2>" + escape(text(item, "title")) + "</h2><p>" + escape(text(item, "author")) + "</p><p>"
                + escape(text(item, "publisher")) + "</p><p>Call number: " + escape(text(item, "callNumber"))
                + "</p><p>" + availableCopies(item) + " of " + item.getAsJsonArray("copies").size()
                + " copies available at " + escape(text(item, "location")) + "</p>";
    }

    private static int availableCopies(JsonObject item) {
        int available = 0;
        for (JsonElement copy : item.getAsJsonArray("copies")) {
            if (copy.getAsJsonObject().get("available").getAsBoolean()) available++;
        }
        return available;
    }

    // ACCOUNTS

    private static void account(HttpExchange exchange, String action, Map<String, String> params) throws IOException {
        JsonObject patron = patron(params);
        JsonObject answer = new JsonObject();
        if (patron == null) {
            if (action.equals("validate")) {
                answer.addProperty("result", false);
                sendJson(exchange, 200, answer);
            } else {
                sendText(exchange, 401, "Invalid barcode or PIN");
            }
            return;
        }
        String blocked = patron.has("blockingMessage") ? text(patron, "blockingMessage") : null;
        LocalDate today = LocalDate.now();

        switch (action) {
            case "validate":
                answer.addProperty("result", blocked == null);
                if (blocked != null) {
                    answer.addProperty("blockingMessage", blocked);
                } else {
                    JsonObject account = new JsonObject();
                    for (String key : new String[]{"name", "barcode", "expirationDate", "homeLibrary", "pickupLibrary"}) {
                        account.addProperty(key, text(patron, key));
                    }
                    account.addProperty("totalFines", totalFines(patron));
                    answer.add("patron", account);
                }
                break;
            case "checkouts":
            case "history":
            case "holds":
            case "bills":
                answer.addProperty("totalFines", totalFines(patron));
                answer.add("items", items(patron, action, today));
                break;
            case "manage":
                manage(patron, params.getOrDefault("action", ""), params.getOrDefault("items", ""), answer);
                break;
            case "request":
                request(patron, blocked, params, answer);
                break;
            case "checkout":
                checkout(patron, blocked, params.getOrDefault("item", ""), today, answer);
                break;
            default:
                sendText(exchange, 404, "Not found");
                return;
        }
        sendJson(exchange, 200, answer);
    }

    private static JsonObject patron(Map<String, String> params) {
        JsonObject patron = find(patrons, "barcode", params.get("barcode"));
        if (patron == null || !text(patron, "password").equals(params.get("password"))) return null;
        return patron;
    }

    private static JsonArray items(JsonObject patron, String action, LocalDate today) {
        JsonArray items = new JsonArray();
        for (JsonElement e : patron.getAsJsonArray(action)) {
            JsonObject entry = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            if (!action.equals("bills")) {
                item.addProperty("recordId", text(entry, "recordId"));
                item.addProperty("title", text(find(catalog, "recordId", text(entry, "recordId")), "title"));
            }
            if (action.equals("checkouts")) {
                LocalDate due = LocalDate.parse(text(entry, "dueDate"));
                item.addProperty("status", "Due " + due.format(DAY));
                item.addProperty("checkoutDate", LocalDate.parse(text(entry, "checkoutDate")).format(DAY));
                item.addProperty("isOverdue", due.isBefore(today));
            } else if (action.equals("history")) {
                item.addProperty("status", "Returned");
                item.addProperty("checkoutDate", text(entry, "checkoutDate"));
                item.addProperty("isOverdue", false);
            } else if (action.equals("holds")) {
                boolean frozen = entry.get("isFrozen").getAsBoolean();
                item.addProperty("status", frozen ? "Frozen" : text(entry, "status"));
                item.addProperty("isReady", entry.get("isReady").getAsBoolean());
                item.addProperty("isFrozen", frozen);
            } else {
                item.addProperty("description", text(entry, "description"));
                item.addProperty("amount", text(entry, "amount"));
            }
            items.add(item);
        }
        return items;
    }

    private static double totalFines(JsonObject patron) {
        double total = 0;
        for (JsonElement bill : patron.getAsJsonArray("bills")) {
            total += Double.parseDouble(text(bill.getAsJsonObject(), "amount").replace("$", ""));
        }
        return total;
    }

    /** Renews, cancels, freezes or unfreezes each record; the result is true only if all succeed. */
    private static void manage(JsonObject patron, String action, String recordIds, JsonObject answer) {
        List<String> done = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        for (String recordId : recordIds.split(",")) {
            String title = text(find(catalog, "recordId", recordId), "title");
            JsonObject entry = find(patron.getAsJsonArray(action.equals("renew") ? "checkouts" : "holds"), "recordId", recordId);
            if (entry == null || !(action.equals("renew") || action.equals("cancel") || action.equals("freeze") || action.equals("unfreeze"))) {
                refused.add(title + " (not on your account)");
            } else if (action.equals("renew")) {
                if (entry.get("renewals").getAsInt() >= RENEWAL_LIMIT) {
                    refused.add(title + " (renewal limit reached)");
                } else {
                    // Adds 14 days to the current due date, not to today. A third renewal is
                    // refused.
                    entry.addProperty("dueDate", LocalDate.parse(text(entry, "dueDate")).plusDays(14).toString());
                    entry.addProperty("renewals", entry.get("renewals").getAsInt() + 1);
                    done.add(title);
                }
            } else if (action.equals("cancel")) {
                patron.getAsJsonArray("holds").remove(entry);
                done.add(title);
            } else if (action.equals("freeze") && entry.get("isReady").getAsBoolean()) {
                refused.add(title + " (ready for pickup)");
            } else {
                entry.addProperty("isFrozen", action.equals("freeze"));
                done.add(title);
            }
        }
        String verb = action.equals("renew") ? "Renewed" : action.equals("cancel") ? "Cancelled" : action.equals("freeze") ? "Frozen" : "Unfrozen";
        String message = done.isEmpty() ? "" : verb + ": " + String.join(", ", done) + ".";
        if (!refused.isEmpty()) message = (message + " Not " + verb.toLowerCase(Locale.ROOT) + ": " + String.join(", ", refused) + ".").trim();
        answer.addProperty("result", refused.isEmpty());
        answer.addProperty("message", message);
    }

    private static void request(JsonObject patron, String blocked, Map<String, String> params, JsonObject answer) {
        JsonObject item = find(catalog, "recordId", params.get("recordId"));
        String refusal = blocked != null ? blocked
                : item == null ? "This record could not be found."
                : !item.get("isRequestable").getAsBoolean() ? "This item cannot be requested."
                : find(patron.getAsJsonArray("holds"), "recordId", params.get("recordId")) != null
                        ? "You already have a request on this item." : null;
        answer.addProperty("result", refusal == null);
        if (refusal != null) {
            answer.addProperty("message", refusal);
            return;
        }
        String volume = params.getOrDefault("volume", "");
        JsonObject hold = new JsonObject();
        hold.addProperty("recordId", text(item, "recordId"));
        hold.addProperty("status", "Pending, pickup location " + params.get("pickupLocation") + (volume.isEmpty() ? "" : ", volume " + volume));
        hold.addProperty("isReady", false);
        hold.addProperty("isFrozen", false);
        patron.getAsJsonArray("holds").add(hold);
        answer.addProperty("message", "Your request for " + text(item, "title") + " has been placed.");
    }

    private static void checkout(JsonObject patron, String blocked, String itemBarcode, LocalDate today, JsonObject answer) {
        JsonObject item = null;
        JsonObject copy = null;
        for (JsonElement e : catalog) {
            JsonObject found = find(e.getAsJsonObject().getAsJsonArray("copies"), "barcode", itemBarcode);
            if (found != null) {
                item = e.getAsJsonObject();
                copy = found;
            }
        }
        String refusal = blocked != null ? blocked
                : copy == null ? "This item barcode is not in the catalogue."
                : !copy.get("available").getAsBoolean() ? "This item is already checked out." : null;
        answer.addProperty("result", refusal == null);
        if (refusal != null) {
            answer.addProperty("message", refusal);
            return;
        }
        copy.addProperty("available", false);
        // Loans run 21 days. The copy stays unavailable until the next reset.
        LocalDate due = today.plusDays(21);
        JsonObject checkout = new JsonObject();
        checkout.addProperty("recordId", text(item, "recordId"));
        checkout.addProperty("barcode", itemBarcode);
        checkout.addProperty("checkoutDate", today.toString());
        checkout.addProperty("dueDate", due.toString());
        checkout.addProperty("renewals", 0);
        patron.getAsJsonArray("checkouts").add(checkout);
        answer.addProperty("message", "Checked out.");
        answer.addProperty("title", text(item, "title"));
        answer.addProperty("dueDate", due.format(DAY));
    }

    // FORMS

    /** Accepts a complete card form: library, names, e-mail, both photos as PNG data, and for a
     * renewal the number of a known card. */
    private static void cardForm(HttpExchange exchange, String body) throws IOException {
        JsonObject form = JsonParser.parseString(body).getAsJsonObject();
        JsonObject data = form.getAsJsonObject("formData");
        JsonObject photos = form.getAsJsonObject("formPhotos");
        String refusal = null;
        // Every check runs, and a later refusal replaces an earlier one.
        if (!knownLibrary(text(form, "code"))) refusal = "Unknown library code";
        for (String field : new String[]{"First Name", "Last Name", "Email Address"}) {
            if (text(data, field).isEmpty()) refusal = field + " is required";
        }
        if (text(data, "Application Type").equals("RENEWAL")
                && find(patrons, "barcode", text(data, "Library Card Number")) == null) {
            refusal = "No such library card to renew";
        }
        for (String photo : new String[]{"Photo ID", "Recent Utility Bill"}) {
            String value = text(photos, photo);
            if (!value.startsWith("data:image/png;base64,")
                    || Base64.getMimeDecoder().decode(value.substring("data:image/png;base64,".length()))[1] != 'P') {
                refusal = photo + " must be a PNG photograph";
            }
        }
        if (refusal != null) {
            sendText(exchange, 400, refusal);
        } else {
            forms.add(body);
            sendText(exchange, 200, "{\"result\":true}");
        }
    }

    // HELPERS

    private static boolean knownLibrary(String code) {
        return find(libraries, "code", code) != null;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && value.equals(o.get(key).getAsString())) return o;
        }
        return null;
    }

    private static String text(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** A plain image of one colour, taken from the name asked for. */
    private static byte[] image(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The hue comes from the low 16 bits of the path's hash, so a path always gets the same
        // colour. A value of 32768 gives hue 0.5.
        Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.8f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        send(exchange, status, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
