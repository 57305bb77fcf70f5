/*
 * Stand-in for the servers the app talks to and that can't be had: its backend (https://backend.example/api/<tenant>/v1/...),
 * the push subscriptions host (notification-dot-backend.example), the image store (storage.backend.example), the
 * people/matches service (people profiles, people to meet, likes and mutual matches) on the app's API gateway host,
 * and the plain-HTTP host the app probes for internet access (m.google.com, port 80: any reply means online).
 * A small replacement written from what the app sends and reads. Cards live in memory, loaded at start from
 * cards.json next to this file (a card's seed comments under "comments"), so each start begins from that file
 * again. HTTPS on 127.0.0.1:443 with the key store the build makes (target/backend.p12).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend implements HttpHandler {
    static final String API = "backend.example", STORE = "storage." + API;
    static final long TOKEN_SECONDS = 3600;

    private final byte[] key = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> people = new HashMap<>();      // e-mail or "device:<id>" -> person
    private final Map<String, String> refreshTokens = new HashMap<>();   // refresh token -> login
    private final Map<Long, Entry> cards = new LinkedHashMap<>();
    private final Map<String, byte[]> objects = new HashMap<>();         // "<bucket>/<name>" -> bytes
    private final Map<String, String> objectTypes = new HashMap<>();
    private final Map<Long, String> subscriptions = new HashMap<>();           // personId -> push token
    private final Map<Long, JsonObject> profiles = new LinkedHashMap<>();      // personId -> person profile (alias, email, displayName, tags...)
    private final Map<Long, Map<String, Boolean>> rated = new HashMap<>();     // personId -> alias ("*": everyone) -> liked
    private long lastPerson = 1000, lastCard, lastComment;

    static final class Entry {
        JsonObject card;
        final Set<Long> like = new HashSet<>(), dislike = new HashSet<>(), pin = new HashSet<>();
        final List<JsonObject> comments = new ArrayList<>();
        Entry(JsonObject card) { this.card = card; }
        Set<Long> set(String name) { return name.equals("like") ? like : name.equals("dislike") ? dislike : pin; }
    }

    static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    static final String ADDRESS = System.getProperty("backend.address", "127.0.0.1");
    private static Process process;

    /** Starts the servers in a JVM of their own (the test JVM's security providers are Robolectric's), and waits for them. */
    public static synchronized void start() throws Exception {
        if (process != null) return;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "-Dbackend.address=" + ADDRESS, "-cp", System.getProperty("java.class.path"), Backend.class.getName())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("Backend stand-in on")) {
                new Thread(() -> { try { while (out.readLine() != null) { } } catch (IOException ignored) { } }).start();
                return;
            }
            System.out.println(line);
        }
        process = null;
        throw new IllegalStateException("the backend stand-in did not start");
    }

    public static synchronized void stop() throws InterruptedException {
        if (process == null) return;
        process.destroy();
        process.waitFor();
        process = null;
    }

    /** Serves on 127.0.0.1:443 with fresh state from stubs/backend/cards.json. */
    public static void main(String[] args) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/backend.p12")) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        Backend backend = new Backend("stubs/backend/cards.json");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", backend);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        HttpServer probe = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 0);
        probe.createContext("/", x -> { x.sendResponseHeaders(204, -1); x.close(); });
        probe.start();
        System.out.println("Backend stand-in on https://" + ADDRESS + ":443 (" + API + ", notification-dot-" + API + ", " + STORE + ")");
    }

    Backend(String dataFile) throws Exception {
        random.nextBytes(key);
        JsonObject data;
        try (Reader r = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) { data = JsonParser.parseReader(r).getAsJsonObject(); }
        for (JsonElement p : data.getAsJsonArray("people")) {
            JsonObject person = p.getAsJsonObject();
            people.put(person.has("email") ? person.get("email").getAsString() : "device:" + person.get("device").getAsString(), person);
            lastPerson = Math.max(lastPerson, person.get("personId").getAsLong());
            if (person.has("profile")) profiles.put(person.get("personId").getAsLong(), person.getAsJsonObject("profile"));
            if (person.has("likes")) for (JsonElement a : person.getAsJsonArray("likes")) rate(person.get("personId").getAsLong(), a.getAsString(), true);
        }
        for (JsonElement c : data.getAsJsonArray("cards")) {
            Entry e = new Entry(c.getAsJsonObject());
            if (e.card.has("comments")) for (JsonElement m : e.card.remove("comments").getAsJsonArray()) e.comments.add(m.getAsJsonObject());
            cards.put(e.card.get("id").getAsLong(), e);
            lastCard = Math.max(lastCard, e.card.get("id").getAsLong());
        }
        for (Map.Entry<String, JsonElement> o : data.getAsJsonObject("objects").entrySet()) {
            objects.put(o.getKey(), Base64.getDecoder().decode(o.getValue().getAsJsonObject().get("data").getAsString()));
            objectTypes.put(o.getKey(), o.getValue().getAsJsonObject().get("contentType").getAsString());
        }
    }

    @Override
    public void handle(HttpExchange x) {
        Reply reply;
        try {
            Headers h = x.getRequestHeaders();
            InputStream in = x.getRequestBody();
            if ("gzip".equalsIgnoreCase(h.getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            byte[] body = in.readAllBytes();
            String host = String.valueOf(h.getFirst("Host")).replaceFirst(":\\d+$", "");
            Map<String, String> query = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            synchronized (this) { reply = route(host, x.getRequestMethod(), x.getRequestURI().getRawPath(), query, h, body); }
        } catch (Exception e) {
            reply = status(e instanceof RuntimeException ? 400 : 500);
        }
        try {
            x.getResponseHeaders().set("Content-Type", reply.type);
            x.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            x.getResponseBody().write(reply.body);
        } catch (Exception ignored) {
        } finally {
            x.close();
        }
    }

    Reply route(String host, String method, String path, Map<String, String> q, Headers h, byte[] body) throws Exception {
        String[] p = path.substring(1).split("/");
        if (host.equals(STORE)) return store(method, path, q, h, body);
        if (host.equals("notification-dot-" + API)) {
            JsonObject me = caller(h);
            if (me == null) return status(401);
            if (!path.matches("/api/tenants/[^/]+/notification/v1/subscriptions")) return status(404);
            if (method.equals("GET")) {   // the caller's subscription, so a client can see what the server holds
                JsonObject mine = new JsonObject();
                mine.addProperty("registrationToken", subscriptions.get(me.get("personId").getAsLong()));
                return json(mine);
            }
            if (!method.equals("POST")) return status(404);
            subscriptions.put(me.get("personId").getAsLong(), json(body).get("registrationToken").getAsString());
            return json(new JsonObject());
        }
        if (!host.equals(API) || p.length < 4 || !p[0].equals("api") || !p[2].equals("v1")) return status(404);
        String[] r = Arrays.copyOfRange(p, 3, p.length);
        if (r[0].equals("auth") && r.length == 2 && method.equals("POST")) return auth(r[1], h);
        JsonObject me = caller(h);
        if (me == null) return status(401);
        long pid = me.get("personId").getAsLong();
        if (r[0].equals("people") || r[0].equals("matches")) return people(method, r, q, body, me, pid);
        if (!r[0].equals("cards")) return status(404);
        String key = method + " " + (r.length > 1 && !r[1].equals("user") ? r.length + ":" + (r.length > 2 ? r[2] : "") : String.join("/", r));
        if (key.equals("GET cards")) return buckets(bucket("default", search(q.getOrDefault("q", ""), Integer.parseInt(q.get("limit")), pid)));
        if (key.equals("PUT cards")) return save(json(body));
        if (key.equals("GET cards/user/pins")) {
            JsonArray pinned = new JsonArray();
            for (Entry e : cards.values()) if (e.pin.contains(pid)) pinned.add(render(e, pid, -1));
            return buckets(bucket("default", pinned));
        }
        if (key.equals("GET 2:")) return open(URLDecoder.decode(r[1], "UTF-8"), q, pid);
        if (r.length < 2) return status(404);
        Entry e = cards.get(Long.parseLong(r[1]));
        if (e == null) return status(404);
        switch (key) {
            case "DELETE 2:":
                cards.remove(Long.parseLong(r[1]));
                return json(new JsonObject());
            case "PUT 3:like": case "PUT 3:dislike": case "PUT 3:pin":
                e.set(r[2]).add(pid);
                return json(new JsonObject());
            case "DELETE 3:like": case "DELETE 3:dislike": case "DELETE 3:pin":
                e.set(r[2]).remove(pid);
                return json(new JsonObject());
            case "GET 3:comments":
                return json(comments(e, Integer.parseInt(q.get("maxComments"))));
            case "POST 3:comments": {
                JsonObject c = new JsonObject();
                c.addProperty("key", "c" + (++lastComment));
                c.addProperty("body", json(body).get("body").getAsString());
                c.addProperty("commentDate", System.currentTimeMillis());
                c.addProperty("authorId", pid);
                c.addProperty("authorName", me.has("email") ? me.get("email").getAsString() : "Anonymous");
                e.comments.add(c);
                JsonObject data = new JsonObject(), reply = new JsonObject();
                data.addProperty("key", c.get("key").getAsString());
                reply.add("data", data);
                return json(reply);
            }
            case "DELETE 4:comments":
                for (JsonObject c : e.comments) {
                    if (!c.get("key").getAsString().equals(r[3])) continue;
                    e.comments.remove(c);
                    return json(new JsonObject());
                }
                return status(404);
            default:
                return status(404);
        }
    }

    /** PUT people: the caller's profile; GET matches: people to meet; PUT matches/<alias>/like|dislike; GET matches/related. */
    Reply people(String method, String[] r, Map<String, String> q, byte[] body, JsonObject me, long pid) throws Exception {
        String key = method + " " + String.join("/", r);
        JsonObject mine = profiles.get(pid);
        String alias = mine != null ? mine.get("alias").getAsString() : null;
        if (key.equals("PUT people")) {
            JsonObject post = json(body);
            if (!post.has("email")) return json(new JsonObject());
            JsonObject p = block("person", post, "email", "email", "displayName", "displayName", "imageURL", "imageURL", "backgroundImageURL", "backgroundImageURL");
            p.remove("type");
            p.addProperty("alias", slug(post.get("email").getAsString()));
            if (!p.has("displayName")) p.add("displayName", post.get("email"));
            p.add("tags", me.get("tags"));
            profiles.put(pid, p);
            return json(new JsonObject());
        }
        if (key.equals("GET matches")) {
            List<JsonObject> people = new ArrayList<>();
            for (Map.Entry<Long, JsonObject> p : profiles.entrySet())
                if (p.getKey() != pid && !rated.getOrDefault(pid, Collections.emptyMap()).containsKey(p.getValue().get("alias").getAsString())) people.add(p.getValue());
            int offset = Math.min(Integer.parseInt(q.get("offset")), people.size()), end = Math.min(people.size(), offset + Integer.parseInt(q.get("limit")));
            JsonObject meta = new JsonObject(), page = new JsonObject();
            meta.addProperty("total", people.size());
            meta.addProperty("offset", end);
            JsonArray data = new JsonArray();
            people.subList(offset, end).forEach(data::add);
            page.add("meta", meta);
            page.add("data", data);
            return json(page);
        }
        if (key.equals("GET matches/related")) {
            JsonArray list = new JsonArray();
            for (Map.Entry<Long, JsonObject> p : profiles.entrySet()) {
                if (!mutual(pid, alias, p.getKey(), p.getValue())) continue;
                JsonObject match = new JsonObject();
                match.add("person", p.getValue());
                list.add(match);
            }
            return json(list);
        }
        if (method.equals("PUT") && r.length == 3 && r[0].equals("matches") && r[2].matches("like|dislike")) {
            String other = URLDecoder.decode(r[1], "UTF-8");
            for (Map.Entry<Long, JsonObject> p : profiles.entrySet()) {
                if (!p.getValue().get("alias").getAsString().equals(other)) continue;
                rate(pid, other, r[2].equals("like"));
                JsonObject reply = new JsonObject();
                reply.addProperty("match", mutual(pid, alias, p.getKey(), p.getValue()));
                return json(reply);
            }
        }
        return status(404);
    }

    void rate(long pid, String alias, boolean like) {
        rated.computeIfAbsent(pid, k -> new HashMap<>()).put(alias, like);
    }

    /** Both like each other; someone who likes "*" likes everyone. */
    boolean mutual(long pid, String alias, long other, JsonObject profile) {
        Map<String, Boolean> mine = rated.getOrDefault(pid, Collections.emptyMap()), theirs = rated.getOrDefault(other, Collections.emptyMap());
        return other != pid && Boolean.TRUE.equals(mine.get(profile.get("alias").getAsString()))
                && (Boolean.TRUE.equals(theirs.get("*")) || alias != null && Boolean.TRUE.equals(theirs.get(alias)));
    }

    Reply auth(String action, Headers h) throws Exception {
        String login;
        switch (action) {
            case "token":
                String oauth = h.getFirst("x-auth-oauth2-token");
                if (oauth != null && !oauth.matches("google:[^@]+@[^@]+")) return status(401); // must name an e-mail
                String device = h.getFirst("x-device-id");
                login = oauth != null ? oauth.substring("google:".length()).toLowerCase(Locale.ROOT) : "device:" + device;
                byte[] bytes = new byte[24];
                random.nextBytes(bytes);
                String refresh = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                refreshTokens.put(refresh, login);
                JsonObject tokens = new JsonObject();
                tokens.addProperty("authToken", authToken(person(login)));
                tokens.addProperty("refreshToken", refresh);
                return json(tokens);
            case "refresh-token":
                login = refreshTokens.get(h.getFirst("x-auth-refresh-token"));
                if (login == null) return status(401);
                JsonObject token = new JsonObject();
                token.addProperty("authToken", authToken(person(login)));
                return json(token);
            case "revoke-token":
                refreshTokens.remove(h.getFirst("x-auth-refresh-token"));
                return json(new JsonObject());
            default:
                return status(404);
        }
    }

    /** A signed-in e-mail not in the data file may publish photos; a device (anonymous) not in it gets no scopes. */
    JsonObject person(String login) {
        return people.computeIfAbsent(login, l -> {
            JsonObject p = new JsonObject();
            p.addProperty("personId", ++lastPerson);
            JsonArray scopes = new JsonArray();
            if (!l.startsWith("device:")) {
                p.addProperty("email", l);
                scopes.add("PUBLISHER");
            }
            p.add("scopes", scopes);
            p.add("tags", new JsonArray());
            return p;
        });
    }

    /** header.payload.signature; the payload in standard base64, which is what the app decodes. */
    String authToken(JsonObject person) throws Exception {
        JsonObject claims = new JsonObject();
        claims.addProperty("personId", person.get("personId").getAsString());
        if (person.has("email")) claims.addProperty("email", person.get("email").getAsString());
        claims.addProperty("tokenType", "auth");
        claims.addProperty("iss", API);
        claims.add("scopes", person.get("scopes"));
        claims.add("tags", person.get("tags"));
        claims.addProperty("exp", System.currentTimeMillis() / 1000 + TOKEN_SECONDS);
        String signed = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + Base64.getEncoder().encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + sign(signed);
    }

    String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The claims of a valid, unexpired token in X-Auth-Token or x-access-token, else null. */
    JsonObject caller(Headers h) throws Exception {
        String token = h.getFirst("X-Auth-Token") != null ? h.getFirst("X-Auth-Token") : h.getFirst("x-access-token");
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8), parts[2].getBytes(StandardCharsets.UTF_8))) return null;
        JsonObject claims = JsonParser.parseString(new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        return claims.get("exp").getAsLong() > System.currentTimeMillis() / 1000 ? claims : null;
    }

    /** Every " and "-separated term must be one of the card's categories or occur in its text; newest first. */
    JsonArray search(String query, int limit, long pid) {
        List<String> terms = new ArrayList<>();
        for (String t : query.trim().split("(?i)\\s+and\\s+")) if (!t.trim().isEmpty()) terms.add(t.trim().toLowerCase(Locale.ROOT));
        List<Entry> found = new ArrayList<>();
        for (Entry e : cards.values()) {
            String text = strings(e.card.get("blocks"), new StringBuilder()).toString().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String t : terms) all &= categories(e).contains(t) || text.contains(t);
            if (all) found.add(e);
        }
        found.sort((a, b) -> Long.compare(b.card.get("createDate").getAsLong(), a.card.get("createDate").getAsLong()));
        JsonArray out = new JsonArray();
        for (Entry e : found.subList(0, Math.min(limit, found.size()))) out.add(render(e, pid, -1));
        return out;
    }

    static Set<String> categories(Entry e) {
        Set<String> names = new HashSet<>();
        for (JsonElement n : e.card.getAsJsonArray("categoryNames")) names.add(n.getAsString().toLowerCase(Locale.ROOT));
        return names;
    }

    static StringBuilder strings(JsonElement el, StringBuilder sb) {
        if (el.isJsonObject()) for (Map.Entry<String, JsonElement> m : el.getAsJsonObject().entrySet()) strings(m.getValue(), sb);
        else if (el.isJsonArray()) for (JsonElement item : el.getAsJsonArray()) strings(item, sb);
        else if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) sb.append(el.getAsString()).append('\n');
        return sb;
    }

    /** opencard first, then related (cards sharing a category) when a related limit is asked for. */
    Reply open(String mnemonic, Map<String, String> q, long pid) {
        Entry open = null;
        for (Entry e : cards.values()) if (e.card.get("mnemonic").getAsString().equals(mnemonic)) open = e;
        if (open == null) return status(404);
        JsonArray opened = new JsonArray(), related = new JsonArray();
        opened.add(render(open, pid, limit(q, "maxComments", 0)));
        int limit = limit(q, "limit", 0);
        for (Entry e : cards.values())
            if (related.size() < limit && e != open && !Collections.disjoint(categories(e), categories(open))) related.add(render(e, pid, -1));
        return limit > 0 ? buckets(bucket("opencard", opened), bucket("related", related)) : buckets(bucket("opencard", opened));
    }

    /** The stored card with the caller's userActivity block and, when maxComments >= 0, its latest comments. */
    JsonObject render(Entry e, long pid, int maxComments) {
        JsonObject card = e.card.deepCopy();
        JsonObject activity = new JsonObject();
        activity.addProperty("type", "userActivity");
        for (String name : new String[]{"like", "dislike", "pin"}) {
            activity.addProperty(name, e.set(name).contains(pid));
            activity.addProperty(name + "Counter", e.set(name).size());
        }
        activity.addProperty("commentCounter", e.comments.size());
        card.getAsJsonArray("blocks").add(activity);
        if (maxComments >= 0) card.getAsJsonArray("blocks").add(comments(e, maxComments));
        return card;
    }

    static JsonObject comments(Entry e, int max) {
        JsonObject block = new JsonObject();
        block.addProperty("type", "comments");
        JsonArray list = new JsonArray();
        for (JsonObject c : e.comments.subList(Math.max(0, e.comments.size() - max), e.comments.size())) list.add(c);
        block.add("comments", list);
        return block;
    }

    /** PUT cards: creates a card, or edits the one whose id and mnemonic the body carries. */
    Reply save(JsonObject post) {
        Entry old = post.has("id") ? cards.get(post.get("id").getAsLong()) : null;
        long id = old != null ? old.card.get("id").getAsLong() : ++lastCard;
        String title = post.has("title") ? post.get("title").getAsString() : "card";
        long now = System.currentTimeMillis();
        JsonObject card = new JsonObject();
        card.addProperty("id", id);
        card.addProperty("mnemonic", old != null ? old.card.get("mnemonic").getAsString()
                : slug(title + " " + id));
        card.add("authorId", post.get("authorId"));
        card.add("providerId", post.get("providerId"));
        card.add("providerContentId", post.get("providerContentId"));
        card.addProperty("createDate", old != null ? old.card.get("createDate").getAsLong() : now / 1000);
        card.addProperty("updateData", now / 1000);
        card.addProperty("feature", false);
        Set<String> categories = new LinkedHashSet<>();
        if (post.has("hashtagList")) for (JsonElement t : post.getAsJsonArray("hashtagList")) categories.add(t.getAsString().replaceFirst("^#", ""));
        JsonArray names = new JsonArray();
        categories.forEach(names::add);
        card.add("categoryNames", names);
        JsonArray blocks = new JsonArray();
        JsonObject author = block("author", post, "authorId", "authorId", "authorDisplayName", "authorDisplayName",
                "authorImageURL", "authorImageURL", "providerUserId", "providerUserId");
        author.addProperty("publishDate", now);
        blocks.add(author);
        blocks.add(block("content", post, "title", "title", "description", "summary", "content", "content"));
        if (post.has("attachments")) for (JsonElement a : post.getAsJsonArray("attachments"))
            if (a.getAsJsonObject().get("type").getAsString().equals("photo"))
                blocks.add(block("photo", a.getAsJsonObject(), "originalImageURL", "imageURL", "originalImageURL", "originalImageURL",
                        "contentType", "imageType", "width", "imageWidth", "height", "imageHeight"));
        if (old != null) for (JsonElement b : old.card.getAsJsonArray("blocks"))
            if (!b.getAsJsonObject().get("type").getAsString().matches("author|content|photo")) blocks.add(b);
        card.add("blocks", blocks);
        Entry e = old != null ? old : new Entry(card);
        e.card = card;
        cards.put(id, e);
        JsonObject reply = new JsonObject();
        for (String k : new String[]{"id", "mnemonic", "providerId", "providerContentId"}) reply.add(k, card.get(k));
        reply.addProperty("isFeatured", false);
        return json(reply);
    }

    /** Card mnemonics and people aliases: lower case, each run of non-word characters one "-", none leading. */
    static String slug(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[\\W_]+", "-").replaceFirst("^-", "");
    }

    /** A block of the given type with fields copied from the post, given as (post key, block key) pairs. */
    static JsonObject block(String type, JsonObject from, String... keys) {
        JsonObject b = new JsonObject();
        b.addProperty("type", type);
        for (int i = 0; i < keys.length; i += 2) if (from.has(keys[i])) b.add(keys[i + 1], from.get(keys[i]));
        return b;
    }

    /** The image store: media uploads answer the object resource, whose mediaLink serves the bytes back. */
    Reply store(String method, String path, Map<String, String> q, Headers h, byte[] body) throws Exception {
        Matcher m = Pattern.compile("/(upload|download)/storage/v1/b/([^/]+)/o(?:/(.+))?").matcher(path);
        if (!m.matches()) return status(404);
        String bucket = m.group(2);
        // Downloads here ask for no token and ignore the query string, so alt and generation
        // parameters have no effect. Cloud Storage, by contrast, checks access before serving an
        // object that is not public.
        if (method.equals("GET") && m.group(1).equals("download") && m.group(3) != null) {
            String name = bucket + "/" + URLDecoder.decode(m.group(3), "UTF-8");
            return objects.containsKey(name) ? new Reply(200, objectTypes.get(name), objects.get(name)) : status(404);
        }
        if (!method.equals("POST") || !m.group(1).equals("upload") || m.group(3) != null || !"media".equals(q.get("uploadType")) || q.get("name") == null) return status(404);
        String name = q.get("name"), type = h.getFirst("Content-Type");
        objects.put(bucket + "/" + name, body);
        objectTypes.put(bucket + "/" + name, type);
        String encoded = URLEncoder.encode(name, "UTF-8");
        // The object resource returned here holds only these fields. A Cloud Storage object
        // resource also carries bucket, generation and further metadata, and its mediaLink adds
        // generation and alt=media query parameters. This stub leaves all of those out.
        JsonObject o = new JsonObject();
        o.addProperty("id", bucket + "/" + name);
        o.addProperty("name", name);
        o.addProperty("contentType", type);
        o.addProperty("size", String.valueOf(body.length));
        o.addProperty("md5Hash", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)));
        o.addProperty("selfLink", "https://" + STORE + "/storage/v1/b/" + bucket + "/o/" + encoded);
        o.addProperty("mediaLink", "https://" + STORE + "/download/storage/v1/b/" + bucket + "/o/" + encoded);
        return json(o);
    }

    static int limit(Map<String, String> q, String name, int otherwise) {
        return q.containsKey(name) ? Integer.parseInt(q.get(name)) : otherwise;
    }

    static JsonObject json(byte[] body) {
        JsonElement el = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (!el.isJsonObject()) throw new IllegalStateException("JSON object expected");
        return el.getAsJsonObject();
    }

    static JsonObject bucket(String id, JsonArray cards) {
        JsonObject b = new JsonObject();
        b.addProperty("id", id);
        b.addProperty("isDefault", id.equals("default"));
        b.add("cards", cards);
        return b;
    }

    static Reply buckets(JsonObject... list) {
        JsonArray all = new JsonArray();
        for (JsonObject b : list) all.add(b);
        JsonObject o = new JsonObject();
        o.add("buckets", all);
        return json(o);
    }

    static Reply json(JsonElement el) {
        return new Reply(200, "application/json; charset=UTF-8", el.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply status(int code) {
        return new Reply(code, "application/json; charset=UTF-8", new byte[0]);
    }
}
