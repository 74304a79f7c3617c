/*
 * Runs LocationTrackingService under Robolectric against the SupabaseStandIn server and feeds it
 * simulated GPS fixes. start signs in, writes the settings preferences, grants location and starts
 * the service; tickAt then moves the main looper clock to the next tick with a fix placed just
 * before it. Results are read from the check-in SharedPreferences, the posted notifications and
 * the server's session rows. The check-in, check-out and reminder rules follow the real Nairobi
 * clock, so those tests work out whether now falls in the window and assert the matching outcome.
 */
package com.lanvovik.mwattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest extends StandInTestBase {

    private static final OfficeBranch NAIROBI = OfficeBranch.ALL[0];
    private static final String DEMO_USER = "9f1c2d3e-0001-4a5b-8c7d-000000000001";

    private LocationTrackingService service;
    private SharedPreferences checkin;
    /**
     * Whether tickAt has already driven the first tick, which decides how far it next advances the
     * clock.
     */
    private boolean ticked;

    private void start(boolean alwaysTrack) {
        signInAsDemo();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("mw_settings_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("always_track", alwaysTrack).putBoolean("auto_detect", true).apply();
        grantLocation();
        service = Robolectric.buildService(LocationTrackingService.class).create().startCommand(0, 1).get();
        checkin = service.getSharedPreferences("mw_checkin_prefs", Context.MODE_PRIVATE);
    }

    /** A fresh fix, then the service's next tick (5 s after the start, then every 5 minutes). */
    private void tickAt(double lat, double lng) {
        // Advances to one second before the tick, drops the fix there and then runs the last
        // second, so the tick finds that fix as the latest location.
        Duration untilTick = ticked ? Duration.ofMinutes(5) : Duration.ofSeconds(5);
        ticked = true;
        shadowOf(Looper.getMainLooper()).idleFor(untilTick.minusSeconds(1));
        fixAt(lat, lng);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(service.getSystemService(NotificationManager.class));
    }

    private static int eatMinutes() {
        LocalTime now = LocalTime.now(ZoneId.of("Africa/Nairobi"));
        return now.getHour() * 60 + now.getMinute();
    }

    private JsonObject todaysSession() {
        // The first session row dated with the service's own day key, or null when today has none.
        return server.rows("sessions").stream()
                .filter(s -> s.get("date").getAsString().equals(LocationTrackingService.eatTimeKey()))
                .findFirst().orElse(null);
    }

    private void checkInOnServer(Callback callback) {
        new SupabaseService(new AuthManager(service)).markAttendance(
                DEMO_USER, "Amina Wanjiru", "Field Officer", "Nairobi", "Nairobi", callback);
    }

    /** Starts tracking with today's session already open on the server. */
    private void startCheckedIn() {
        start(true);
        // Posts a check-in directly, bypassing the service's own decisions, so today's session
        // already exists when the test begins.
        checkInOnServer(IGNORE);
        waitFor(() -> todaysSession() != null);
    }

    /**
     * Closes each body so that no OkHttp connection stays held by a reply nobody reads.
     */
    private static final Callback IGNORE = new Callback() {
        @Override public void onFailure(Call call, IOException e) {}
        @Override public void onResponse(Call call, Response response) { response.close(); }
    };

    @Test
    public void enteringAnOfficePostsTheNearOfficeAlert() {
        start(true);
        tickAt(NAIROBI.lat, NAIROBI.lng);
        // The near-office alert is notification 2, posted at the first tick at an office whatever
        // the hour.
        Notification alert = notifications().getNotification(2);
        assertEquals("Near Nairobi Office", alert.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void twoFixesAtAnOfficeCheckInDuringTheMorningWindow() {
        start(true);
        // The check-in window is 05:00 to 12:00 Nairobi, inclusive (300 to 720 minutes). The first
        // fix at an office only arms pending_auto_in; the second one checks in.
        boolean inWindow = eatMinutes() >= 5 * 60 && eatMinutes() <= 12 * 60;
        tickAt(NAIROBI.lat, NAIROBI.lng);
        assertEquals(inWindow, checkin.getBoolean("pending_auto_in", false));
        tickAt(NAIROBI.lat, NAIROBI.lng);
        if (inWindow) {
            waitFor(() -> checkin.getBoolean("is_checked_in", false));
            assertEquals("Nairobi", todaysSession().get("location_tag").getAsString());
            assertEquals(LocationTrackingService.eatTimeKey(), checkin.getString("last_attendance_date", ""));
        } else {
            assertNull(todaysSession());
        }
    }

    @Test
    public void leavingAnOfficeChecksOutDuringTheEveningWindow() {
        startCheckedIn();
        // The preferences are preset as if the last tick was at the office and checked in, and a
        // fix 0.05° north (about 5.5 km) is outside the branch. Check-out happens only from 12:00
        // to 20:00, but was_at_office clears either way.
        checkin.edit().putBoolean("was_at_office", true).putBoolean("is_checked_in", true).apply();
        tickAt(NAIROBI.lat + 0.05, NAIROBI.lng);
        if (eatMinutes() >= 12 * 60 && eatMinutes() <= 20 * 60) {
            waitFor(() -> !checkin.getBoolean("is_checked_in", true));
            assertFalse(todaysSession().get("logout_at").isJsonNull());
        } else {
            assertTrue(todaysSession().get("logout_at").isJsonNull());
        }
        assertFalse(checkin.getBoolean("was_at_office", true));
    }

    @Test
    public void theCheckOutReplyIsClosed() {
        startCheckedIn();
        AtomicReference<Response> reply = new AtomicReference<>();
        new SupabaseService(new AuthManager(service)).checkOut(DEMO_USER, new Callback() {
            @Override public void onFailure(Call call, IOException e) {}
            @Override public void onResponse(Call call, Response response) {
                new LocationTrackingCheckOutCallback(service).onResponse(call, response);
                reply.set(response);
            }
        });
        waitFor(() -> reply.get() != null);
        // The check-out callback must close the reply: its body source is shut once onResponse
        // returns.
        assertFalse(reply.get().body().source().isOpen());
    }

    @Test
    public void aSecondStartKeepsOneTickChain() {
        start(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second start comes one second after the first. If both chains ran, the first would
        // tick 4 s after this start; no office flag at 4.5 s shows that it was dropped, and the
        // flag at 5.5 s comes from the chain started here.
        service.onStartCommand(null, 0, 2);
        fixAt(NAIROBI.lat, NAIROBI.lng);
        // The first chain was due 5 s after the first start, the second 5 s after the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertFalse(checkin.getBoolean("was_at_office", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(checkin.getBoolean("was_at_office", false));
    }

    @Test
    public void aRefusedCheckInRearmsTheArrival() {
        startCheckedIn();
        // Today's session is already open, so this second check-in is refused, and the callback
        // re-arms pending_auto_in for today so the arrival is tried again.
        checkInOnServer(new LocationTrackingCheckInCallback(service));
        waitFor(() -> checkin.getBoolean("pending_auto_in", false));
        assertEquals(LocationTrackingService.eatTimeKey(), checkin.getString("pending_auto_in_date", ""));
    }

    @Test
    public void alwaysTrackOffStopsTheServiceAtTheTick() {
        start(false);
        tickAt(NAIROBI.lat, NAIROBI.lng);
        // With always_track off, the tick stops the service before any near-office alert is
        // posted.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(notifications().getNotification(2));
    }

    @Test
    public void theCheckOutReminderFollowsItsWindowOncePerDay() {
        start(true);
        String today = LocationTrackingService.eatTimeKey();
        checkin.edit().putString("last_attendance_date", today).apply();
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Africa/Nairobi"));
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // The reminder opens at 12:30 (750) on Saturdays and at 17:30 (1050) on other days, and
        // lasts ten minutes inclusive. The test first records today's check-in date, and a fix at
        // 0,0 is far from every office.
        int reminder = now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? 750 : 1050;
        boolean inWindow = minutes >= reminder && minutes <= reminder + 10;

        tickAt(0, 0);
        assertEquals(inWindow, notifications().getNotification(3) != null);
        assertEquals(inWindow ? today : "", checkin.getString("checkout_reminder_sent", ""));

        service.getSystemService(NotificationManager.class).cancelAll();
        // Marking today as already reminded keeps the next tick silent, so the reminder
        // (notification 3) goes out at most once a day.
        checkin.edit().putString("checkout_reminder_sent", today).apply();
        tickAt(0, 0);
        assertNull(notifications().getNotification(3));
    }
}
