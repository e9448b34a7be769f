/*
 * Replacement for the app's API server, which can't be reached here: a small in-memory HTTP
 * server (the JDK's com.sun.net.httpserver) that serves every call of OneMinApis under /api.
 * Start it with `ApiServer PORT`; the admin pass of notifications.json is the system property
 * apiserver.pass, and with none set every pass is refused.
 */
package apiserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    public static final int PAGE_SIZE = 10;
    private static final Pattern SPAM_REPORT = Pattern.compile("/posts/(\\d+)/spam_report\\.json");
    private static final Pattern IMAGE = Pattern.compile("/images/(\\d+)\\.jpg");

    /** A user and what the calls stored for them. */
    public static class User {
        public final String id;
        public final String sessionToken = UUID.randomUUID().toString();
        public final Map<String, String> registration;
        public String notificationToken;
        public final Map<String, Integer> notificationSettings = new HashMap<>();
        public int notificationAcks;
        public boolean onboardingRequested;
        public final Set<Long> spamReports = new HashSet<>();

        User(String id, Map<String, String> registration) {
            this.id = id;
            this.registration = registration;
        }
    }

    public static class Post {
        public final long id;
        public final long userId;
        public final long notificationId;
        public final boolean onboarding;
        public final String location;
        public final long createdAtMillis = System.currentTimeMillis();
        public final byte[] image;
        /** Likes by user id, each at most 3. */
        public final Map<String, Integer> likes = new HashMap<>();

        Post(long id, long userId, long notificationId, boolean onboarding, String location, byte[] image) {
            this.id = id;
            this.userId = userId;
            this.notificationId = notificationId;
            this.onboarding = onboarding;
            this.location = location;
            this.image = image;
        }

        int totalLikes() {
            int total = 0;
            for (int count : likes.values()) {
                total += count;
            }
            return total;
        }
    }

    public static class Notification {
        public final long id;
        public final long timeMillis = System.currentTimeMillis();
        public final long expireMillis;
        public final String title;
        public final String message;

        Notification(long id, int expireSec, String title, String message) {
            this.id = id;
            this.expireMillis = timeMillis + expireSec * 1000L;
            this.title = title;
            this.message = message;
        }
    }

    /** An error status with its message. */
    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .serializeNulls().create();
    private final String adminPass = System.getProperty("apiserver.pass");
    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    private final List<Post> posts = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized User user(String id) {
        return users.get(id);
    }

    public synchronized Post post(long id) {
        for (Post post : posts) {
            if (post.id == id) {
                return post;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            answer = route(exchange, exchange.getRequestMethod(),
                    exchange.getRequestURI().getPath().substring("/api".length()));
        } catch (HttpError e) {
            status = e.status;
            answer = Map.of("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = Map.of("error", String.valueOf(e));
        }
        byte[] body = answer instanceof byte[] ? (byte[]) answer
                : answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                answer instanceof byte[] ? "image/jpeg" : "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 204 : status, answer == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(HttpExchange exchange, String method, String path) throws IOException, HttpError {
        String call = method + " " + path;
        Matcher image = IMAGE.matcher(path);
        if (method.equals("GET") && image.matches()) {
            return findPost(image.group(1)).image;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> fields = contentType != null && contentType.startsWith("multipart/")
                ? new HashMap<>() : parseForm(new String(body, StandardCharsets.UTF_8));
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            fields.putAll(parseForm(query));
        }
        if (call.equals("POST /users/register.json")) {
            required(fields, "platform");
            required(fields, "language");
            User user = new User(Integer.toString(users.size() + 1), fields);
            users.put(user.id, user);
            return Map.of("id", user.id, "session_token", user.sessionToken);
        }
        User me = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        Matcher spamReport = SPAM_REPORT.matcher(path);
        if (method.equals("POST") && spamReport.matches()) {
            me.spamReports.add(findPost(spamReport.group(1)).id);
            return null;
        }
        switch (call) {
            case "PUT /users/notification_token.json":
                me.notificationToken = required(fields, "token");
                return null;
            case "PUT /users/notification_ack.json":
                me.notificationAcks++;
                return null;
            case "PUT /users/notification_settings.json": {
                String type = required(fields, "type");
                int enabled = Integer.parseInt(required(fields, "enabled"));
                if (!Arrays.asList("post", "like").contains(type) || (enabled != 0 && enabled != 1)) {
                    throw new HttpError(400, "bad notification setting");
                }
                me.notificationSettings.put(type, enabled);
                return null;
            }
            case "POST /posts.json":
                return savePost(me, parseMultipart(contentType, body), exchange);
            case "GET /posts/feed.json": {
                String notificationId = fields.get("notification_id");
                Map<String, Object> page = page(me, fields, p -> !p.onboarding
                        && (notificationId == null || Long.toString(p.notificationId).equals(notificationId)), exchange);
                page.put("notification", latestNotification());
                return page;
            }
            case "GET /posts/my_feed.json":
                return page(me, fields, p -> Long.toString(p.userId).equals(me.id), exchange);
            case "GET /posts/first_oneminutes.json":
                return page(me, fields, p -> p.onboarding, exchange);
            case "POST /posts/likes.json": {
                Post post = findPost(required(fields, "post_id"));
                int count = Integer.parseInt(required(fields, "count"));
                if (count < 1 || count > 3) {
                    throw new HttpError(400, "count must be 1 to 3");
                }
                post.likes.put(me.id, count);
                return null;
            }
            case "GET /likes.json": {
                int total = 0;
                for (Post post : posts) {
                    if (Long.toString(post.userId).equals(me.id)) {
                        total += post.totalLikes();
                    }
                }
                return Map.of("total", total);
            }
            case "POST /notifications/request_for_onboarding.json":
                me.onboardingRequested = true;
                return null;
            case "POST /notifications.json": {
                if (adminPass == null || !adminPass.equals(fields.get("pass"))) {
                    throw new HttpError(403, "wrong pass");
                }
                Notification notification = new Notification(notifications.size() + 1,
                        Integer.parseInt(required(fields, "expire_sec")),
                        required(fields, "title_en"), required(fields, "message_en"));
                notifications.add(notification);
                return null;
            }
            default:
                throw new HttpError(404, "no such call: " + call);
        }
    }

    private User authenticate(String header) throws HttpError {
        String prefix = "oneminauth ";
        if (header != null && header.trim().startsWith(prefix)) {
            String[] idAndToken = header.trim().substring(prefix.length()).split(":", 2);
            User user = users.get(idAndToken[0]);
            if (user != null && idAndToken.length == 2 && user.sessionToken.equals(idAndToken[1])) {
                return user;
            }
        }
        throw new HttpError(401, "not authorized");
    }

    private static String required(Map<String, String> fields, String name) throws HttpError {
        String value = fields.get(name);
        if (value == null || value.isEmpty()) {
            throw new HttpError(400, "missing " + name);
        }
        return value;
    }

    private Post findPost(String id) throws HttpError {
        Post post = post(Long.parseLong(id));
        if (post == null) {
            throw new HttpError(404, "no post " + id);
        }
        return post;
    }

    private Map<String, Object> savePost(User me, Map<String, byte[]> parts, HttpExchange exchange) throws HttpError {
        if (!parts.containsKey("image")) {
            throw new HttpError(400, "missing image");
        }
        Map<String, String> fields = new HashMap<>();
        for (String name : Arrays.asList("notification_id", "is_onboarding", "location")) {
            fields.put(name, parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : null);
        }
        Post post = new Post(posts.size() + 1, Long.parseLong(me.id),
                Long.parseLong(required(fields, "notification_id")),
                Boolean.parseBoolean(required(fields, "is_onboarding")),
                required(fields, "location"), parts.get("image"));
        posts.add(post);
        return toJson(post, me, exchange);
    }

    /** The posts that pass the filter and that the caller did not report, newest first. */
    private Map<String, Object> page(User me, Map<String, String> fields, Predicate<Post> filter, HttpExchange exchange) {
        String pagingKey = fields.get("paging_key");
        long before = pagingKey == null ? Long.MAX_VALUE : Long.parseLong(pagingKey);
        List<Post> matching = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post post = posts.get(i);
            if (post.id < before && filter.test(post) && !me.spamReports.contains(post.id)) {
                matching.add(post);
            }
        }
        List<Object> pagePosts = new ArrayList<>();
        for (Post post : matching.subList(0, Math.min(PAGE_SIZE, matching.size()))) {
            pagePosts.add(toJson(post, me, exchange));
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("posts", pagePosts);
        page.put("paging_key", matching.size() > PAGE_SIZE
                ? Long.toString(matching.get(PAGE_SIZE - 1).id) : null);
        return page;
    }

    private Map<String, Object> latestNotification() {
        if (notifications.isEmpty()) {
            return null;
        }
        Notification latest = notifications.get(notifications.size() - 1);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", latest.id);
        json.put("time_millis", latest.timeMillis);
        return json;
    }

    private Map<String, Object> toJson(Post post, User me, HttpExchange exchange) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", Long.toString(post.id));
        json.put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/api/images/" + post.id + ".jpg");
        json.put("total_likes", post.totalLikes());
        json.put("my_likes", post.likes.getOrDefault(me.id, 0));
        json.put("location", post.location);
        json.put("created_at_millis", post.createdAtMillis);
        json.put("user_id", post.userId);
        return json;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) throws HttpError {
        Matcher boundaryMatch = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundaryMatch.find()) {
            throw new HttpError(400, "not multipart");
        }
        byte[] delimiter = ("\r\n--" + boundaryMatch.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        // The leading CRLF lets the first delimiter match like the others.
        byte[] data = ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int end = indexOf(data, delimiter, partStart);
            if (end < 0) {
                break;
            }
            String part = new String(data, partStart, end - partStart, StandardCharsets.ISO_8859_1);
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(headerEnd, 0)));
            if (headerEnd >= 0 && name.find()) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                content.write(data, partStart + headerEnd + 4, end - partStart - headerEnd - 4);
                parts.put(name.group(1), content.toByteArray());
            }
            start = end;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server replacement at " + server.getEndpoint());
    }
}
