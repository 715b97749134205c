/*
 * Answers every request from in-memory maps through one synchronized handler; as an OAuth 2.0 and
 * OpenID Connect provider it checks and returns less than those standards ask, in the places noted
 * below.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the ERP server and its OpenID Connect provider, which can't be had here. It keeps
 * its state in memory and reads stubs/server/erp-data.json (the user, sites, menus, processes) and
 * the try-me assets' items, values, the details shown with a saved value, and COUNT_PART's
 * configuration.
 *
 * The provider: GET /IdentityProviderInfo, GET /authorize (signs the data file's user in at once
 * and redirects with a code bound to the PKCE challenge), POST /token (authorization_code with an
 * S256 code_verifier, or refresh_token). The resources, behind the bearer token: POST or PUT
 * /ScanIt.ProcessMenu, ScanIt.SwitchSite, ScanIt.ParkedSession, ScanIt.Session, ScanIt.Lov,
 * ScanIt.BlobResource with the request's parameters as a JSON object; each answers a JSON array.
 *
 * Start it from the project's folder with:
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.ErpServer -Dexec.args=PORT
 */
public final class ErpServer {

    private static final String ERROR = "ORA-20110: DataCapture.Save: ";

    private final HttpServer http;
    private final JsonObject data;
    private final Map<String, JsonObject> items = new HashMap<>();
    private final Map<String, List<JsonObject>> values = new HashMap<>();
    private final Map<String, List<JsonObject>> details = new HashMap<>();
    private final Map<String, List<JsonObject>> steps = new HashMap<>();
    private final Map<Integer, Session> sessions = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> blobs = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int lastSessionId;
    private int lastBlobId;

    /** A data capture session: the index of its current step and the values saved so far. */
    private static final class Session {
        int id;
        String processId, configId, processName, site, status = "ACTIVE", date;
        int step, version;
        final List<Object[]> saved = new ArrayList<>();
    }

