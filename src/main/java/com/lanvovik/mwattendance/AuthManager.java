/*
 * Both sign-in paths, signIn and tryAutoLogin, build a small JSON body and go through
 * requestToken, which differs between them only in the grant type. A successful exchange writes
 * the access token, refresh token and user id together, and fetchProfile, logout and
 * SupabaseService (through getAccessToken) then read them back. Any refused or unreadable token
 * answer wipes the whole preferences file, while a network failure leaves it as it was.
 * fetchProfile is only meaningful after a successful exchange, because before that the stored user
 * id and token are empty.
 */
package com.lanvovik.mwattendance;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs in against Supabase Auth and keeps the session (tokens and user id) in "mw_auth_prefs", so
 * that the next launch can restore it.
 */
public class AuthManager {

    /** Results arrive on OkHttp's background thread. */
    public interface AuthCallback {
        void onSuccess(JsonObject result);
        void onError(String error);
    }

    /**
     * getSharedPreferences hands back the same file for the same name, so a fresh AuthManager
     * built anywhere in the process sees the tokens another instance wrote.
     */
    private final SharedPreferences prefs;

    public AuthManager(Context context) {
        prefs = context.getSharedPreferences("mw_auth_prefs", Context.MODE_PRIVATE);
    }

    public boolean hasSession() {
        // Only the refresh token counts, and the empty default makes a missing key mean no
        // session.
        return !prefs.getString("refresh_token", "").isEmpty();
    }

    public String getAccessToken() {
        // Empty when signed out, and SupabaseService.request then sends no Authorization header.
        return prefs.getString("access_token", "");
    }

    /** Password sign-in; success stores the session and hands on the user object. */
    public void signIn(String email, String password, AuthCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        requestToken("password", body, callback);
    }

    /** Trades the stored refresh token for a new session. */
    public void tryAutoLogin(AuthCallback callback) {
        JsonObject body = new JsonObject();
        // With no stored token an empty string is sent as is, and the refusal path below then
        // clears the file.
        body.addProperty("refresh_token", prefs.getString("refresh_token", ""));
        requestToken("refresh_token", body, callback);
    }

    private void requestToken(String grantType, JsonObject body, AuthCallback callback) {
        // The token endpoint is called with an empty token, so only the apikey header goes out.
        Request request = SupabaseService.request("/auth/v1/token?grant_type=" + grantType, "")
                .post(SupabaseService.json(body)).build();
        SupabaseService.HTTP.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The exception's detail is dropped, and the stored session is kept, so being
                // offline does not sign the user out.
                callback.onError("Network error. Check your connection.");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JsonObject json;
                try {
                    // A body that is not JSON leaves json null, which the next check treats as a
                    // failure.
                    json = new Gson().fromJson(response.body().string(), JsonObject.class);
                } catch (Exception e) {
                    json = null;
                }
                // Success needs a 2xx code and a "user" member; anything else fails, whether it
                // came from a password or a refresh grant.
                if (!response.isSuccessful() || json == null || !json.has("user")) {
                    // A refused refresh token is dead: forget it so the next launch shows login.
                    prefs.edit().clear().apply();
                    // The message comes from the server's JSON when it has one, otherwise from the
                    // status code.
                    callback.onError(errorMessage(json, response.code()));
                    return;
                }
                JsonObject user = json.getAsJsonObject("user");
                // All three keys go in one edit, so they are never left half updated.
                prefs.edit()
                        .putString("access_token", json.get("access_token").getAsString())
                        .putString("refresh_token", json.get("refresh_token").getAsString())
                        .putString("user_id", user.get("id").getAsString())
                        .apply();
                callback.onSuccess(user);
            }
        });
    }

    /** Loads the signed-in user's row from the profiles table. */
    public void fetchProfile(AuthCallback callback) {
        // The PostgREST filter id=eq.<stored user id> answers with an array holding at most the
        // matching row.
        Request request = SupabaseService.request("/rest/v1/profiles?select=*&id=eq."
                + prefs.getString("user_id", ""), getAccessToken()).build();
        SupabaseService.HTTP.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError("Network error. Check your connection.");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JsonArray rows = new Gson().fromJson(response.body().string(), JsonArray.class);
                    // An empty array, meaning no visible row, counts as not found just like a
                    // non-2xx answer.
                    if (response.isSuccessful() && rows != null && rows.size() > 0) {
                        callback.onSuccess(rows.get(0).getAsJsonObject());
                        return;
                    }
                } catch (Exception ignored) {}
                callback.onError("Profile not found");
            }
        });
    }

    /** Ends the session on the server (best effort) and forgets it here. */
    public void logout() {
        // The token must be read before the clear below, which removes it.
        String token = getAccessToken();
        prefs.edit().clear().apply();
        // With no token there is no server session to end, so no request is made.
        if (token.isEmpty()) return;
        Request request = SupabaseService.request("/auth/v1/logout", token)
                .post(SupabaseService.json(new JsonObject())).build();
        SupabaseService.HTTP.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {}
            // Closing the body frees the connection; the outcome is ignored either way.
            @Override public void onResponse(Call call, Response response) { response.close(); }
        });
    }

    /** Supabase Auth puts its message in error_description or msg. */
    private static String errorMessage(JsonObject json, int code) {
        if (json != null) {
            // The first key that is present and not JSON null wins: {"msg":"Bad"} gives "Bad", and
            // JSON with none of the keys falls through to "Sign-in failed (400)" for a 400 answer.
            for (String key : new String[]{"error_description", "msg", "message"}) {
                if (json.has(key) && !json.get(key).isJsonNull()) return json.get(key).getAsString();
            }
        }
        return "Sign-in failed (" + code + ")";
    }
}
