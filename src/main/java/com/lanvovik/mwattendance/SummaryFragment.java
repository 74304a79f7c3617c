/*
 * Monthly attendance summary screen showing day counts, fines, loan figures, leave balances and a
 * colour-coded calendar for one month. It opens on the current month, and the previous and next
 * buttons step through other months. onCreateView binds the views, reads the user id from
 * "mw_profile_prefs" and calls loadMonth, which sends two requests through SupabaseService, one
 * for a summary object and one for a list of days. Each reply is rendered on its own, on the UI
 * thread, by renderSummary or renderCalendar. currentMonth and currentYear drive the label, the
 * requests and the calendar layout, while loadGeneration ties each reply to the call that started
 * it.
 */
package com.lanvovik.mwattendance;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SummaryFragment extends Fragment {

    private TextView    tvMonthLabel;
    private TextView    tvPresent, tvAbsent, tvLate, tvLeave, tvHolidays, tvOff;
    private TextView    tvLateFines, tvAbsentFines, tvLoanDeduction;
    private TextView    tvExpectedDeduction;
    private TextView    tvActiveLoans, tvOutstanding;
    private TextView    tvAnnualBal, tvSickBal, tvMaternityBal, tvPaternityBal;
    private GridLayout  calendarGrid;
    private ProgressBar progressBar;

    private AuthManager     authManager;
    private SupabaseService supabaseService;
    /**
     * Empty when no user id was saved; loadMonth then returns at once, leaving the layout's
     * default texts on screen.
     */
    private String          userId;

    /**
     * currentMonth is 1-based (1 = January), unlike Calendar.MONTH, so every Calendar.set call
     * below subtracts 1.
     */
    private int currentMonth;
    private int currentYear;

    // Request generation counter — increment on every loadMonth() call.
    // Callbacks capture the value at call time and discard results if the
    // counter has changed. This prevents a slow response for month N
    // from overwriting data currently shown for month M.
    private int loadGeneration = 0;

    private static final Map<String, Integer> STATUS_COLORS = new HashMap<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_summary, container, false);

        Calendar cal = Calendar.getInstance();
        currentYear  = cal.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based: March comes back as 2, and adding 1 stores 3.
        currentMonth = cal.get(Calendar.MONTH) + 1;

        tvMonthLabel        = view.findViewById(R.id.tvMonthLabel);
        tvPresent           = view.findViewById(R.id.tvPresent);
        tvAbsent            = view.findViewById(R.id.tvAbsent);
        tvLate              = view.findViewById(R.id.tvLate);
        tvLeave             = view.findViewById(R.id.tvLeave);
        tvHolidays          = view.findViewById(R.id.tvHolidays);
        tvOff               = view.findViewById(R.id.tvOff);
        tvLateFines         = view.findViewById(R.id.tvLateFines);
        tvAbsentFines       = view.findViewById(R.id.tvAbsentFines);
        tvLoanDeduction     = view.findViewById(R.id.tvLoanDeduction);
        tvExpectedDeduction = view.findViewById(R.id.tvExpectedDeduction);
        tvActiveLoans       = view.findViewById(R.id.tvActiveLoans);
        tvOutstanding       = view.findViewById(R.id.tvOutstanding);
        tvAnnualBal         = view.findViewById(R.id.tvAnnualBal);
        tvSickBal           = view.findViewById(R.id.tvSickBal);
        tvMaternityBal      = view.findViewById(R.id.tvMaternityBal);
        tvPaternityBal      = view.findViewById(R.id.tvPaternityBal);
        calendarGrid        = view.findViewById(R.id.calendarGrid);
        progressBar         = view.findViewById(R.id.progressSummary);

        TextView prev = view.findViewById(R.id.btnPrevMonth);
        TextView next = view.findViewById(R.id.btnNextMonth);
        prev.setOnClickListener(v -> changeMonth(-1));
        next.setOnClickListener(v -> changeMonth(1));

        // Defaults to an empty string, which loadMonth treats as no user.
        userId          = requireActivity()
                .getSharedPreferences("mw_profile_prefs", android.content.Context.MODE_PRIVATE)
                .getString("user_id", "");
        authManager     = new AuthManager(requireActivity());
        supabaseService = new SupabaseService(authManager);

        buildWeekHeader(view);
        loadMonth();
        return view;
    }

    /**
     * Adds seven header cells, Sunday first, matching renderCalendar's startOffset where 0 means
     * Sunday. Width 0 with weight 1 lets GridLayout share the row equally; the height is in raw
     * pixels. The header is never cleared, so calling this a second time would append seven more
     * cells.
     */
    private void buildWeekHeader(View root) {
        GridLayout header = root.findViewById(R.id.calendarWeekHeader);
        String[] days = {"S","M","T","W","T","F","S"};
        for (String d : days) {
            TextView tv = new TextView(requireActivity());
            tv.setText(d);
            tv.setGravity(android.view.Gravity.CENTER);
            tv.setTextSize(11f);
            tv.setTextColor(ContextCompat
                    .getColor(requireActivity(), R.color.text_secondary));
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.width  = 0;
            p.height = 32;
            p.columnSpec = GridLayout.spec(
                    GridLayout.UNDEFINED, 1f);
            tv.setLayoutParams(p);
            header.addView(tv);
        }
    }

    /**
     * Moves one month and wraps the year. From month 1 with dir -1 it reaches 0 and becomes 12 of
     * the previous year. From 12 with +1 it reaches 13 and becomes 1 of the next year. Only steps
     * of one month are handled by these single checks.
     */
    private void changeMonth(int dir) {
        currentMonth += dir;
        if (currentMonth < 1)  { currentMonth = 12; currentYear--; }
        if (currentMonth > 12) { currentMonth = 1;  currentYear++; }
        loadMonth();
    }

    /**
     * Day 1 keeps the set date valid in every month, and Locale.US keeps the month name in English
     * whatever the device language. Month 3, for example, gives "March" followed by the year.
     */
    private String monthLabel() {
        Calendar c = Calendar.getInstance();
        c.set(currentYear, currentMonth - 1, 1);
        return c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US)
                + " " + currentYear;
    }

    private void loadMonth() {
        if (userId == null || userId.isEmpty()) return;
        tvMonthLabel.setText(monthLabel());
        // Only the summary request's callbacks hide the progress bar; the days request never
        // touches it.
        progressBar.setVisibility(View.VISIBLE);

        // Capture the generation for this specific call.
        // All callbacks for this call carry this snapshot.
        // If loadGeneration has incremented (new loadMonth() started),
        // the discard check in each callback prevents stale renders.
        final int gen = ++loadGeneration;
        // Fetch monthly summary. Callbacks may run off the main thread,
        // so all view access is wrapped in runOnUiThread.
        supabaseService.getMonthlySummary(userId, currentYear, currentMonth,
                new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        // This first check skips the thread hop when the fragment is detached or a
                        // newer load has started. The check repeats inside the runnable because
                        // either condition can change before it runs, and requireActivity would
                        // throw once detached.
                        if (!isAdded() || gen != loadGeneration) return;
                        requireActivity().runOnUiThread(() -> {
                            if (!isAdded() || gen != loadGeneration) return;
                            progressBar.setVisibility(View.GONE);
                        });
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response)
                            throws IOException {
                        // A dropped response is closed so its connection is released; the other
                        // path reads it with string(), which consumes and closes the body.
                        if (!isAdded() || gen != loadGeneration) { response.close(); return; }
                        // The body is read here on the callback thread because reading it is
                        // blocking I/O; only the finished String is handed to the UI thread.
                        String body = response.body() != null
                                ? response.body().string() : "{}";
                        requireActivity().runOnUiThread(() -> {
                            if (!isAdded() || gen != loadGeneration) return;
                            progressBar.setVisibility(View.GONE);
                            try {
                                JsonObject s = new Gson()
                                        .fromJson(body, JsonObject.class);
                                // If the body does not parse, or is an error reply, the text
                                // views keep whatever they showed before.
                                if (s != null && response.isSuccessful()) renderSummary(s);
                            } catch (Exception ignored) {}
                        });
                    }
                });

        // Fetch calendar days
        supabaseService.getMonthDays(userId, currentYear, currentMonth,
                new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        if (!isAdded() || gen != loadGeneration) return;
                        requireActivity().runOnUiThread(() -> {
                            if (!isAdded() || gen != loadGeneration) return;
                            // On failure the calendar grid is cleared, whereas a failed summary
                            // request leaves the numbers as they were.
                            renderCalendarEmpty();
                        });
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response)
                            throws IOException {
                        if (!isAdded() || gen != loadGeneration) { response.close(); return; }
                        String body = response.body() != null
                                ? response.body().string() : "[]";
                        requireActivity().runOnUiThread(() -> {
                            if (!isAdded() || gen != loadGeneration) return;
                            try {
                                JsonArray days = new Gson()
                                        .fromJson(body, JsonArray.class);
                                // A JSON "null" or empty body parses to null and is drawn as a
                                // month with no statuses. A body that is not an array throws and
                                // clears the grid instead.
                                renderCalendar(days != null ? days : new JsonArray());
                            } catch (Exception e) {
                                renderCalendarEmpty();
                            }
                        });
                    }
                });
    }

    /**
     * Missing or null count fields show as 0. The loan and leave-balance views are written only
     * when their objects are present; otherwise they keep whatever text they showed before. An
     * exception from getInt or getDouble escapes to the callback's catch, so views already set
     * keep their new text and later ones keep their old text.
     */
    private void renderSummary(JsonObject s) {
        int present  = getInt(s, "present_days");
        int absent   = getInt(s, "absent_days");
        int late     = getInt(s, "late_days");
        int leave    = getInt(s, "leave_days");
        int holidays = getInt(s, "holiday_days");
        int off      = getInt(s, "off_days");

        tvPresent.setText(String.valueOf(present));
        tvAbsent.setText(String.valueOf(absent));
        tvLate.setText(String.valueOf(late));
        tvLeave.setText(String.valueOf(leave));
        tvHolidays.setText(String.valueOf(holidays));
        tvOff.setText(String.valueOf(off));

        double lateFine   = getDouble(s, "late_fine_total");
        getDouble(s, "absent_fine_total");
        double loanDeduct = 0;

        // Without a loan object loanDeduct stays 0, so the expected deduction equals the late fine
        // alone.
        if (s.has("loan") && !s.get("loan").isJsonNull()) {
            JsonObject loan = s.getAsJsonObject("loan");
            loanDeduct = getDouble(loan, "monthly_deduction");
            int activeCount = getInt(loan, "active_count");
            tvActiveLoans.setText(String.valueOf(activeCount));
            double totalOut = getDouble(loan, "outstanding_balance");
            tvOutstanding.setText("KES " + LoansAdapter.formatAmount(totalOut));
        }

        tvLateFines.setText("KES " + LoansAdapter.formatAmount(lateFine));
        // Absence has no deduction — show informational only (kept visible so
        // the Month Impact card layout doesn't collapse).
        tvAbsentFines.setText(absent + (absent == 1 ? " day" : " days")
                + " · no check-in, not deducted");
        tvAbsentFines.setTextColor(ContextCompat
                .getColor(requireActivity(), R.color.text_secondary));
        tvLoanDeduction.setText("KES " + LoansAdapter.formatAmount(loanDeduct));
        // Expected = lateness fines + loan deductions (absence is excluded —
        // it is not deducted).
        tvExpectedDeduction.setText("KES "
                + LoansAdapter.formatAmount(lateFine + loanDeduct));

        if (s.has("leave_balance") && !s.get("leave_balance").isJsonNull()) {
            JsonObject b = s.getAsJsonObject("leave_balance");
            tvAnnualBal.setText(balance(b, "annual"));
            tvSickBal.setText(balance(b, "sick"));
            tvMaternityBal.setText(balance(b, "maternity"));
            tvPaternityBal.setText(balance(b, "paternity"));
        }
    }

    /**
     * Each leave type is a nested object whose "balance" is read as an int. A missing or null type
     * shows a dash, while a type present without "balance" shows 0.
     */
    private String balance(JsonObject b, String key) {
        if (b.has(key) && !b.get(key).isJsonNull())
            return String.valueOf(getInt(b.getAsJsonObject(key), "balance"));
        return "—";
    }

    private int getInt(JsonObject o, String k) {
        // getAsInt on a decimal number drops the fraction, and on non-numeric text it throws,
        // which ends renderSummary early as described there.
        return (o.has(k) && !o.get(k).isJsonNull()) ? o.get(k).getAsInt() : 0;
    }

    private double getDouble(JsonObject o, String k) {
        return (o.has(k) && !o.get(k).isJsonNull()) ? o.get(k).getAsDouble() : 0;
    }

    /**
     * Rebuilds the grid from scratch. It adds blank cells up to the weekday of day 1, then one
     * cell per day of the month, coloured by that day's status. The dayMap lookup means the order
     * of the reply array does not matter.
     */
    private void renderCalendar(JsonArray days) {
        calendarGrid.removeAllViews();

        // Map day number → status
        Map<Integer, String> dayMap = new HashMap<>();
        for (int i = 0; i < days.size(); i++) {
            // An element that is not an object throws outside the inner try; the callback's catch
            // then clears the grid.
            JsonObject d = days.get(i).getAsJsonObject();
            int dayNum;
            try {
                // Characters at index 8 and 9 are the day field of a yyyy-MM-dd string, so a
                // trailing "07" gives 7. A missing, short or non-numeric value becomes 0, a key
                // the day loop never reads, so that entry is ignored. A later entry for the same
                // day overwrites an earlier one.
                String dateStr = d.get("day").getAsString();
                dayNum = Integer.parseInt(dateStr.substring(8, 10));
            } catch (Exception e) { dayNum = 0; }
            String status = d.has("status") && !d.get("status").isJsonNull()
                    ? d.get("status").getAsString() : "";
            dayMap.put(dayNum, status);
        }

        // What day does the month start on?
        Calendar cal = Calendar.getInstance();
        cal.set(currentYear, currentMonth - 1, 1);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so a month starting on a Wednesday (4)
        // gets 3 leading blanks.
        int startOffset = cal.get(Calendar.DAY_OF_WEEK) - 1; // 0=Sun
        // getActualMaximum reflects the real month length, including 29 days for February in a
        // leap year.
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Empty cells before month starts
        for (int i = 0; i < startOffset; i++) {
            addCell("", 0, R.color.dark_card, false);
        }

        for (int day = 1; day <= daysInMonth; day++) {
            // Days missing from the reply get a null status and are drawn unfilled with an
            // outline. Known statuses map to accent colours, and any other value keeps the card
            // colour.
            String status = dayMap.get(day);
            int colorRes = R.color.dark_card;
            if (status != null) {
                switch (status) {
                    case "present":  colorRes = R.color.accent_green;  break;
                    case "absent":   colorRes = R.color.accent_red;    break;
                    case "late":     colorRes = R.color.accent_yellow; break;
                    case "leave":    colorRes = R.color.accent_blue;   break;
                    case "holiday":  colorRes = R.color.primary;       break;
                    case "off":      colorRes = R.color.text_secondary;break;
                    default:         colorRes = R.color.dark_card;     break;
                }
            }
            // Any non-null status other than "future" fills the cell. An unknown or empty status
            // is therefore filled with the card colour, while "future" is drawn unfilled with an
            // outline.
            boolean active = status != null && !status.equals("future");
            addCell(String.valueOf(day), day, colorRes, active);
        }
    }

    /**
     * Used on failure or an unparsable body. Unlike an empty array, which still draws every day,
     * it leaves the grid with no cells at all.
     */
    private void renderCalendarEmpty() {
        calendarGrid.removeAllViews();
    }

    /**
     * Cells take one of three looks. Filled cells use colorRes as the background with dark text.
     * Unfilled day cells get a transparent background with a 1-pixel border. Leading blanks, which
     * have an empty label, get neither. Sizes, radius and margins are raw pixels.
     */
    private void addCell(String label, int day, int colorRes, boolean filled) {
        TextView tv = new TextView(requireActivity());
        tv.setText(label);
        tv.setGravity(android.view.Gravity.CENTER);
        tv.setTextSize(13f);
        tv.setTextColor(ContextCompat.getColor(requireActivity(),
                filled ? R.color.dark_background : R.color.text_secondary));

        int colorInt = ContextCompat.getColor(requireActivity(), colorRes);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(10f);
        if (filled) {
            bg.setColor(colorInt);
        } else if (label.isEmpty()) {
            // Leading padding cells have no outline
            bg.setColor(android.graphics.Color.TRANSPARENT);
        } else {
            bg.setColor(android.graphics.Color.TRANSPARENT);
            bg.setStroke(1, ContextCompat
                    .getColor(requireActivity(), R.color.dark_card_border));
        }
        tv.setBackground(bg);

        GridLayout.LayoutParams p = new GridLayout.LayoutParams();
        p.width  = 0;
        p.height = 42;
        // Weight 1 with width 0 spreads the cells evenly across the grid's columns, the same
        // scheme the week header uses so days line up under their letters.
        p.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        p.setMargins(2, 2, 2, 2);
        tv.setLayoutParams(p);
        calendarGrid.addView(tv);
    }
}
