/*
 * Shows the signed-in user's loans and two summary figures: the count of approved or disbursed
 * loans and their combined outstanding balance. onCreateView wires up the views, installs an empty
 * LoansAdapter, reads the user id from "mw_profile_prefs", and creates the service before calling
 * loadLoans. loadLoans makes one request and reads its body in the callback. On the UI thread, a
 * single pass over the parsed array both builds the adapter's list and adds up the totals.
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

public class LoansFragment extends Fragment {

    private String userId;
    private SupabaseService supabaseService;
    private AuthManager authManager;
    private RecyclerView rvLoans;
    private ProgressBar progressBar;
    private TextView tvEmpty;
    private TextView tvOutstanding;   // total remaining balance across approved/disbursed loans
    private TextView tvActiveCount;   // number of approved or disbursed loans

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_loans, container, false);
        rvLoans        = v.findViewById(R.id.rvLoans);
        progressBar    = v.findViewById(R.id.progressLoans);
        tvEmpty        = v.findViewById(R.id.tvLoansEmpty);
        tvOutstanding  = v.findViewById(R.id.tvLoansOutstanding);
        tvActiveCount  = v.findViewById(R.id.tvLoansActiveCount);

        rvLoans.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // An empty adapter is attached so the list has one before data arrives; a non-empty
        // response replaces it.
        rvLoans.setAdapter(new LoansAdapter(new ArrayList<>()));

        // The id defaults to "". With that value loadLoans returns without a request or spinner.
        userId = requireActivity().getSharedPreferences("mw_profile_prefs", android.content.Context.MODE_PRIVATE)
                .getString("user_id", "");
        authManager = new AuthManager(requireActivity());
        supabaseService = new SupabaseService(authManager);
        loadLoans();
        return v;
    }

    private void loadLoans() {
        if (userId == null || userId.isEmpty()) return;
        progressBar.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        supabaseService.getMyLoans(userId, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // UI work is skipped once the fragment is detached, because requireActivity would
                // throw without an attached activity.
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Failed to load loans. Check your connection.");
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The response is closed here because its body will not be read once the fragment
                // has gone.
                if (!isAdded()) { response.close(); return; }
                // The body is read on the callback's thread, before the hand-off, because string()
                // consumes the stream. A missing body counts as an empty array.
                String body = response.body() != null ? response.body().string() : "[]";
                requireActivity().runOnUiThread(() -> {
                    // Checked again because the fragment can detach between posting this task and
                    // running it.
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    try {
                        JsonArray arr = new Gson().fromJson(body, JsonArray.class);
                        // Gson gives null for an empty body, which becomes an empty array so both
                        // totals stay zero.
                        if (arr == null) arr = new JsonArray();
                        List<JsonObject> list = new ArrayList<>();

                        int activeCount = 0;
                        double outstanding = 0;
                        for (int i = 0; i < arr.size(); i++) {
                            JsonObject loan = arr.get(i).getAsJsonObject();
                            list.add(loan);

                            // A loan without a status counts as pending and is left out of both
                            // totals.
                            String status = loan.has("status") && !loan.get("status").isJsonNull()
                                    ? loan.get("status").getAsString() : "pending";
                            // Outstanding & active stats count approved/disbursed loans
                            if (status.equals("approved") || status.equals("disbursed")) {
                                activeCount++;
                                // Balance is used first, then amount, then 0. An approved loan
                                // with balance 1200 plus a disbursed loan with no balance and
                                // amount 5000 gives activeCount 2 and outstanding 6200, shown as
                                // "KES 6,200".
                                double bal = loan.has("balance") && !loan.get("balance").isJsonNull()
                                        ? loan.get("balance").getAsDouble()
                                        : (loan.has("amount") && !loan.get("amount").isJsonNull()
                                                ? loan.get("amount").getAsDouble() : 0);
                                outstanding += bal;
                            }
                        }

                        // The totals are written even for an empty list, so the header then reads
                        // "0" and "KES 0".
                        tvActiveCount.setText(String.valueOf(activeCount));
                        tvOutstanding.setText("KES " + LoansAdapter.formatAmount(outstanding));

                        if (list.isEmpty()) {
                            tvEmpty.setVisibility(View.VISIBLE);
                        } else {
                            tvEmpty.setVisibility(View.GONE);
                            // A fresh adapter replaces the empty one, since LoansAdapter keeps its
                            // list in a private field.
                            rvLoans.setAdapter(new LoansAdapter(list));
                        }
                    } catch (Exception e) {
                        // If parsing throws inside the loop, the totals are never written and keep
                        // their previous text.
                        tvEmpty.setVisibility(View.VISIBLE);
                        tvEmpty.setText("Failed to parse loans");
                    }
                });
            }
        });
    }
}
