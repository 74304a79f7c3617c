/*
 * Drives HomeActivity end to end against the SupabaseStandIn server and its seeded demo data. Each
 * test signs in through the login screen, opens Home with the intent that sign-in produced and
 * picks a bottom-navigation tab. It then polls the main looper with waitFor until the tab's
 * progress view is gone, because replies arrive on OkHttp threads. Row text is read by binding a
 * fresh view holder from the list's own adapter, and the summary tests steer the month with the
 * prev and next buttons, counting from the real current month.
 */
package com.lanvovik.mwattendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.YearMonth;
import java.time.temporal.ChronoUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends StandInTestBase {

    /**
     * Set by open and read by every helper, so each test must call open before using them.
     */
    private HomeActivity home;

    private HomeActivity open(Intent intent, int tab) {
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.bottomNav)).setSelectedItemId(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private boolean gone(int id) {
        return home.findViewById(id).getVisibility() == View.GONE;
    }

    /**
     * Binds a new holder at pos straight from the adapter, so any row's text can be read whether
     * or not the list has laid that row out.
     */
    private HistoryAdapter.ViewHolder historyRow(int pos) {
        RecyclerView rv = home.findViewById(R.id.rvHistory);
        HistoryAdapter adapter = (HistoryAdapter) rv.getAdapter();
        HistoryAdapter.ViewHolder h = adapter.onCreateViewHolder(rv, 0);
        adapter.onBindViewHolder(h, pos);
        return h;
    }

    private LeaveAdapter.ViewHolder leaveRow(int pos) {
        RecyclerView rv = home.findViewById(R.id.rvLeave);
        LeaveAdapter adapter = (LeaveAdapter) rv.getAdapter();
        LeaveAdapter.ViewHolder h = adapter.onCreateViewHolder(rv, 0);
        adapter.onBindViewHolder(h, pos);
        return h;
    }

    private void clickTo(YearMonth target) {
        // The count of months from the real current month is negative for the past: a target five
        // months back gives -5, which means five presses of Prev.
        int steps = (int) YearMonth.now().until(target, ChronoUnit.MONTHS);
        View button = home.findViewById(steps < 0 ? R.id.btnPrevMonth : R.id.btnNextMonth);
        for (int i = 0; i < Math.abs(steps); i++) button.performClick();
    }

    /**
     * Waits for the first load, then after clicking waits until the grid's first child is a new
     * view, because a finished load rebuilds the grid. For the current month no click happens, so
     * no rebuild is awaited.
     */
    private void showMonth(YearMonth target) {
        GridLayout grid = home.findViewById(R.id.calendarGrid);
        waitFor(() -> gone(R.id.progressSummary) && grid.getChildCount() > 0);
        View before = grid.getChildAt(0);
        clickTo(target);
        waitFor(() -> gone(R.id.progressSummary) && grid.getChildCount() > 0
                && (target.equals(YearMonth.now()) || grid.getChildAt(0) != before));
    }

    private int cellColour(int day) {
        GridLayout grid = home.findViewById(R.id.calendarGrid);
        // The four leading cells fit October 2026 only: 1 Oct is a Thursday after four blanks, so
        // day d sits at index 3 + d, and the text check fails loudly if that offset is wrong.
        TextView cell = (TextView) grid.getChildAt(4 + day - 1);
        assertEquals(String.valueOf(day), cell.getText().toString());
        return ((GradientDrawable) cell.getBackground()).getColor().getDefaultColor();
    }

    private int colour(int res) {
        return ContextCompat.getColor(home, res);
    }

    @Test
    public void historyListsTheSessionsNewestFirst() {
        open(signInAsDemo(), R.id.nav_history);
        waitFor(() -> gone(R.id.progressHistory));
        // Seven sessions come back newest first: row 0 is 16 Dec and row 6 is 1 Oct.
        assertEquals("7 sessions", text(R.id.tvHistoryCount));
        assertEquals(7, ((RecyclerView) home.findViewById(R.id.rvHistory)).getAdapter().getItemCount());

        HistoryAdapter.ViewHolder newest = historyRow(0);
        assertEquals("Wednesday", newest.tvWeekday.getText().toString());
        assertEquals("16th Dec 2026", newest.tvDate.getText().toString());
        assertEquals("16th Dec 2026 at 8:05 AM", newest.tvLogin.getText().toString());
        assertEquals("16th Dec 2026 at 5:40 PM", newest.tvLogout.getText().toString());
        // 8:05 AM to 5:40 PM is 575 minutes, shown as 9h 35m, and a session with no fine hides the
        // fine line.
        assertEquals("9h 35m", newest.tvDuration.getText().toString());
        assertEquals("On time", newest.tvStatus.getText().toString());
        assertEquals(View.GONE, newest.tvFine.getVisibility());

        HistoryAdapter.ViewHolder late = historyRow(2);
        assertEquals("6th Oct 2026", late.tvDate.getText().toString());
        assertEquals("Late", late.tvStatus.getText().toString());
        assertEquals(View.VISIBLE, late.tvFine.getVisibility());
        // Late rows show their fine: row 2 pays the capped 150 and row 5 pays 100.
        assertEquals("Late fine · KES 150", late.tvFine.getText().toString());
        assertEquals("Late fine · KES 100", historyRow(5).tvFine.getText().toString());
        assertEquals("Early out", historyRow(3).tvStatus.getText().toString());
        assertEquals("1st Oct 2026", historyRow(6).tvDate.getText().toString());
    }

    @Test
    public void leaveShowsBalancesAndRequests() {
        open(signInAsDemo(), R.id.nav_leave);
        // The spinner going away does not by itself mean the balances are in, so the wait also
        // needs the annual figure to have left its — placeholder.
        waitFor(() -> gone(R.id.progressLeave) && !text(R.id.tvBalAnnual).equals("—"));
        assertEquals("18", text(R.id.tvBalAnnual));
        assertEquals("10", text(R.id.tvBalSick));
        assertEquals("0", text(R.id.tvBalMaternity));
        assertEquals("14", text(R.id.tvBalPaternity));
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.rvLeave)).getAdapter().getItemCount());

        String[][] expected = {
                {"Annual Leave", "pending", "28 Dec \u2013 29 Dec 2026", "2 days", "Year-end break"},
                {"Annual Leave", "approved", "12 Oct \u2013 14 Oct 2026", "3 days", "Family visit"},
                {"Emergency Leave", "rejected", "14 Sep 2026", "1 day", "Car trouble"}};
        for (int i = 0; i < expected.length; i++) {
            LeaveAdapter.ViewHolder row = leaveRow(i);
            assertEquals(expected[i][0], row.tvType.getText().toString());
            assertEquals(expected[i][1], row.tvStatus.getText().toString());
            assertEquals(expected[i][2], row.tvDates.getText().toString());
            assertEquals(expected[i][3], row.tvDays.getText().toString());
            assertEquals(expected[i][4], row.tvReason.getText().toString());
        }
    }

    @Test
    public void loansCountOnlyApprovedAndDisbursed() {
        open(signInAsDemo(), R.id.nav_loans);
        waitFor(() -> gone(R.id.progressLoans));
        // Four loans are listed, but only two count toward the active number and the KES 18,500
        // outstanding.
        assertEquals("2", text(R.id.tvLoansActiveCount));
        assertEquals("KES 18,500", text(R.id.tvLoansOutstanding));
        assertEquals(4, ((RecyclerView) home.findViewById(R.id.rvLoans)).getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.tvLoansEmpty).getVisibility());
    }

    @Test
    public void summaryOfOctober2026() {
        open(signInAsDemo(), R.id.nav_summary);
        showMonth(YearMonth.of(2026, 10));
        assertEquals("October 2026", text(R.id.tvMonthLabel));
        // The counts split all 31 days of October: 6 present (the 2 late days among them), 17
        // absent, 3 leave, 1 holiday and 4 off, which are the Sundays 4, 11, 18 and 25.
        assertEquals("6", text(R.id.tvPresent));
        assertEquals("2", text(R.id.tvLate));
        assertEquals("17", text(R.id.tvAbsent));
        assertEquals("3", text(R.id.tvLeave));
        assertEquals("1", text(R.id.tvHolidays));
        assertEquals("4", text(R.id.tvOff));
        // Fines of 150 + 100 = 250, plus the 4,500 loan deduction, give the expected 4,750.
        assertEquals("KES 250", text(R.id.tvLateFines));
        assertEquals("KES 4,500", text(R.id.tvLoanDeduction));
        assertEquals("KES 4,750", text(R.id.tvExpectedDeduction));

        GridLayout grid = home.findViewById(R.id.calendarGrid);
        // The grid holds four blank cells and then 31 days, with no weekday header; day 12 is blue
        // because the approved request starts that day.
        assertEquals(4 + 31, grid.getChildCount());
        assertEquals("", ((TextView) grid.getChildAt(3)).getText().toString());
        assertEquals(colour(R.color.accent_green), cellColour(1));
        assertEquals(colour(R.color.accent_yellow), cellColour(2));
        assertEquals(colour(R.color.text_secondary), cellColour(4));
        assertEquals(colour(R.color.accent_red), cellColour(8));
        assertEquals(colour(R.color.accent_blue), cellColour(12));
        assertEquals(colour(R.color.primary), cellColour(20));
    }

    @Test
    public void aSummaryErrorReplyLeavesTheFiguresAsTheyWere() {
        open(signInAsDemo(), R.id.nav_summary);
        showMonth(YearMonth.of(2026, 10));
        // A deduction the server cannot add up: it answers 400 with an error object.
        server.rows("loans").forEach(loan -> loan.addProperty("monthly_deduction", "n/a"));
        GridLayout grid = home.findViewById(R.id.calendarGrid);
        View october = grid.getChildAt(0);
        home.findViewById(R.id.btnNextMonth).performClick();
        // The calendar is still redrawn and the label moves to November, but the counts keep
        // October's 6 and 17.
        waitFor(() -> gone(R.id.progressSummary) && grid.getChildAt(0) != october);
        assertEquals("November 2026", text(R.id.tvMonthLabel));
        assertEquals("6", text(R.id.tvPresent));
        assertEquals("17", text(R.id.tvAbsent));
    }

    @Test
    public void summaryMonthWrapsAcrossTheYear() {
        open(signInAsDemo(), R.id.nav_summary);
        // January of the current year is chosen so that one more Prev must cross into the previous
        // December.
        YearMonth january = YearMonth.now().withMonth(1);
        clickTo(january);
        assertEquals("January " + january.getYear(), text(R.id.tvMonthLabel));
        // No waitFor here: the label is asserted right after each click, so it must change
        // synchronously, before any load finishes.
        home.findViewById(R.id.btnPrevMonth).performClick();
        assertEquals("December " + (january.getYear() - 1), text(R.id.tvMonthLabel));
        home.findViewById(R.id.btnNextMonth).performClick();
        assertEquals("January " + january.getYear(), text(R.id.tvMonthLabel));
    }

    @Test
    public void userWithoutDataSeesEmptyScreens() {
        // This address has no rows on the server, so every list is empty; the count still says 0
        // sessions and the loans total reads KES 0.
        Intent intent = signInAs("empty@company.example");
        open(intent, R.id.nav_history);
        waitFor(() -> gone(R.id.progressHistory));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvEmptyHistory).getVisibility());
        assertEquals("0 sessions", text(R.id.tvHistoryCount));

        ((BottomNavigationView) home.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_loans);
        waitFor(() -> gone(R.id.progressLoans));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvLoansEmpty).getVisibility());
        assertEquals("KES 0", text(R.id.tvLoansOutstanding));
    }

    @Test
    public void serverDownShowsTheConnectionMessage() {
        Intent intent = signInAsDemo();
        // The server stops after sign-in, so Home opens with a valid intent but every request
        // fails, and the loans screen shows the connection message in its empty-state text.
        server.stop();
        open(intent, R.id.nav_loans);
        waitFor(() -> gone(R.id.progressLoans));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvLoansEmpty).getVisibility());
        assertEquals("Failed to load loans. Check your connection.", text(R.id.tvLoansEmpty));
    }
}
