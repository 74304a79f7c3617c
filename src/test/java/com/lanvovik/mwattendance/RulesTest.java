/*
 * Checks the app's rules on sample data: late fines, early check-out, timestamp parsing and the
 * formatting of sessions, loan amounts and dates, and, under Robolectric, office radii, leave-row
 * text and map marker icons. Sessions are built by feeding Gson a JSON string, so each case goes
 * through the same field mapping as a server reply, and every expected time is given in Nairobi
 * time (UTC+3). Only the OnAndroid tests touch shared state: the static OfficeBranch.ALL array,
 * which one test swaps and then restores.
 */
package com.lanvovik.mwattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Enclosed runs each static nested class as its own test class, so Plain uses the default JUnit
 * runner and OnAndroid uses Robolectric.
 */
@RunWith(Enclosed.class)
public class RulesTest {

    public static class Plain {

        /**
         * Single quotes are swapped for double quotes so the JSON can be written inline; an
         * apostrophe inside a value would be swapped too.
         */
        private static SessionLog log(String json) {
            return new Gson().fromJson(json.replace('\'', '"'), SessionLog.class);
        }

        private static SessionLog login(String at) {
            return log("{'login_at':'" + at + "'}");
        }

        private static SessionLog logout(String at) {
            // Every check-out case shares a login at 08:00 Nairobi on Saturday 3 Oct; only the
            // logout varies, and the Monday cases below show that the cut-off follows the logout's
            // own day.
            return log("{'login_at':'2026-10-03T05:00:00Z','logout_at':'" + at + "'}");
        }

        @Test
        public void fineStartsAfter0830NairobiAndCapsAt150() {
            // The expected fines fit 50 plus 10/3 per minute past 08:30, capped at 150: 08:31
            // gives 53.3, shown as 53; 08:45 gives 100; 09:00 gives 150; and 10:00 stays at 150.
            // 08:30:59 is still on time, so seconds within the minute don't count.
            String[][] cases = {{"05:30:00", "0"}, {"05:30:59", "0"}, {"05:31:00", "53"},
                    {"05:45:00", "100"}, {"06:00:00", "150"}, {"07:00:00", "150"}};
            for (String[] c : cases) {
                SessionLog s = login("2026-10-05T" + c[0] + "Z");
                assertEquals(c[0], Integer.parseInt(c[1]), s.getFine());
                assertEquals(c[0], !c[1].equals("0"), s.isLate());
            }
        }

        @Test
        public void earlyCheckoutIs1730OnWeekdaysAnd1230OnSaturdays() {
            // 13:00Z is 4:00 PM in Nairobi on Monday, before the 5:30 PM weekday cut-off, so the
            // text gains (Early); 14:30Z lands exactly on 5:30 PM and is not early.
            assertEquals("5th Oct 2026 at 4:00 PM (Early)", logout("2026-10-05T13:00:00Z").getFormattedLogoutTime());
            assertTrue(logout("2026-10-05T13:00:00Z").isEarlyOut());
            assertFalse(logout("2026-10-05T14:30:00Z").isEarlyOut());
            // Saturday uses 12:30 PM: 1:00 PM and the exact cut-off are not early, while 12:00 PM
            // is.
            assertEquals("3rd Oct 2026 at 1:00 PM", logout("2026-10-03T10:00:00Z").getFormattedLogoutTime());
            assertFalse(logout("2026-10-03T09:30:00Z").isEarlyOut());
            assertEquals("3rd Oct 2026 at 12:00 PM (Early)", logout("2026-10-03T09:00:00Z").getFormattedLogoutTime());
            assertTrue(logout("2026-10-03T09:00:00Z").isEarlyOut());
            SessionLog open = login("2026-10-03T05:00:00Z");
            assertEquals("Active", open.getFormattedLogoutTime());
            assertTrue(open.isActive());
            assertFalse(open.isEarlyOut());
        }

