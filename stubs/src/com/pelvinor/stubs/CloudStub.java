package com.pelvinor.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the SDK vendor's cloud, which can't be had here: one local HTTP server for its four
 * hosts, under /cloud/ (content, sign-in, battery report), /api/ (the social API) and /share/
 * (share links, only built, never called). It answers only the paths the SDK calls, from what it
 * was sent and keeps in memory, and from a data file (users, ads, large images, project beacons
 * and their content) named at start.
 * <ul>
 * <li>api/my/sdk is the licence check: it refuses every key.</li>
 * <li>api/my/ad and api/my/collectionad (ads) answer from the data file's ads.</li>
 * <li>cloud/cms/logonapi (sign-in) allows sharing only for a data-file user with sharing on.</li>
 * </ul>
 * Run alone: {@code java ... com.pelvinor.stubs.CloudStub DATA_FILE [PORT]}.
 */
public class CloudStub {
    private final JsonObject data;
    private HttpServer server;

    /** Shares in upload order; each is the JSON the image calls return. */
    private final List<JsonObject> shares = new ArrayList<>();
    /** "userId|shareId" of every like, in like order. */
    private final Set<String> likes = new LinkedHashSet<>();
    /** "userId|userIdFollow" of every follow. */
    private final Set<String> follows = new LinkedHashSet<>();
    private final Map<String, JsonObject> profiles = new LinkedHashMap<>();
    /** What each path received, in order: the fields sent (a JSON body under "body"). */
    private final Map<String, List<Map<String, String>>> received = new LinkedHashMap<>();

    public CloudStub(File dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (JsonElement u : array(data, "users")) {
            JsonObject user = u.getAsJsonObject();
            JsonObject profile = new JsonObject();
            profile.addProperty("username", str(user, "username"));
            profile.addProperty("profileImgURL", str(user, "profileImgURL"));
            profile.addProperty("imgUploaded", "0");
            profiles.put(str(user, "userId"), profile);
        }
    }