    /** A request the server refuses with an HTTP status. */
    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("ERP stand-in on http://127.0.0.1:" + start(Integer.parseInt(args[0])).getPort());
    }

    /** Starts the stand-in on 127.0.0.1 at the port; 0 takes a free one. */
    public static ErpServer start(int port) throws IOException {
        return new ErpServer(port, "stubs/server/erp-data.json", "src/main/assets/tryme");
    }

    private ErpServer(int port, String dataFile, String tryMe) throws IOException {
        data = read(dataFile).getAsJsonObject();
        for (JsonElement item : join(read(tryMe + "/dataitem.txt"), data.get("dataItems"))) {
            items.put(string(item, "itemId"), item.getAsJsonObject());
        }
        group(read(tryMe + "/dataitemvalue.txt").getAsJsonArray(), "type", values);
        group(read(tryMe + "/dataitemdetail.txt").getAsJsonArray(), "dataItemId", details);
        Map<String, JsonObject> configurations = new LinkedHashMap<>();
        for (JsonElement row : join(read(tryMe + "/processconfiguration.txt"), data.get("processConfigurations"))) {
            JsonObject merged = configurations.computeIfAbsent(string(row, "processId") + "/" + string(row, "itemId"), k -> new JsonObject());
            row.getAsJsonObject().entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
        }
        group(configurations.values(), "processId", steps);
        steps.values().forEach(list -> list.sort((a, b) -> a.get("itemOrder").getAsInt() - b.get("itemOrder").getAsInt()));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Refused e) {
                reply(exchange, e.status, e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(exchange, 500, e.toString());
            }
        });
        http.start();
    }

    /** Adds each row to the list of its key's value. */
    private static void group(Iterable<? extends JsonElement> rows, String key, Map<String, List<JsonObject>> groups) {
        for (JsonElement row : rows) {
            groups.computeIfAbsent(string(row, key), k -> new ArrayList<>()).add(row.getAsJsonObject());
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Makes every access token issued so far invalid, as if it had expired. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** Makes every refresh token issued so far unknown. */
    public synchronized void forgetRefreshTokens() {
        refreshTokens.clear();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.equals("/IdentityProviderInfo")) {
            JsonObject discovery = new JsonObject();
            discovery.addProperty("authorization_endpoint", base + "/authorize");
            discovery.addProperty("token_endpoint", base + "/token");
            JsonObject info = new JsonObject();
            info.addProperty("client_id", string(data, "clientId"));
            info.addProperty("resource_id", string(data, "resourceId"));
            info.addProperty("Discovery", discovery.toString());
            reply(exchange, 200, info.toString());
        } else if (path.equals("/authorize")) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            // Only S256 is accepted, where PKCE also defines plain; scope, state and nonce are not
            // read, redirect_uri is not matched to a registered one, and a bad request gets a
            // plain 400 here where OAuth 2.0 sends the error to a valid redirect_uri.
            if (!string(data, "clientId").equals(query.get("client_id")) || !"code".equals(query.get("response_type"))
                    || !"S256".equals(query.get("code_challenge_method")) || query.get("code_challenge") == null
                    || query.get("redirect_uri") == null) {
                throw new Refused(400, "invalid_request");
            }
            String code = newToken();
            codes.put(code, new String[] { query.get("code_challenge"), query.get("redirect_uri") });
            // The redirect carries only the code: OAuth 2.0 requires state to be sent back when
            // the request had it, and this stub never sends it.
            exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code);
            reply(exchange, 302, "");
        } else if (path.equals("/token")) {
            reply(exchange, 200, token(form(body(exchange)), base).toString());
        } else {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                throw new Refused(401, "Unauthorized");
            }
            reply(exchange, 200, resource(path.substring(1), exchange.getRequestMethod(),
                    JsonParser.parseString(body(exchange)).getAsJsonObject()).toString());
        }
    }

    private JsonObject token(Map<String, String> form, String base) {
        boolean valid;
        if ("authorization_code".equals(form.get("grant_type"))) {
            // Codes have no lifetime here, while OAuth 2.0 wants authorization codes to expire
            // shortly; each is still removed on its first use, as the standard asks.
            String[] grant = codes.remove(form.get("code"));
            valid = grant != null && string(data, "clientId").equals(form.get("client_id"))
                    && grant[1].equals(form.get("redirect_uri")) && grant[0].equals(s256(form.get("code_verifier")));
        } else {
            valid = "refresh_token".equals(form.get("grant_type")) && refreshTokens.remove(form.get("refresh_token"));
        }
        if (!valid) {
            throw new Refused(400, "{\"error\":\"invalid_grant\"}");
        }
        // The claims hold only sub, aud and iss; OpenID Connect requires exp and iat in every ID
        // token, and nonce when the request sent one.
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", string(data, "user"));
        claims.addProperty("aud", string(data, "clientId"));
        claims.addProperty("iss", base);
        JsonObject tokens = new JsonObject();
        // No expires_in is sent and access tokens have no lifetime: each stays valid until
        // expireAccessTokens clears the set or the server stops, unlike a provider's tokens, which
        // time out.
        tokens.addProperty("access_token", newToken());
        tokens.addProperty("refresh_token", newToken());
        // The ID token is unsigned, with alg none and an empty signature part, where a provider
        // normally signs it.
        tokens.addProperty("id_token", base64("{\"alg\":\"none\"}") + "." + base64(claims.toString()) + ".");
        tokens.addProperty("token_type", "Bearer");
        accessTokens.add(string(tokens, "access_token"));
        refreshTokens.add(string(tokens, "refresh_token"));
        return tokens;
    }

    private JsonArray resource(String name, String method, JsonObject params) {
        switch (name) {
        case "ScanIt.ProcessMenu":
            return menu(params);
        case "ScanIt.SwitchSite":
            JsonArray sites = new JsonArray();
            for (JsonElement site : data.getAsJsonArray("sites")) {
                sites.add(copy(site, "contract", "description"));
            }
            return sites;
        case "ScanIt.ParkedSession":
            return parkedSessions(params);
        case "ScanIt.Session":
            return array(session(params));
        case "ScanIt.Lov":
            return lov(params);
        case "ScanIt.BlobResource":
            return method.equals("PUT") ? array(storeBlob(params, string(params, "ContentTypeDb"), string(params, "Blob")))
                    : blob(params);
        default:
            throw new Refused(404, "No resource " + name);
        }
    }

    private JsonArray menu(JsonObject params) {
        JsonObject site = site(params.has("Site") ? string(params, "Site") : string(data.getAsJsonArray("sites").get(0), "contract"));
        JsonObject menu = new JsonObject();
        menu.add("items", new JsonArray());
        if (site == null) {
            return unknownSite(menu, params);
        }
        int folderId = integer(params, "FolderId");
        int[] grandParent = new int[1];
        JsonArray entries = folder(site.getAsJsonArray("menu"), folderId, 0, grandParent);
        if (entries == null) {
            return array(cloudError(menu, "ORA-20112: Menu.Get: Folder " + folderId + " does not exist"));
        }
        for (JsonElement entry : entries) {
            boolean isFolder = entry.getAsJsonObject().has("folderId");
            JsonObject item = new JsonObject();
            item.addProperty("LABEL", string(entry, "label"));
            item.addProperty("SUB_MENU", Boolean.toString(isFolder));
            item.addProperty("CAPTURE_MENU_ID", string(data, "menuId"));
            item.addProperty("CAPTURE_FOLDER_ID", isFolder ? string(entry, "folderId") : Integer.toString(folderId));
            item.addProperty("CAPTURE_GRAND_PARENT_ID", Integer.toString(grandParent[0]));
            item.addProperty("PROCESS_ID", isFolder ? "" : string(entry, "processId"));
            item.addProperty("CONFIG_ID", isFolder ? "" : string(entry, "configId"));
            menu.getAsJsonArray("items").add(item);
        }
        menu.addProperty("site", string(site, "contract"));
        menu.addProperty("menuId", string(data, "menuId"));
        menu.add("features", site.get("features"));
        if ("true".equals(string(params, "RequestAppKey"))) {
            menu.addProperty("scanditAppKey", string(data, "appKey"));
        }
        return array(menu);
    }

    /** The entries of folder id, 0 being the top; grandParent gets the folder that holds it. */
    private static JsonArray folder(JsonArray entries, int id, int parent, int[] grandParent) {
        if (id == 0) {
            return entries;
        }
        for (JsonElement entry : entries) {
            if (entry.getAsJsonObject().has("folderId")) {
                int folderId = integer(entry.getAsJsonObject(), "folderId");
                JsonArray inner = folderId == id ? entry.getAsJsonObject().getAsJsonArray("menu")
                        : folder(entry.getAsJsonObject().getAsJsonArray("menu"), id, folderId, grandParent);
                if (inner != null) {
                    grandParent[0] = folderId == id ? parent : grandParent[0];
                    return inner;
                }
            }
        }
        return null;
    }

    private JsonArray parkedSessions(JsonObject params) {
        if ("true".equals(string(params, "Activate"))) {
            JsonObject session = summary(existing(integer(params, "Id")));
            session.addProperty("activate", "true");
            return array(session);
        }
        if (site(string(params, "Site")) == null) {
            return unknownSite(new JsonObject(), params);
        }
        JsonArray parked = new JsonArray();
        for (Session session : sessions.values()) {
            if (session.status.equals("PARKED") && session.site.equals(string(params, "Site"))) {
                parked.add(summary(session));
            }
        }
        return parked;
    }

    private JsonObject session(JsonObject params) {
        String action = params.has("Actions") ? string(params, "Actions") : "";
        if (integer(params, "SessionId") == 0 && action.isEmpty()) {
            Session session = new Session();
            session.id = ++lastSessionId;
            session.processId = string(params, "ProcessId");
            session.configId = string(params, "ConfigId");
            session.processName = string(params, "ProcessName");
            session.site = string(params, "Site");
            session.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            if (!steps.containsKey(session.processId)) {
                throw new Refused(404, "ORA-20101: Session.Start: Process " + session.processId + " does not exist");
            }
            sessions.put(session.id, session);
            return line(session);
        }
        Session session = existing(integer(params, "SessionId"));
        session.version++;
        JsonObject step = steps.get(session.processId).get(session.step);
        JsonObject item = item(step);
        String description = string(item, "description");
        switch (action) {
        case "":
            session.status = "ACTIVE";
            return line(session);
        case "SAVE":
            String value = params.has("DataItemValue") ? string(params, "DataItemValue") : "";
            String error = validate(item, value, string(params, "BinaryObject"));
            if (error != null) {
                return error(line(session), error);
            }
            if ("SIGNATURE".equals(string(item, "dataType"))) {
                value = session.id + "|" + (session.step + 1) + "|"
                        + string(storeBlob(params, "SIGNATURE", string(params, "BinaryObject")), "blobId");
            }
            session.saved.add(new Object[] { session.step, value });
            return next(session, description + " saved");
        case "UNDO":
            if (!session.saved.isEmpty()) {
                session.step = (Integer) session.saved.remove(session.saved.size() - 1)[0];
            }
            return line(session);
        case "NEXT":
            if (!string(step, "itemActions").contains("NEXT")) {
                return error(line(session), ERROR + description + " can not be skipped");
            }
            return next(session, null);
        case "REMOVE":
            JsonObject line = line(session);
            if (session.saved.isEmpty()) {
                sessions.remove(session.id);
                line.addProperty("info", "Session " + session.id + " removed");
            } else {
                session.status = "PARKED";
                line.addProperty("info", "Session " + session.id + " parked");
            }
            return line;
        default:
            throw new Refused(400, "Unknown action " + action);
        }
    }

    private String validate(JsonObject item, String value, String binaryObject) {
        String type = string(item, "dataType");
        String description = string(item, "description");
        if ("SIGNATURE".equals(type)) {
            return binaryObject == null ? ERROR + "A signature is required for " + description : null;
        }
        if (value.isEmpty()) {
            return ERROR + "A value is required for " + description;
        }
        if (values.containsKey(string(item, "itemId"))
                && values.get(string(item, "itemId")).stream().noneMatch(v -> string(v, "value").equalsIgnoreCase(value))) {
            return ERROR + value + " does not exist for " + description;
        }
        try {
            if ("NUMBER".equals(type)) {
                Double.parseDouble(value);
            } else if ("DATE".equals(type) || "DATETIME".equals(type)) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
                format.setLenient(false);
                format.parse(value);
            }
        } catch (NumberFormatException | ParseException e) {
            return ERROR + value + " is not a valid " + type.toLowerCase() + " for " + description;
        }
        return null;
    }

    /** Moves the session to its next step; after the last one the session is completed. */
    private JsonObject next(Session session, String success) {
        JsonObject line;
        if (++session.step < steps.get(session.processId).size()) {
            line = line(session);
        } else {
            sessions.remove(session.id);
            line = copy(line(session, session.step - 1), "processId", "configId", "processName", "site", "sessionId",
                    "previousItems");
            line.addProperty("sessionCompleted", "TRUE");
            if (data.getAsJsonArray("returnToMenu").contains(line.get("processId"))) {
                line.addProperty("returnToMenu", "TRUE");
            }
            success = session.processName + " completed";
        }
        line.addProperty("success", success);
        return line;
    }

    private JsonObject line(Session session) {
        return line(session, session.step);
    }

    private JsonObject line(Session session, int stepIndex) {
        JsonObject step = steps.get(session.processId).get(stepIndex);
        JsonObject item = item(step);
        JsonObject line = new JsonObject();
        line.addProperty("processId", session.processId);
        line.addProperty("configId", session.configId);
        line.addProperty("processName", session.processName);
        line.addProperty("site", session.site);
        line.addProperty("sessionId", session.id);
        line.addProperty("sessionLineNo", stepIndex + 1);
        line.addProperty("dataItemDescription", string(item, "description"));
        line.addProperty("dataItemDefault", string(step, "dataItemDefault"));
        line.addProperty("dataType", string(item, "dataType"));
        line.addProperty("dataCasing", "true".equals(string(item, "upperCase")) ? "UPPER" : "NONE");
        line.addProperty("actions", string(step, "itemActions"));
        line.addProperty("lovForced", step.has("lovForced") ? string(step, "lovForced") : "FALSE");
        line.addProperty("cameraEnabled", step.has("cameraEnabled") ? string(step, "cameraEnabled") : "FALSE");
        line.addProperty("objid", string(item, "itemId"));
        line.addProperty("objversion", Integer.toString(session.version));
        line.addProperty("sessionCompleted", "FALSE");
        JsonArray previous = new JsonArray();
        for (int i = session.saved.size() - 1; i >= 0; i--) {
            JsonObject savedItem = item(steps.get(session.processId).get((Integer) session.saved.get(i)[0]));
            String value = (String) session.saved.get(i)[1];
            for (JsonObject detail : details.getOrDefault(value, new ArrayList<>())) {
                previous.add(previousLine(string(detail, "description"), string(detail, "value"), "TEXT"));
            }
            previous.add(previousLine(string(savedItem, "description"), value, string(savedItem, "dataType")));
        }
        line.add("previousItems", previous);
        return line;
    }

    /** A line of the summary of what the session saved. */
    private static JsonObject previousLine(String description, String value, String dataType) {
        JsonObject line = new JsonObject();
        line.addProperty("dataItemDescription", description);
        line.addProperty("dataItemValue", value);
        line.addProperty("dataType", dataType);
        return line;
    }

    private JsonArray lov(JsonObject params) {
        Session session = existing(integer(params, "SessionId"));
        JsonObject item = item(steps.get(session.processId).get(session.step));
        List<JsonObject> list = values.get(string(item, "itemId"));
        if (list == null) {
            throw new Refused(400, "ORA-20106: Lov.Get: " + string(item, "description") + " has no list of values");
        }
        String search = params.has("LovSearchStatement") ? string(params, "LovSearchStatement").toUpperCase() : "";
        JsonArray lines = new JsonArray();
        for (JsonObject value : list) {
            if ((string(value, "value") + string(value, "description")).toUpperCase().contains(search)) {
                JsonObject line = new JsonObject();
                line.addProperty("dataItemDescription", string(value, "value"));
                line.addProperty("dataItemValue", string(value, "description"));
                lines.add(line);
            }
        }
        return lines;
    }

    private JsonObject storeBlob(JsonObject params, String contentType, String content) {
        if (content == null || content.isEmpty()) {
            throw new Refused(400, "ORA-20120: Blob.Store: The blob is empty");
        }
        JsonObject blob = new JsonObject();
        blob.addProperty("blobId", ++lastBlobId);
        blob.addProperty("captureSessionId", integer(params, params.has("CaptureSessionId") ? "CaptureSessionId" : "SessionId"));
        blob.addProperty("captureSessionLineNo", params.has("CaptureSessionLineNo") ? integer(params, "CaptureSessionLineNo")
                : existing(integer(params, "SessionId")).step + 1);
        blob.addProperty("contentType", contentType);
        blobs.put(lastBlobId, copy(blob, "blobId", "captureSessionId", "captureSessionLineNo", "contentType"));
        blobs.get(lastBlobId).addProperty("blob", content);
        return blob;
    }

    private JsonArray blob(JsonObject params) {
        JsonObject blob = blobs.get(integer(params, "BlobId"));
        boolean matches = blob != null && integer(blob, "captureSessionId") == integer(params, "CaptureSessionId")
                && integer(blob, "captureSessionLineNo") == integer(params, "CaptureSessionLineNo")
                && string(blob, "contentType").equals(string(params, "ContentType"));
        return matches ? array(blob) : new JsonArray();
    }

    private JsonObject item(JsonObject step) {
        return items.get(string(step, "itemId"));
    }

    private JsonObject site(String contract) {
        for (JsonElement site : data.getAsJsonArray("sites")) {
            if (string(site, "contract").equals(contract)) {
                return site.getAsJsonObject();
            }
        }
        return null;
    }

    private Session existing(int id) {
        Session session = sessions.get(id);
        if (session == null) {
            throw new Refused(404, "ORA-20105: Session.Get: Session " + id + " does not exist");
        }
        return session;
    }

    private static JsonObject summary(Session session) {
        JsonObject summary = new JsonObject();
        summary.addProperty("id", session.id);
        summary.addProperty("configId", session.configId);
        summary.addProperty("processId", session.processId);
        summary.addProperty("processName", session.processName);
        summary.addProperty("status", session.status);
        summary.addProperty("date", session.date);
        summary.addProperty("site", session.site);
        return summary;
    }

    /** The item carries a server error instead of data. */
    private static JsonObject cloudError(JsonObject item, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("errorText", text);
        item.add("cloudError", error);
        return item;
    }

    private static JsonArray unknownSite(JsonObject item, JsonObject params) {
        return array(cloudError(item, "ORA-20111: Site.Check: Site " + string(params, "Site") + " does not exist"));
    }

    /** The line stays on its step and shows why the action was refused. */
    private static JsonObject error(JsonObject line, String text) {
        line.addProperty("error", text);
        return line;
    }

    private static JsonObject copy(JsonElement from, String... names) {
        JsonObject copy = new JsonObject();
        for (String name : names) {
            if (from.getAsJsonObject().has(name)) {
                copy.add(name, from.getAsJsonObject().get(name));
            }
        }
        return copy;
    }

    private static JsonArray array(JsonObject item) {
        JsonArray array = new JsonArray();
        array.add(item);
        return array;
    }

    private static JsonArray join(JsonElement first, JsonElement second) {
        JsonArray all = first.getAsJsonArray().deepCopy();
        all.addAll(second.getAsJsonArray());
        return all;
    }

    private static String string(JsonElement object, String name) {
        JsonElement value = object.getAsJsonObject().get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int integer(JsonObject object, String name) {
        String value = string(object, name);
        return value == null ? 0 : Integer.parseInt(value);
    }

    private String newToken() {
        byte[] token = new byte[24];
        random.nextBytes(token);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String s256(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException | NullPointerException e) {
            return null;
        }
    }

    private static JsonElement read(String file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return form;
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("[") || body.startsWith("{")
                ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
