/*
 * Stand-in for the servers this app talks to, which can't be had here: the advisor's app server
 * (form posts to /finnsys/app/), the BSE master files and the NSE master service, and the KYC
 * check (under /services/). It serves the small data set in stubs/data/server.json, on this
 * machine only, and keeps what the app changes in memory.
 */
package com.fenvora.finnsys.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    private static final Map<String, String> BSE_FILES = Map.of("bse.tax.asp", "tax", "bse.holding.asp", "holding",
            "bse.occupation.asp", "occupation", "bse.country.asp", "country", "bse.state.asp", "state");
    private static final Map<String, String> NSE_APIS = Map.of("TAX", "tax", "HOLDING_NATURE", "holding",
            "OCCUPATION", "occupation", "COUNTRY", "country", "STATE", "state");
    private static final Map<String, String> ENTRIES = Map.of("tax", "tax_master", "holding", "holding_nature",
            "occupation", "occupation_master", "country", "country_master", "state", "state");

    private final HttpServer server;
    private final JSONObject data;

    private StubServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/server.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/finnsys/app/", exchange -> answer(exchange, "application/json", appServer(form(exchange))));
        server.createContext("/services/", exchange -> answer(exchange, null, services(exchange)));
        server.start();
    }

    // Port 0 takes a free one.
    public static StubServer start(int port) throws IOException, JSONException {
        return new StubServer(port);
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // The data set as the server holds it now.
    public synchronized JSONObject data() {
        return data;
    }

    public synchronized JSONObject investor(long invid) throws JSONException {
        return data.getJSONObject("investors").getJSONObject(String.valueOf(invid));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type == null) {
            type = body != null && body.startsWith("<") ? "text/xml" : "application/json";
        }
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject user(String log, String pwd) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("log").equals(log) && user.getString("pwd").equals(pwd)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject group(long invid) throws JSONException {
        JSONArray groups = data.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray members = groups.getJSONObject(i).getJSONArray("members");
            for (int j = 0; j < members.length(); j++) {
                if (members.getLong(j) == invid) {
                    return groups.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private synchronized String appServer(Map<String, String> params) {
        try {
            JSONObject user = user(params.get("log"), params.get("pwd"));
            JSONObject result = new JSONObject();
            if (user == null) {
                return result.put("code", 0).put("message", "Invalid username or password.").toString();
            }
            long invid = user.getLong("invid");
            JSONObject investor = investor(invid);
            JSONObject group = group(invid);
            result.put("code", 1);
            switch (String.valueOf(params.get("svc"))) {
                case "family":
                    JSONArray results = new JSONArray();
                    JSONArray members = group.getJSONArray("members");
                    for (int i = 0; i < members.length(); i++) {
                        results.put(new JSONObject().put("invid", members.getLong(i))
                                .put("name", investor(members.getLong(i)).getString("name")));
                    }
                    return result.put("group_id", group.getString("group_id"))
                            .put("group_name", group.getString("group_name")).put("results", results).toString();
                case "updateinvestor":
                    investor.put("name", params.get("invname")).put("email", params.get("invemail"))
                            .put("dob", params.get("invdob")).put("mobile", params.get("invmobile"))
                            .put("pan", params.get("invpan"));
                    return result.put("message", "Profile updated.").toString();
                case "home":
                    for (String key : new String[] {"allowswitch", "allowsell"}) {
                        if (user.has(key)) {
                            result.put(key, user.getString(key));
                        }
                    }
                    String gateway = user.getString("gateway");
                    return result.put("txn_gw_name", gateway)
                            .put("NSE".equals(gateway) ? "inv_iin_list" : "inv_code_list", investor.getJSONArray("accounts"))
                            .put("name", investor.getString("name")).put("email", investor.getString("email"))
                            .put("mobile", investor.getString("mobile")).put("pan", investor.getString("pan"))
                            .put("goal", investor.getJSONArray("goals").length())
                            .put("cart", investor.getJSONArray("cart").length()).toString();
                case "getinvestordetails":
                    if (params.containsKey("invid")) {
                        long requested = Long.parseLong(params.get("invid"));
                        if (group(requested) != group) {
                            return result.put("code", 0).put("message", "No such investor in your family.").toString();
                        }
                        investor = investor(requested);
                    }
                    JSONObject details = new JSONObject();
                    for (Iterator<String> keys = investor.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!(investor.get(key) instanceof JSONArray)) {
                            details.put(key, investor.get(key));
                        }
                    }
                    return result.put("results", new JSONArray().put(details)).toString();
                case "generatebseclientcode":
                    int next = data.getInt("next_client_code");
                    data.put("next_client_code", next + 1);
                    return result.put("bsecode", String.format("FV%05d", next)).toString();
                default:
                    return result.put("code", 0).put("message", "Unknown service.").toString();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized String services(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/services/".length());
        Map<String, String> params = form(exchange);
        try {
            if (path.startsWith("bse/") && BSE_FILES.containsKey(path.substring(4))) {
                return master("response", BSE_FILES.get(path.substring(4)), false);
            } else if (path.equals("nse/master") && NSE_APIS.containsKey(params.get("apiName"))) {
                JSONObject user = user(params.get("userName"), params.get("password"));
                if (user == null || !user.has("nse") || params.get("baseUrl") == null) {
                    return "<DataSet><service_return_code>1</service_return_code>"
                            + "<service_msg>Invalid NSE credentials</service_msg></DataSet>";
                }
                return master("DataSet", NSE_APIS.get(params.get("apiName")), true);
            } else if (path.equals("kyc/status")) {
                JSONObject result = new JSONObject();
                if (!data.getJSONObject("advisor").getString("arn").equals(params.get("arn")) || params.get("pan") == null) {
                    return result.put("success", false).put("message", "Unknown ARN or no PAN.").toString();
                }
                String status = data.getJSONObject("kyc").optString(params.get("pan"), "UNKNOWN");
                return result.put("success", true).put("data", new JSONObject().put("kycStatus", status)).toString();
            }
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // One master list as XML; a list missing from the data answers service_return_code 2.
    private String master(String root, String name, boolean nse) throws JSONException {
        StringBuilder xml = new StringBuilder("<" + root + ">");
        JSONArray rows = data.getJSONObject("masters").optJSONArray(name);
        xml.append("<service_return_code>").append(rows == null ? 2 : 0).append("</service_return_code>");
        // The NSE state master names its entries and their children in lower case.
        boolean nseState = nse && name.equals("state");
        String entry = nseState ? "state_master" : ENTRIES.get(name);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            xml.append('<').append(entry).append('>');
            JSONObject row = rows.getJSONObject(i);
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String tag = nseState ? key.toLowerCase() : key;
                xml.append('<').append(tag).append('>').append(escape(row.getString(key)))
                        .append("</").append(tag).append('>');
            }
            xml.append("</").append(entry).append('>');
        }
        return xml.append("</").append(root).append('>').toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