        @Test
        public void timestampsAreReadAsUtcUnlessTheyCarryAnOffset() {
            // All seven strings name 05:45 UTC: with Z, +00:00 or +03:00, with a space or T and no
            // offset (read as UTC), or with three or six fractional digits. Each becomes 8:45 AM
            // on a Monday, 15 minutes late, fine 100.
            for (String at : List.of("2026-10-05T05:45:00Z", "2026-10-05T05:45:00+00:00",
                    "2026-10-05T08:45:00+03:00", "2026-10-05 05:45:00", "2026-10-05T05:45:00",
                    "2026-10-05T05:45:00.123456+00:00", "2026-10-05 05:45:00.123")) {
                SessionLog s = login(at);
                assertEquals(at, "5th Oct 2026 at 8:45 AM", s.getFormattedLoginTime());
                assertEquals(at, 100, s.getFine());
                assertEquals(at, "Monday", s.getFormattedWeekday());
            }
            // Text that isn't a timestamp, and one without seconds, fall back to -- and never make
            // a session late.
            for (String at : List.of("yesterday", "2026-10-05 05:45")) {
                SessionLog s = login(at);
                assertEquals("--", s.getFormattedLoginTime());
                assertEquals("--", s.getLoginTimeOnly());
                assertEquals(0, s.getFine());
                assertFalse(s.isLate());
            }
            assertEquals("1st Oct 2026 at 12:30 AM", login("2026-09-30T21:30:00Z").getFormattedLoginTime());
        }

        @Test
        public void datesTakeOrdinalSuffixes() {
            // 11, 12 and 13 take th although they end in 1, 2 and 3, while 21, 22, 23 and 31 take
            // st, nd and rd.
            String[][] cases = {{"01", "1st"}, {"02", "2nd"}, {"03", "3rd"}, {"04", "4th"}, {"11", "11th"},
                    {"12", "12th"}, {"13", "13th"}, {"21", "21st"}, {"22", "22nd"}, {"23", "23rd"}, {"31", "31st"}};
            for (String[] c : cases) {
                assertEquals(c[1] + " Oct 2026", log("{'date':'2026-10-" + c[0] + "'}").getFormattedDate());
            }
            assertEquals("soon", log("{'date':'soon'}").getFormattedDate());
            assertEquals("--", log("{}").getFormattedDate());
        }

        @Test
        public void durationIsMinutesUnderAnHourThenHoursAndMinutes() {
            // Under an hour, only minutes are shown; from 60 on it switches to hours and minutes
            // and keeps a zero (1h 0m), so 125 gives 2h 5m. A missing duration reads In progress.
            assertEquals("45 min", log("{'duration_minutes':45}").getFormattedDuration());
            assertEquals("1h 0m", log("{'duration_minutes':60}").getFormattedDuration());
            assertEquals("2h 5m", log("{'duration_minutes':125}").getFormattedDuration());
            assertEquals("In progress", log("{}").getFormattedDuration());
        }

