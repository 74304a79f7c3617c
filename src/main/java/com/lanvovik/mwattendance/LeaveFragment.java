/*
 * Shows the signed-in user's leave balances and leave requests. onCreateView wires up the views,
 * installs an empty LeaveAdapter, reads the user id from the "mw_profile_prefs" preferences, and
 * builds an AuthManager and SupabaseService before calling loadLeave. loadLeave fires two
 * independent requests, one for balances and one for the request list. Each callback reads the
 * response body, then parses it and applies it to the views on the UI thread. Only the list
 * request drives the progress bar and the empty or error message.
 */
package com.lanvovik.mwattendance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LeaveFragment extends Fragment {

    private String userId;
    private SupabaseService supabaseService;
    private AuthManager authManager;
    private RecyclerView rvLeave;
    private ProgressBar progressBar;
    private TextView tvEmpty;
    private TextView tvBalAnnual, tvBalSick, tvBalMaternity, tvBalPaternity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_leave, container, false);
        rvLeave         = v.findViewById(R.id.rvLeave);
        progressBar     = v.findViewById(R.id.progressLeave);
        tvEmpty         = v.findViewById(R.id.tvLeaveEmpty);
        tvBalAnnual     = v.findViewById(R.id.tvBalAnnual);
        tvBalSick       = v.findViewById(R.id.tvBalSick);
        tvBalMaternity  = v.findViewById(R.id.tvBalMaternity);
        tvBalPaternity  = v.findViewById(R.id.tvBalPaternity);

        rvLeave.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // An empty adapter is attached at once so the list has one before any data arrives; a
        // non-empty response swaps it for a filled one.
        rvLeave.setAdapter(new LeaveAdapter(new ArrayList<>()));

        // The id defaults to "". With that value loadLeave returns at once: no request is made and
        // no progress is shown.
        userId = requireActivity().getSharedPreferences("mw_profile_prefs", android.content.Context.MODE_PRIVATE)
                .getString("user_id", "");
        authManager = new AuthManager(requireActivity());
        supabaseService = new SupabaseService(authManager);
        loadLeave();
        return v;
    }

    private void loadLeave() {
        if (userId == null || userId.isEmpty()) return;
        progressBar.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);

        // Load leave balance
        supabaseService.getLeaveBalance(userId, new Callback() {
            // A failed balance request changes nothing, so the balance views keep whatever text
            // they already show.
            @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {}
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The fragment may have been detached while the request ran. The response is
                // closed here because its body will not be read.
                if (!isAdded()) { response.close(); return; }
                // The body is read here, before the hand-off to the UI thread, because string()
                // consumes the stream. A missing body is treated as an empty JSON array.
                String body = response.body() != null ? response.body().string() : "[]";
                requireActivity().runOnUiThread(() -> {
                    // Checked again because the fragment can be detached between posting this task
                    // and running it, and requireActivity would then throw.
                    if (!isAdded()) return;
                    try {
                        JsonArray arr = new Gson().fromJson(body, JsonArray.class);
                        // Only the first element is used. An empty array, or any parse error
                        // swallowed by the empty catch, leaves the balances untouched.
                        if (arr != null && arr.size() > 0) {
                            JsonObject e = arr.get(0).getAsJsonObject();
                            tvBalAnnual.setText(bal(e, "annual_leave_balance"));
                            tvBalSick.setText(bal(e, "sick_leave_balance"));
                            tvBalMaternity.setText(bal(e, "maternity_leave_balance"));
                            tvBalPaternity.setText(bal(e, "paternity_leave_balance"));
                        }
                    } catch (Exception ignored) {}
                });
            }
        });

        // Load leave records
        supabaseService.getMyLeave(userId, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    // On a network failure the spinner is hidden and the empty label carries the
                    // error text.
                    progressBar.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Failed to load leave. Check your connection.");
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!isAdded()) { response.close(); return; }
                String body = response.body() != null ? response.body().string() : "[]";
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    try {
                        JsonArray arr = new Gson().fromJson(body, JsonArray.class);
                        // Gson's fromJson returns null for an empty body. That case becomes an
                        // empty array, so the loop runs zero times and the empty label shows.
                        if (arr == null) arr = new JsonArray();
                        List<JsonObject> list = new ArrayList<>();
                        for (int i = 0; i < arr.size(); i++)
                            list.add(arr.get(i).getAsJsonObject());
                        // An empty result keeps the adapter already attached rather than replacing
                        // it.
                        if (list.isEmpty()) {
                            tvEmpty.setVisibility(View.VISIBLE);
                        } else {
                            tvEmpty.setVisibility(View.GONE);
                            // A new adapter is set instead of changing the old one, because
                            // LeaveAdapter keeps its list in a private field.
                            rvLeave.setAdapter(new LeaveAdapter(list));
                        }
                    } catch (Exception e) {
                        // This is reached when the body is not a JSON array or any element is not
                        // an object, since getAsJsonObject then throws.
                        tvEmpty.setVisibility(View.VISIBLE);
                        tvEmpty.setText("Failed to parse leave");
                    }
                });
            }
        });
    }

    /**
     * Returns the value as text, so a number 12 becomes "12". A missing or null key gives a dash.
     */
    private String bal(JsonObject e, String key) {
        return e.has(key) && !e.get(key).isJsonNull() ? e.get(key).getAsString() : "—";
    }
}
