package com.lanvovik.mwattendance;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Supabase REST (PostgREST) and RPC calls. Every method answers through the OkHttp callback it is
 * given, on OkHttp's background thread.
 */
public class SupabaseService {

    static final OkHttpClient HTTP = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final AuthManager authManager;

    public SupabaseService(AuthManager authManager) {
        this.authManager = authManager;
    }

    /**
     * The server's address: the app's one setting, read here only. The system property
     * "mw.supabase.url" overrides the default, the local Supabase stand-in.
     */
    static String baseUrl() {
        return System.getProperty("mw.supabase.url", "http://127.0.0.1:54321");
    }

    /** A request with Supabase's headers; the bearer token is left out when empty. */
    static Request.Builder request(String path, String token) {
        Request.Builder builder = new Request.Builder()
                .url(baseUrl() + path)
                .header("apikey", System.getProperty("mw.supabase.anon_key", ""));
        if (token != null && !token.isEmpty()) builder.header("Authorization", "Bearer " + token);
        return builder;
    }

    static RequestBody json(JsonObject body) {
        return RequestBody.create(body.toString(), JSON);
    }

    private void get(String path, String token, Callback callback) {
        HTTP.newCall(request(path, token).build()).enqueue(callback);
    }

    private void rpc(String function, JsonObject args, Callback callback) {
        HTTP.newCall(request("/rest/v1/rpc/" + function, authManager.getAccessToken())
                .post(json(args)).build()).enqueue(callback);
    }

    /** Today's (EAT) sessions of the user. */
    public void checkTodaySession(String userId, String token, Callback callback) {
        get("/rest/v1/sessions?select=*&user_id=eq." + userId
                + "&date=eq." + LocationTrackingService.eatTimeKey(), token, callback);
    }

    public void checkHolidayToday(String date, String token, Callback callback) {
        get("/rest/v1/holidays?select=*&date=eq." + date, token, callback);
    }

    /** Approved leave of the user that covers the date. */
    public void checkLeaveToday(String userId, String date, String token, Callback callback) {
        get("/rest/v1/leave_requests?select=*&user_id=eq." + userId + "&status=eq.approved"
                + "&start_date=lte." + date + "&end_date=gte." + date, token, callback);
    }

    public void getLeaveBalance(String userId, Callback callback) {
        get("/rest/v1/leave_balances?select=*&user_id=eq." + userId, authManager.getAccessToken(), callback);
    }

    public void getMyLeave(String userId, Callback callback) {
        get("/rest/v1/leave_requests?select=*&user_id=eq." + userId + "&order=start_date.desc",
                authManager.getAccessToken(), callback);
    }

    public void getMyLoans(String userId, Callback callback) {
        get("/rest/v1/loans?select=*&user_id=eq." + userId + "&order=request_date.desc",
                authManager.getAccessToken(), callback);
    }

    /** All sessions of the user, newest first. */
    public void getMySessions(String userId, Callback callback) {
        get("/rest/v1/sessions?select=*&user_id=eq." + userId + "&order=login_at.desc",
                authManager.getAccessToken(), callback);
    }

    /** The server's day as a JSON string, "yyyy-MM-dd". */
    public void getServerDate(Callback callback) {
        rpc("get_server_date", new JsonObject(), callback);
    }

    /** Month is 1-based. */
    public void getMonthlySummary(String userId, int year, int month, Callback callback) {
        rpc("get_monthly_summary", monthArgs(userId, year, month), callback);
    }

    public void getMonthDays(String userId, int year, int month, Callback callback) {
        rpc("get_month_days", monthArgs(userId, year, month), callback);
    }

    private static JsonObject monthArgs(String userId, int year, int month) {
        JsonObject args = new JsonObject();
        args.addProperty("p_user_id", userId);
        args.addProperty("p_year", year);
        args.addProperty("p_month", month);
        return args;
    }

    /**
     * Opens today's session; the server stamps login_at and date, and answers 409 when the user
     * already has one today.
     */
    public void markAttendance(String userId, String name, String role, String branch,
                               String locationTag, Callback callback) {
        JsonObject row = new JsonObject();
        row.addProperty("user_id", userId);
        row.addProperty("user_name", name);
        row.addProperty("user_role", role);
        row.addProperty("user_branch", branch);
        row.addProperty("location_tag", locationTag);
        HTTP.newCall(request("/rest/v1/sessions", authManager.getAccessToken())
                .header("Prefer", "return=representation")
                .post(json(row)).build()).enqueue(callback);
    }

    /** Closes today's open session; the server works out its duration. */
    public void checkOut(String userId, Callback callback) {
        JsonObject change = new JsonObject();
        change.addProperty("logout_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        HTTP.newCall(request("/rest/v1/sessions?user_id=eq." + userId + "&date=eq."
                        + LocationTrackingService.eatTimeKey() + "&logout_at=is.null",
                authManager.getAccessToken())
                .header("Prefer", "return=representation")
                .patch(json(change)).build()).enqueue(callback);
    }
}
