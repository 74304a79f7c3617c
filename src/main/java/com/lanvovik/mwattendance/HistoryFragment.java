/*
 * Loads the user's sessions through SupabaseService.getMySessions and shows them in a
 * RecyclerView, with a count line, a progress bar and an empty or error message. onCreateView
 * wires the views, reads the user id from "mw_profile_prefs" and starts the single load. The
 * answer arrives on OkHttp's background thread: the body is read there, then parsed and shown on
 * the UI thread. Each hop checks isAdded, because the fragment can be removed while the request is
 * in flight.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Lists the signed-in user's sessions, newest first, with their count.
 */
public class HistoryFragment extends Fragment {

    /**
     * Read from "mw_profile_prefs", not from AuthManager's own file; empty means nothing is
     * loaded.
     */
    private String userId;
    private SupabaseService supabaseService;
    private AuthManager authManager;
    private RecyclerView rvHistory;
    private ProgressBar progressBar;
    private TextView tvEmpty;
    private TextView tvCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history, container, false);
        rvHistory   = v.findViewById(R.id.rvHistory);
        progressBar = v.findViewById(R.id.progressHistory);
        tvEmpty     = v.findViewById(R.id.tvEmptyHistory);
        tvCount     = v.findViewById(R.id.tvHistoryCount);

        rvHistory.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // An empty adapter is set up front so the list has one before any data arrives; it is
        // replaced once rows come in.
        rvHistory.setAdapter(new HistoryAdapter(new ArrayList<>()));

        userId = requireActivity().getSharedPreferences("mw_profile_prefs", android.content.Context.MODE_PRIVATE)
                .getString("user_id", "");
        authManager = new AuthManager(requireActivity());
        // The service takes the AuthManager so each request carries the stored access token.
        supabaseService = new SupabaseService(authManager);
        loadHistory();
        return v;
    }

    private void loadHistory() {
        // Without a user id no request is made and the views keep their inflated state.
        if (userId == null || userId.isEmpty()) return;
        progressBar.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        supabaseService.getMySessions(userId, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // The callback runs off the main thread; once the fragment is detached,
                // requireActivity would throw, so it returns first.
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    // Checked again because the fragment can detach between posting this runnable
                    // and its running.
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Failed to load history. Check your connection.");
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A dropped response is still closed so its connection is released.
                if (!isAdded()) { response.close(); return; }
                // string() does I/O, so the body is read here on the background thread; a missing
                // body becomes "[]", which shows zero sessions.
                String body = response.body() != null ? response.body().string() : "[]";
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    try {
                        SessionLog[] rows = new Gson().fromJson(body, SessionLog[].class);
                        // Gson returns null for an empty body, which is treated as no sessions.
                        List<SessionLog> list = rows == null ? new ArrayList<>() : Arrays.asList(rows);
                        // One row gives "1 session"; zero or two give "0 sessions" or "2
                        // sessions".
                        tvCount.setText(list.size() + (list.size() == 1 ? " session" : " sessions"));
                        if (list.isEmpty()) {
                            tvEmpty.setVisibility(View.VISIBLE);
                        } else {
                            tvEmpty.setVisibility(View.GONE);
                            // A new adapter replaces the placeholder, so the list shows exactly
                            // these rows.
                            rvHistory.setAdapter(new HistoryAdapter(list));
                        }
                    } catch (Exception e) {
                        // A body that is not a JSON array, such as an error object, lands here;
                        // the count text is left as it was.
                        tvEmpty.setVisibility(View.VISIBLE);
                        tvEmpty.setText("Failed to parse history");
                    }
                });
            }
        });
    }
}