    public static void main(String[] args) throws IOException {
        CloudStub stub = new CloudStub(new File(args[0]));
        int port = stub.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Cloud stand-in: " + stub.domain() + " (port " + port + ")");
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The domain argument of CyPhy.initSDK that points the SDK here. */
    public String domain() {
        return "domain::" + base() + "cloud/";
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The fields each call to a path (such as "api/mi/log") sent, in order. */
    public synchronized List<Map<String, String>> received(String path) {
        return received.containsKey(path) ? received.get(path) : Collections.emptyList();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p);
        } else if (type != null && type.startsWith("application/json")) {
            p.put("body", new String(body, StandardCharsets.UTF_8));
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        }
        String reply;
        synchronized (this) {
            received.computeIfAbsent(path, k -> new ArrayList<>()).add(p);
            reply = answer(path, p);
        }
        byte[] out = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String path, Map<String, String> p) {
        String me = p.get("userId");
        switch (path) {
            case "api/my/sdk":
                return code("1", "SDK key refused");
            case "api/my/ad":
            case "api/my/collectionad": {
                JsonArray urls = new JsonArray();
                for (JsonElement ad : array(data, "ads")) {
                    if (ad.getAsJsonObject().get("collection").getAsBoolean() == path.endsWith("collectionad"))
                        urls.add(str(ad.getAsJsonObject(), "url"));
                }
                JsonObject o = ok();
                o.addProperty("show", urls.size() > 0 ? "true" : "false");
                o.add("url", urls);
                return o.toString();
            }
            case "cloud/cms/logonapi": {
                JsonObject user = user("email", p.get("email"));
                boolean allowed = user != null && str(user, "password").equals(p.get("password"))
                        && "1".equals(str(user, "enableShare"));
                JsonObject o = ok();
                o.addProperty("enableShare", allowed ? "1" : "0");
                return o.toString();
            }
            case "api/image/upload": {
                JsonObject s = new JsonObject();
                s.addProperty("shareid", String.valueOf(shares.size() + 1));
                s.addProperty("imageid", "img" + (shares.size() + 1));
                s.addProperty("userid", me);
                s.addProperty("time", String.valueOf(shares.size() + 1));
                for (String k : new String[]{"hash", "event", "eventId", "eventType", "tags", "loc", "tel", "sms",
                        "info", "relLink", "desc", "shMode", "gpsLat", "gpsLong", "comment", "deviceId"})
                    s.addProperty(k, p.containsKey(k) ? p.get(k) : "");
                String big = bigImage(p.get("hash"));
                s.addProperty("url", big);
                s.addProperty("bigurl", big);
                shares.add(s);
                JsonObject o = ok();
                o.addProperty("shareid", str(s, "shareid"));
                return o.toString();
            }
            case "api/my/images":
                return page(filter(s -> str(s, "userid").equals(target(p))), p, me);
            case "api/image/detail": {
                JsonObject s = share(p.get("shareId"));
                if (s == null) return code("404", "Share not found");
                JsonObject o = view(s, me);
                o.addProperty("code", "0");
                return o.toString();
            }
            case "api/fav/like": {
                JsonObject s = share(p.get("shareId"));
                if (s == null) return "{\"code\":404,\"errMsg\":\"Share not found\"}";
                boolean liked = !likes.remove(me + "|" + p.get("shareId"));
                if (liked) likes.add(me + "|" + p.get("shareId"));
                return "{\"code\":" + (liked ? 0 : 101) + ",\"collectCount\":" + likeCount(s) + "}";
            }
            case "api/my/fav":
                return page(liked(target(p)), p, me);
            case "api/my/groupfavbytag": {
                List<String> tags = list(p.get("tags"));
                Map<String, JsonArray> groups = new LinkedHashMap<>();
                for (JsonObject s : liked(target(p))) {
                    if (!tags.isEmpty() && Collections.disjoint(tags, list(str(s, "tags")))) continue;
                    JsonObject c = view(s, me);
                    c.addProperty("collectTime", str(s, "time"));
                    groups.computeIfAbsent(str(s, "eventId"), k -> new JsonArray()).add(c);
                }
                JsonArray imgs = new JsonArray();
                for (Map.Entry<String, JsonArray> g : groups.entrySet()) {
                    JsonObject group = new JsonObject();
                    group.addProperty("eventId", g.getKey());
                    group.add("contents", g.getValue());
                    imgs.add(group);
                }
                JsonObject o = ok();
                o.add("imgs", imgs);
                return o.toString();
            }
            case "api/image/search": {
                String text = lower(p.get("searchText")), place = lower(p.get("location"));
                List<String> tags = list(p.get("tags"));
                List<JsonObject> found = filter(s -> (lower(str(s, "desc")).contains(text) || lower(str(s, "event")).contains(text))
                        && lower(str(s, "loc")).contains(place)
                        && (tags.isEmpty() || !Collections.disjoint(tags, list(str(s, "tags"))))
                        && near(s, p));
                if ("like".equals(p.get("sortBy"))) found.sort(Comparator.comparingInt(this::likeCount).reversed());
                else found.sort(Comparator.comparingInt((JsonObject s) -> Integer.parseInt(str(s, "time"))).reversed());
                return page(found, p, me);
            }
            case "api/image/recommend": {
                List<String> tags = list(p.get("tags"));
                List<JsonObject> found = filter(s -> (tags.isEmpty() || !Collections.disjoint(tags, list(str(s, "tags"))))
                        && near(s, p));
                found.sort(Comparator.comparingInt(this::likeCount).reversed());
                return page(found, p, me);
            }
            case "api/image/relatedShare":
                return page(filter(s -> str(s, "eventId").equals(p.get("eventId"))), p, me);
            case "api/event/search":
            case "api/event/recommend": {
                String text = lower(p.get("searchText"));
                Map<String, JsonObject> events = new LinkedHashMap<>();
                for (JsonObject s : shares) {
                    if (str(s, "eventId").isEmpty() || !lower(str(s, "event")).contains(text)) continue;
                    JsonObject e = events.computeIfAbsent(str(s, "eventId"), k -> {
                        JsonObject n = new JsonObject();
                        n.addProperty("eventId", k);
                        n.addProperty("event", str(s, "event"));
                        n.addProperty("eventType", str(s, "eventType"));
                        n.addProperty("url", str(s, "url"));
                        n.addProperty("imageCount", 0);
                        return n;
                    });
                    e.addProperty("imageCount", e.get("imageCount").getAsInt() + 1);
                }
                List<JsonObject> list = new ArrayList<>(events.values());
                list.sort(Comparator.comparingInt((JsonObject e) -> e.get("imageCount").getAsInt()).reversed());
                return paged(list, p, "events");
            }
            case "api/user/search":
            case "api/user/recommend": {
                String text = lower(p.get("searchText"));
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement u : array(data, "users")) {
                    String id = str(u.getAsJsonObject(), "userId");
                    boolean followed = follows.contains(me + "|" + id);
                    if (id.equals(me) || !lower(name(id)).contains(text)) continue;
                    if (path.endsWith("recommend") && followed) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("userId", id);
                    o.addProperty("userid", id);
                    o.addProperty("username", name(id));
                    o.addProperty("profileImgURL", str(profiles.get(id), "profileImgURL"));
                    o.addProperty("tags", str(profiles.get(id), "tags"));
                    o.addProperty("isFollow", followed);
                    o.addProperty("rating", filter(s -> str(s, "userid").equals(id)).size());
                    list.add(o);
                }
                list.sort(Comparator.comparingInt((JsonObject o) -> o.get("rating").getAsInt()).reversed());
                return paged(list, p, "users");
            }
            case "api/user/follow":
                if (user("userId", p.get("userIdFollow")) == null) return code("404", "User not found");
                follows.add(me + "|" + p.get("userIdFollow"));
                return ok().toString();
            case "api/my/fd": {
                String who = target(p);
                JsonObject o = ok();
                JsonArray friends = new JsonArray(), mine = new JsonArray(), toMe = new JsonArray();
                for (JsonElement u : array(data, "users")) {
                    String id = str(u.getAsJsonObject(), "userId");
                    boolean out = follows.contains(who + "|" + id), in = follows.contains(id + "|" + who);
                    JsonObject f = new JsonObject();
                    f.addProperty("userId", id);
                    f.addProperty("username", name(id));
                    f.addProperty("profileImgURL", str(profiles.get(id), "profileImgURL"));
                    if (out && in) friends.add(f);
                    else if (out) mine.add(f);
                    else if (in) toMe.add(f);
                }
                o.add("myfriend", friends);
                o.add("myApply", mine);
                o.add("applyToMe", toMe);
                return o.toString();
            }
            case "api/profile/modify": {
                JsonObject profile = profiles.get(me);
                if (profile == null) return code("404", "User not found");
                for (String k : new String[]{"username", "mobileNo", "mobileNoCtry", "organization", "title", "website",
                        "email", "tags"})
                    if (p.get(k) != null) profile.addProperty(k, p.get(k));
                return ok().toString();
            }
            case "api/profile/avatar": {
                JsonObject profile = profiles.get(me);
                if (profile == null || !p.containsKey("filedata")) return code("404", "No avatar");
                profile.addProperty("imgUploaded", "1");
                profile.addProperty("profileImgURL", base() + "share/avatar/" + me + ".jpg");
                return ok().toString();
            }
            case "api/profile/info": {
                String who = target(p);
                JsonObject profile = profiles.get(who);
                if (profile == null) return code("404", "User not found");
                JsonObject o = profile.deepCopy();
                int followMe = 0, followOther = 0, friends = 0;
                for (String f : follows) {
                    String[] pair = f.split("\\|");
                    if (pair[1].equals(who)) followMe++;
                    if (pair[0].equals(who)) followOther++;
                    if (pair[0].equals(who) && follows.contains(pair[1] + "|" + who)) friends++;
                }
                o.addProperty("followMeNum", String.valueOf(followMe));
                o.addProperty("followOtherNum", String.valueOf(followOther));
                o.addProperty("friendNum", String.valueOf(friends));
                o.addProperty("isFollow", follows.contains(me + "|" + who));
                o.addProperty("code", "0");
                o.addProperty("errMsg", "");
                return o.toString();
            }
            case "api/image/getbigimage": {
                String big = bigImage(p.get("hash"));
                if (big.isEmpty()) return code("404", "Image not found");
                JsonObject o = ok();
                o.addProperty("bigurl", big);
                return o.toString();
            }
            case "api/mi/log":
                return ok().toString();
            case "cloud/cms/api/batteryInfoApi.php":
                return p.containsKey("files") && p.containsKey("battery_level") ? ok().toString() : code("1", "No report");
            case "cloud/cms/api/getIbeaconBySdkKey.php": {
                JsonArray beacons = array(data, "projectBeacons");
                if (beacons.size() == 0) return code("404", "No beacons");
                JsonObject o = ok();
                o.add("device", beacons);
                o.add("removed", new JsonArray());
                return o.toString();
            }
            case "cloud/cms/api/deviceDetailsApi2.php":
            case "cloud/cms/api/cpp2.php": {
                JsonArray devices = new JsonArray();
                for (JsonObject d : devices(p.get("ibeaconId"))) devices.add(d);
                JsonObject o = new JsonObject();
                o.add("devices", devices);
                return o.toString();
            }
            case "cloud/cms/api/d.php": {
                List<JsonObject> found = devices(p.get("ibeaconId"));
                if (found.isEmpty()) return code("404", "Beacon not found");
                JsonObject o = found.get(0).deepCopy();
                o.addProperty("code", "0");
                return o.toString();
            }
            default:
                return null;
        }
    }

    // ---- the store ----

    private interface Test {
        boolean ok(JsonObject share);
    }

    private List<JsonObject> filter(Test t) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : shares) if (t.ok(s)) out.add(s);
        return out;
    }

    private JsonObject share(String id) {
        for (JsonObject s : shares) if (str(s, "shareid").equals(id)) return s;
        return null;
    }

    private List<JsonObject> liked(String userId) {
        List<JsonObject> out = new ArrayList<>();
        for (String l : likes) if (l.startsWith(userId + "|")) out.add(share(l.substring(userId.length() + 1)));
        return out;
    }

    private int likeCount(JsonObject s) {
        int n = 0;
        for (String l : likes) if (l.endsWith("|" + str(s, "shareid"))) n++;
        return n;
    }

    /** A share as the image calls return it: its fields, its likes, and who liked it. */
    private JsonObject view(JsonObject s, String me) {
        JsonObject o = s.deepCopy();
        o.addProperty("collectCount", likeCount(s));
        o.addProperty("isLike", likes.contains(me + "|" + str(s, "shareid")));
        JsonArray users = new JsonArray();
        for (String l : likes) {
            if (!l.endsWith("|" + str(s, "shareid"))) continue;
            String id = l.substring(0, l.indexOf('|'));
            JsonObject u = new JsonObject();
            u.addProperty("userid", id);
            u.addProperty("username", name(id));
            u.addProperty("profileImgURL", str(profiles.get(id), "profileImgURL"));
            users.add(u);
        }
        o.add("users", users);
        return o;
    }

    /** Shares from after + offset, at most limit (0 or none: all), with the next after. */
    private String page(List<JsonObject> list, Map<String, String> p, String me) {
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject s : list) views.add(view(s, me));
        return paged(views, p, "imgs");
    }

    private String paged(List<JsonObject> list, Map<String, String> p, String key) {
        int from = number(p.get("after")) + number(p.get("offset"));
        int limit = number(p.get("limit"));
        int to = limit > 0 ? Math.min(list.size(), from + limit) : list.size();
        JsonArray items = new JsonArray();
        for (int i = from; i < to; i++) items.add(list.get(i));
        JsonObject o = ok();
        o.addProperty("after", Math.max(to, from));
        o.add(key, items);
        return o.toString();
    }

    /** Within dist (km) of lat/long when all three are sent; shares without a position then fail. */
    private static boolean near(JsonObject s, Map<String, String> p) {
        String dist = p.containsKey("dist") ? p.get("dist") : p.get("distance");
        if (p.get("lat") == null || p.get("long") == null || dist == null) return true;
        try {
            double la1 = Math.toRadians(Double.parseDouble(p.get("lat"))), lo1 = Math.toRadians(Double.parseDouble(p.get("long")));
            double la2 = Math.toRadians(Double.parseDouble(str(s, "gpsLat"))), lo2 = Math.toRadians(Double.parseDouble(str(s, "gpsLong")));
            double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin((lo2 - lo1) / 2), 2);
            return 2 * 6371 * Math.asin(Math.sqrt(h)) <= Double.parseDouble(dist);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private List<JsonObject> devices(String ids) {
        List<String> wanted = new ArrayList<>();
        for (String id : list(ids)) wanted.add(canonical(id));
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement d : array(data, "devices")) {
            for (String id : list(str(d.getAsJsonObject(), "ibeaconId"))) {
                if (wanted.contains(canonical(id))) {
                    out.add(d.getAsJsonObject());
                    break;
                }
            }
        }
        return out;
    }

    /** A beacon id in upper case, with major and minor as numbers: "U_00001_00023" is "U_1_23". */
    private static String canonical(String id) {
        String[] parts = id.toUpperCase(Locale.US).split("_");
        if (parts.length == 3 && parts[1].matches("\\d+") && parts[2].matches("\\d+"))
            return parts[0] + "_" + Integer.parseInt(parts[1]) + "_" + Integer.parseInt(parts[2]);
        return id.toUpperCase(Locale.US);
    }

    private String bigImage(String hash) {
        JsonObject images = data.has("bigImages") ? data.getAsJsonObject("bigImages") : new JsonObject();
        String key = hash == null ? "" : hash.split("_")[0];
        return images.has(key) ? images.get(key).getAsString() : "";
    }

    private JsonObject user(String field, String value) {
        for (JsonElement u : array(data, "users"))
            if (str(u.getAsJsonObject(), field).equals(value)) return u.getAsJsonObject();
        return null;
    }

    private String name(String userId) {
        return profiles.containsKey(userId) ? str(profiles.get(userId), "username") : "";
    }

    private static String target(Map<String, String> p) {
        String t = p.get("userIdTarget");
        return t == null || t.isEmpty() ? p.get("userId") : t;
    }

    // ---- JSON and HTTP helpers ----

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("code", "0");
        o.addProperty("errMsg", "");
        return o;
    }

    private static String code(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("errMsg", message);
        return o.toString();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null) for (String s : csv.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> p) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /**
     * A body without its closing delimiter gives no values. A part's value is its text up to the
     * CRLF before the next delimiter: a field's read as UTF-8, a file's as ISO-8859-1 text.
     */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        if (!all.contains("--" + boundary + "--")) return;
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) continue;
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            if (!part.substring(0, head).contains("filename=")) {
                value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
            p.put(key, value);
        }
    }
}