        @Test
        public void loanAmountsAndDates() {
            // Thousands are grouped and at most two decimals kept, with trailing zeros dropped:
            // 12500 shows no decimals and 1234.567 rounds to 1,234.57. prettyDate hands back an
            // unparseable string as it was.
            assertEquals("12,500", LoansAdapter.formatAmount(12500));
            assertEquals("1,234.5", LoansAdapter.formatAmount(1234.5));
            assertEquals("1,234.57", LoansAdapter.formatAmount(1234.567));
            assertEquals("0", LoansAdapter.formatAmount(0));
            assertEquals("1 Sep 2026", LoansAdapter.prettyDate("2026-09-01"));
            assertEquals("bad", LoansAdapter.prettyDate("bad"));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class OnAndroid {

        /**
         * ALL is a shared, writable static array; these constants capture index 0 (Nairobi) and
         * index 4 before any test replaces an entry.
         */
        private static final OfficeBranch NAIROBI = OfficeBranch.ALL[0];
        private static final OfficeBranch DEV = OfficeBranch.ALL[4];
        private final Context context = RuntimeEnvironment.getApplication();

        @Test
        public void branchRadiusIsInclusive() {
            double lat = NAIROBI.lat + 0.001, lng = NAIROBI.lng;
            double d = NAIROBI.distanceTo(lat, lng);
            assertTrue(d > 100 && d < 120);
            // A radius equal to the distance still contains the point, while the next smaller
            // double does not, so containment is distance <= radius.
            assertTrue(new OfficeBranch("Edge", NAIROBI.lat, NAIROBI.lng, d).contains(lat, lng));
            assertFalse(new OfficeBranch("Edge", NAIROBI.lat, NAIROBI.lng, Math.nextDown(d)).contains(lat, lng));
        }

        @Test
        public void nearestAndContainingOffices() {
            assertSame(OfficeBranch.ALL[1], OfficeBranch.findNearest(0.05, 37.66));
            assertSame(DEV, OfficeBranch.findNearest(DEV.lat, DEV.lng));
            assertSame(NAIROBI, OfficeBranch.findContainingOffice(NAIROBI.lat + 0.001, NAIROBI.lng));
            assertNull(OfficeBranch.findContainingOffice(-4.04, 39.67));
            assertFalse(OfficeBranch.isAtAnyOffice(-4.04, 39.67));
            assertTrue(OfficeBranch.isAtAnyOffice(DEV.lat + 0.004, DEV.lng));

            // Precondition for what follows: the two circles are apart, so only the widened
            // Nairobi radius puts DEV's centre inside Nairobi.
            assertTrue(NAIROBI.distanceTo(DEV.lat, DEV.lng) > NAIROBI.radiusMeters + DEV.radiusMeters);
            OfficeBranch.ALL[0] = new OfficeBranch("Nairobi", NAIROBI.lat, NAIROBI.lng, 10_000);
            try {
                // With both circles containing the point, findContainingOffice gives Nairobi,
                // which comes first in ALL, rather than the nearer DEV; findNearest still picks
                // DEV by distance.
                assertEquals("Nairobi", OfficeBranch.findContainingOffice(DEV.lat, DEV.lng).name);
                assertSame(DEV, OfficeBranch.findNearest(DEV.lat, DEV.lng));
            } finally {
                OfficeBranch.ALL[0] = NAIROBI;
            }
        }

        private String[] leaveRow(String json) {
            LeaveAdapter adapter = new LeaveAdapter(List.of(new Gson().fromJson(json.replace('\'', '"'), JsonObject.class)));
            LeaveAdapter.ViewHolder h = adapter.onCreateViewHolder(new FrameLayout(context), 0);
            adapter.onBindViewHolder(h, 0);
            return new String[] {h.tvDates.getText().toString(), h.tvDays.getText().toString()};
        }

        @Test
        public void leaveRowsShowRangesAndDays() {
            String[] one = leaveRow("{'start_date':'2026-09-14','end_date':'2026-09-14','days_requested':1}");
            assertEquals("14 Sep 2026", one[0]);
            assertEquals("1 day", one[1]);
            // The days text comes from days_requested, not from the date span: 12 to 14 Oct covers
            // three days but shows 2 days.
            String[] range = leaveRow("{'start_date':'2026-10-12','end_date':'2026-10-14','days_requested':2}");
            assertEquals("12 Oct \u2013 14 Oct 2026", range[0]);
            assertEquals("2 days", range[1]);
            // A range across the year end shows the year once, taken from the end date. An empty
            // end date blanks the text, and a missing days_requested reads 0 days.
            assertEquals("30 Dec \u2013 2 Jan 2027", leaveRow("{'start_date':'2026-12-30','end_date':'2027-01-02'}")[0]);
            assertEquals("", leaveRow("{'start_date':'2026-10-12','end_date':''}")[0]);
            assertEquals("0 days", leaveRow("{'start_date':'2026-10-12'}")[1]);
        }

        @Test
        public void markerIconIsABitmapOfTheColour() {
            Marker marker = new Marker(new MapView(context));
            MarkerIconHelper.setMarkerIcon(marker, "#22C55E", context);
            BitmapDrawable icon = (BitmapDrawable) marker.getIcon();
            // The icon is a 48 dp square converted to pixels by the display density, so density 2
            // would give 96 px. An unparseable colour string makes setMarkerIcon throw.
            int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
            assertEquals(size, icon.getBitmap().getWidth());
            assertEquals(size, icon.getBitmap().getHeight());
            assertThrows(IllegalArgumentException.class,
                    () -> MarkerIconHelper.setMarkerIcon(marker, "green-ish", context));
        }
    }
}
