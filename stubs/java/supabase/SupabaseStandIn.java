/*
 * A stand-in for the Supabase server (auth + PostgREST + RPC), used by the tests and the start;
 * it answers only what the app calls. Its tables live in memory, seeded from the class-path
 * resource /supabase-seed.json, and every answer is computed from them.
 */
package supabase;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a local HTTP server that answers auth token, logout, RPC and table requests. It resolves
 * each request under the instance lock against in-memory tables that start loads, and start must
 * run before url or stop. Requests flow from handle through route to the token, rpc, select,
 * insert or update helpers. Any runtime failure becomes a 400 JSON reply.
 */
public class SupabaseStandIn {
    private static final ZoneId NAIROBI = ZoneId.of("Africa/Nairobi");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final List<String> NOT_FILTERS = List.of("select", "order", "limit");

    private final int port;
    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();  // token -> user id
    private final Map<String, String> refreshTokens = new HashMap<>(); // token -> user id
    private LocalDate today;                                           // null = today in Nairobi
    private HttpServer server;
    private ExecutorService executor;

    private record Reply(int status, JsonElement body) {
    }

    public SupabaseStandIn(int port) {
        this.port = port;
    }

    public SupabaseStandIn start() {
        try (InputStream in = SupabaseStandIn.class.getResourceAsStream("/supabase-seed.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            synchronized (this) {
                for (String table : seed.keySet()) {
                    List<JsonObject> rows = new ArrayList<>();
                    seed.getAsJsonArray(table).forEach(row -> rows.add(row.getAsJsonObject()));
                    tables.put(table, rows);
                }
            }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::handle);
            executor = Executors.newCachedThreadPool();
            server.setExecutor(executor);
            server.start();
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void setToday(LocalDate d) {
        today = d;
    }

    /** The current rows of a table (the live row objects, in a new list). */
    public synchronized List<JsonObject> rows(String table) {
        return new ArrayList<>(tables.getOrDefault(table, List.of()));
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 54321;
        System.out.println(new SupabaseStandIn(port).start().url());
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (RuntimeException e) { // malformed JSON, missing parameter, unknown filter...
            reply = new Reply(400, obj("message", "bad request: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        byte[] bytes = reply.body() == null ? null : GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(reply.status(), bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    private Reply route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        List<String[]> query = new ArrayList<>(); // name, value; a filter may repeat a column
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.add(new String[] {decode(kv[0]), kv.length > 1 ? decode(kv[1]) : ""});
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
        boolean representation = String.valueOf(ex.getRequestHeaders().getFirst("Prefer"))
                .contains("return=representation");

        synchronized (this) {
            if (method.equals("POST") && path.equals("/auth/v1/token")) {
                return token(param(query, "grant_type", ""), body.getAsJsonObject());
            }
            if (method.equals("POST") && path.equals("/auth/v1/logout")) {
                String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
                String userId = accessTokens.get(auth.replaceFirst("(?i)^Bearer ", ""));
                accessTokens.values().removeIf(id -> id.equals(userId));
                refreshTokens.values().removeIf(id -> id.equals(userId));
                return new Reply(204, null);
            }
            if (method.equals("POST") && path.startsWith("/rest/v1/rpc/")) {
                return rpc(path.substring("/rest/v1/rpc/".length()), body.getAsJsonObject());
            }
            // No apikey or Authorization header is checked here, unlike real Supabase, which
            // rejects a REST request without an API key.
            if (path.startsWith("/rest/v1/") && List.of("GET", "POST", "PATCH").contains(method)) {
                String table = path.substring("/rest/v1/".length());
                List<JsonObject> rows = tables.get(table);
                if (rows == null) {
                    return new Reply(404, obj("code", "42P01",
                            "message", "relation \"public." + table + "\" does not exist"));
                }
                return switch (method) {
                    case "GET" -> new Reply(200, select(rows, query));
                    case "POST" -> insert(table, rows, body, representation);
                    default -> update(table, rows, query, body.getAsJsonObject(), representation);
                };
            }
            // DELETE, PUT and other verbs on a table get this 404, whereas PostgREST can delete
            // rows.
            return new Reply(404, obj("message", "no route"));
        }
    }

    private Reply token(String grantType, JsonObject body) {
        String userId = null;
        // Any non-null password is accepted for an email found in profiles, while real Supabase
        // Auth verifies the password itself.
        if ("password".equals(grantType) && str(body, "password") != null) {
            userId = str(first("profiles", "email", str(body, "email")), "id");
        } else if ("refresh_token".equals(grantType)) {
            String refresh = str(body, "refresh_token");
            userId = refresh == null ? null : refreshTokens.remove(refresh);
            if (userId == null) {
                return new Reply(400, obj("error", "invalid_grant",
                        "error_description", "Invalid Refresh Token: Refresh Token Not Found"));
            }
        }
        if (userId == null) {
            return new Reply(400, obj("error", "invalid_grant", "error_description", "Invalid login credentials"));
        }
        // The tokens are random UUIDs rather than the signed JWTs that real Supabase Auth issues.
        // Although expires_in reports 3600, these tokens never expire.
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        JsonObject session = obj("access_token", access, "token_type", "bearer");
        session.addProperty("expires_in", 3600);
        session.addProperty("refresh_token", refresh);
        session.add("user", obj("id", userId, "email", str(first("profiles", "id", userId), "email")));
        return new Reply(200, session);
    }

    private JsonArray select(List<JsonObject> rows, List<String[]> query) {
        List<JsonObject> found = matching(rows, query);
        List<String> order = Arrays.asList(param(query, "order", "").split(","));
        Collections.reverse(order); // stable sorts, the first term last
        for (String term : order) {
            String[] parts = term.split("\\.");
            boolean desc = parts.length > 1 && parts[1].equals("desc");
            Comparator<String> values = SupabaseStandIn::compare;
            // Nulls sort last in both directions, and nullsfirst or nullslast modifiers are
            // ignored, whereas PostgreSQL puts nulls first in a descending order by default.
            found.sort(Comparator.comparing(row -> str(row, parts[0]),
                    Comparator.nullsLast(desc ? values.reversed() : values)));
        }
        int limit = Integer.parseInt(param(query, "limit", "" + found.size()));
        return copy(found.subList(0, Math.min(limit, found.size())));
    }

    private static List<JsonObject> matching(List<JsonObject> rows, List<String[]> query) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : rows) {
            boolean ok = true;
            for (String[] f : query) {
                // The select parameter is ignored, so every column is returned. A filter on a
                // column the row lacks just fails to match, whereas PostgREST returns only the
                // selected columns and rejects an unknown column.
                ok &= NOT_FILTERS.contains(f[0]) || test(str(row, f[0]), f[1]);
            }
            if (ok) {
                found.add(row);
            }
        }
        return found;
    }

    /** A column value against a PostgREST filter: eq.x, lte.x, gte.x or is.null. */
    private static boolean test(String value, String filter) {
        if (filter.equals("is.null")) {
            return value == null;
        }
        String[] opArg = filter.split("\\.", 2);
        int c = value == null ? 0 : compare(value, opArg.length > 1 ? opArg[1] : "");
        return value != null && switch (opArg[0]) { // as in SQL, comparing null is never true
            case "eq" -> c == 0;
            case "lte" -> c <= 0;
            case "gte" -> c >= 0;
            // Operators such as neq, lt, gt, in or like end in a 400 here, although PostgREST
            // supports them.
            default -> throw new IllegalArgumentException("unsupported filter " + filter);
        };
    }

    /** Numbers compare numerically, anything else (ISO dates and timestamps, ids) as strings. */
    private static int compare(String a, String b) {
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private Reply insert(String table, List<JsonObject> rows, JsonElement body, boolean representation) {
        List<JsonObject> added = new ArrayList<>();
        for (JsonElement e : body.isJsonArray() ? body.getAsJsonArray() : List.of(body)) {
            JsonObject row = e.getAsJsonObject().deepCopy();
            if (!row.has("id")) {
                row.addProperty("id", UUID.randomUUID().toString());
            }
            if (table.equals("sessions")) { // what the table's defaults and trigger fill in
                LocalDate date = today();
                ZonedDateTime now = ZonedDateTime.of(date, LocalTime.now(NAIROBI).withNano(0), NAIROBI);
                row.addProperty("login_at", now.withZoneSameInstant(ZoneOffset.UTC)
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")));
                row.addProperty("date", date.toString());
                row.add("logout_at", JsonNull.INSTANCE);
                row.add("duration_minutes", JsonNull.INSTANCE);
                String userId = str(row, "user_id");
                if (first("sessions", "user_id", userId, "date", date.toString()) != null
                        || added.stream().anyMatch(r -> Objects.equals(userId, str(r, "user_id")))) {
                    return new Reply(409, obj("code", "23505", "message",
                            "duplicate key value violates unique constraint \"sessions_user_id_date_key\""));
                }
            }
            added.add(row);
        }
        rows.addAll(added);
        return new Reply(201, representation ? copy(added) : null);
    }

    private Reply update(String table, List<JsonObject> rows, List<String[]> query,
                         JsonObject body, boolean representation) {
        List<JsonObject> found = matching(rows, query);
        for (JsonObject row : found) {
            body.entrySet().forEach(e -> row.add(e.getKey(), e.getValue().deepCopy()));
            Instant login = instant(str(row, "login_at"));
            Instant logout = instant(str(row, "logout_at"));
            if (table.equals("sessions") && body.has("logout_at") && login != null && logout != null) {
                row.addProperty("duration_minutes", Duration.between(login, logout).toMinutes());
            }
        }
        return new Reply(representation ? 200 : 204, representation ? copy(found) : null);
    }

    private Reply rpc(String fn, JsonObject body) {
        JsonArray days = new JsonArray();
        return switch (fn) {
            case "get_server_date" -> new Reply(200, new JsonPrimitive(today().toString()));
            case "get_month_days" -> {
                monthStatuses(body).forEach((day, status) -> days.add(obj("day", day, "status", status)));
                yield new Reply(200, days);
            }
            case "get_monthly_summary" -> new Reply(200, summary(body));
            default -> new Reply(404, obj("code", "PGRST202", "message", "Could not find the function public." + fn));
        };
    }

    /** The status of each day (yyyy-MM-dd) of the month asked for, in order. */
    private Map<String, String> monthStatuses(JsonObject body) {
        String userId = Objects.requireNonNull(str(body, "p_user_id"), "p_user_id");
        YearMonth month = YearMonth.of(body.get("p_year").getAsInt(), body.get("p_month").getAsInt());
        Map<String, String> out = new LinkedHashMap<>();
        for (LocalDate day = month.atDay(1); !day.isAfter(month.atEndOfMonth()); day = day.plusDays(1)) {
            String d = day.toString();
            JsonObject session = first("sessions", "user_id", userId, "date", d);
            String status;
            if (day.getDayOfWeek() == DayOfWeek.SUNDAY) {
                status = "off";
            } else if (first("holidays", "date", d) != null) {
                status = "holiday";
            } else if (tables.get("leave_requests").stream().anyMatch(r -> Objects.equals(userId, str(r, "user_id"))
                    && "approved".equals(str(r, "status")) && String.valueOf(str(r, "start_date")).compareTo(d) <= 0
                    && d.compareTo(String.valueOf(str(r, "end_date"))) <= 0)) {
                status = "leave";
            } else if (session != null) {
                status = fine(session) > 0 ? "late" : "present";
            } else {
                status = day.isBefore(today()) ? "absent" : "future";
            }
            out.put(d, status);
        }
        return out;
    }

    private JsonObject summary(JsonObject body) {
        String userId = String.valueOf(str(body, "p_user_id"));
        Map<String, Integer> count = new HashMap<>();
        monthStatuses(body).values().forEach(status -> count.merge(status, 1, Integer::sum));
        JsonObject out = new JsonObject();
        out.addProperty("present_days", count.getOrDefault("present", 0) + count.getOrDefault("late", 0));
        for (String status : List.of("late", "absent", "leave", "holiday", "off")) {
            out.addProperty(status + "_days", count.getOrDefault(status, 0));
        }
        String month = String.format("%04d-%02d-", body.get("p_year").getAsInt(), body.get("p_month").getAsInt());
        out.addProperty("late_fine_total", tables.get("sessions").stream()
                .filter(s -> userId.equals(str(s, "user_id")) && ("" + str(s, "date")).startsWith(month))
                .mapToInt(SupabaseStandIn::fine).sum());
        out.addProperty("absent_fine_total", 0); // absence is not deducted

        List<JsonObject> loans = tables.get("loans").stream().filter(l -> userId.equals(str(l, "user_id"))
                && List.of("approved", "disbursed").contains(String.valueOf(str(l, "status")))).toList();
        JsonObject loan = new JsonObject();
        loan.addProperty("active_count", loans.size());
        loan.addProperty("outstanding_balance", sum(loans.stream().map(l -> str(l, "balance") != null
                ? str(l, "balance") : str(l, "amount"))));
        loan.addProperty("monthly_deduction", sum(loans.stream().map(l -> str(l, "monthly_deduction"))));
        out.add("loan", loan);

        JsonObject balances = first("leave_balances", "user_id", userId);
        if (balances != null) {
            JsonObject leave = new JsonObject();
            for (String kind : List.of("annual", "sick", "maternity", "paternity")) {
                JsonObject one = new JsonObject();
                JsonElement balance = balances.get(kind + "_leave_balance");
                one.add("balance", balance == null ? JsonNull.INSTANCE : balance.deepCopy());
                leave.add(kind, one);
            }
            out.add("leave_balance", leave);
        }
        return out;
    }

    /** Late fine: none up to 08:30 Nairobi time, 50 plus up to 100 pro rata until 09:00, then 150. */
    private static int fine(JsonObject session) {
        Instant login = instant(str(session, "login_at"));
        LocalTime t = login == null ? LocalTime.MIN : login.atZone(NAIROBI).toLocalTime();
        int minutesLate = t.getHour() * 60 + t.getMinute() - 510;
        if (minutesLate <= 0) {
            return 0;
        }
        return minutesLate >= 30 ? 150 : 50 + (int) Math.round(minutesLate / 30.0 * 100);
    }

    private synchronized LocalDate today() {
        return today != null ? today : LocalDate.now(NAIROBI);
    }

    /** The first row of a table whose columns equal the given values (column, value, column, value...). */
    private JsonObject first(String table, String... columnsAndValues) {
        for (JsonObject row : tables.get(table)) {
            boolean ok = true;
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                ok &= columnsAndValues[i + 1] != null && columnsAndValues[i + 1].equals(str(row, columnsAndValues[i]));
            }
            if (ok) {
                return row;
            }
        }
        return null;
    }

    /** A column as text (numbers too); null when the row or the column is missing or JSON null. */
    private static String str(JsonObject row, String column) {
        JsonElement e = row == null ? null : row.get(column);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The sum of numbers given as text, nulls left out. */
    private static BigDecimal sum(java.util.stream.Stream<String> numbers) {
        return numbers.filter(Objects::nonNull).map(BigDecimal::new).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** A timestamp as an instant (taken as UTC when it has no offset), or null if it is none. */
    private static Instant instant(String text) {
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (RuntimeException e) {
            try {
                return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
            } catch (RuntimeException notATimestamp) {
                return null;
            }
        }
    }

    private static JsonObject obj(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static JsonArray copy(List<JsonObject> rows) {
        JsonArray out = new JsonArray();
        rows.forEach(r -> out.add(r.deepCopy()));
        return out;
    }

    private static String param(List<String[]> query, String name, String otherwise) {
        return query.stream().filter(p -> p[0].equals(name)).map(p -> p[1]).findFirst().orElse(otherwise);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
