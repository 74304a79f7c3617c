/*
 * Robolectric tests that open HomeActivity after the demo sign-in from StandInTestBase and drive
 * the Check-in screen against its local server. Each test sets the location permission and fix it
 * needs first, then opens the screen, and polls with waitFor until the asynchronous network and
 * location results reach the views. They then assert on texts, button states, dialogs, started or
 * stopped services, saved preferences and the server's session rows. The radar's status is read
 * from its content description, which DistanceRadarView.update sets to the status text.
 */
package com.lanvovik.mwattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest extends StandInTestBase {

    /**
     * The first OfficeBranch entry is expected to be the branch the radar names "Nairobi Office"
     * at these coordinates.
     */
    private static final double NAIROBI_LAT = OfficeBranch.ALL[0].lat, NAIROBI_LNG = OfficeBranch.ALL[0].lng;

    private HomeActivity home;

    private HomeActivity openHome() {
        home = Robolectric.buildActivity(HomeActivity.class, signInAsDemo()).setup().get();
        return home;
    }

    private String radar() {
        // Before the radar's first update the description is null, which is returned as "".
        CharSequence status = home.findViewById(R.id.radarView).getContentDescription();
        return status == null ? "" : status.toString();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static void confirm(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs the work the click posted to the main looper, so its effects are visible
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkInAndOutAtTheOffice() {
        grantLocation();
        fixAt(NAIROBI_LAT, NAIROBI_LNG);
        openHome();
        // Both are polled in one condition because the location and the connection check finish
        // independently.
        waitFor(() -> radar().equals("At Nairobi Office") && text(R.id.tvIpStatus).equals("Connected"));
        assertEquals("Amina Wanjiru", text(R.id.tvUserName));
        assertEquals("Field Officer · Nairobi", text(R.id.tvUserRole));

        // The day is taken in Africa/Nairobi, the same zone as the app's EAT day key for sessions.
        String today = LocalDate.now(ZoneId.of("Africa/Nairobi")).toString();
        // A Sunday, or a holiday row for today on the server, means no attendance buttons, and the
        // test ends early.
        boolean dayOff = LocalDate.parse(today).getDayOfWeek() == DayOfWeek.SUNDAY
                || server.rows("holidays").stream().anyMatch(h -> h.get("date").getAsString().equals(today));
        Button checkIn = home.findViewById(R.id.btnMarkAttendance);
        if (dayOff) {
            // The server's day is off: no attendance is taken.
            waitFor(() -> checkIn.getVisibility() == View.GONE);
            return;
        }
        waitFor(checkIn::isEnabled);
        checkIn.performClick();
        waitFor(() -> text(R.id.tvAttendanceStatus).equals("Checked in"));
        List<JsonObject> sessions = server.rows("sessions");
        // The newest row is taken to be the session this click created.
        JsonObject session = sessions.get(sessions.size() - 1);
        assertEquals(today, session.get("date").getAsString());
        assertEquals("Nairobi", session.get("location_tag").getAsString());

        home.findViewById(R.id.btnCheckOut).performClick();
        Calendar now = Calendar.getInstance();
        // Minutes since midnight on the test machine's clock: at 17:00 on a weekday 1020 is below
        // 1050, so a confirmation dialog is expected and accepted, while at 13:00 on a Saturday
        // 780 is not below 750, so none is.
        int threshold = now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? 750 : 1050;
        if (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) < threshold) {
            confirm(DialogInterface.BUTTON_POSITIVE);
        }
        waitFor(() -> text(R.id.tvAttendanceStatus).equals("Done for today"));
        // This reads the row object fetched before check-out, so it relies on the server updating
        // that same object in place.
        assertFalse(session.get("logout_at").isJsonNull());
        assertFalse(session.get("duration_minutes").isJsonNull());
    }

    @Test
    public void twoKilometresAwayCannotCheckIn() {
        grantLocation();
        // 0.018 degrees of latitude is about 2.0 km north (one degree is roughly 111 km), at the
        // radar's outer ring.
        fixAt(NAIROBI_LAT + 0.018, NAIROBI_LNG);
        openHome();
        waitFor(() -> radar().endsWith("km from Nairobi Office"));
        // Two decimals are expected, such as "2.00km from Nairobi Office".
        assertTrue(radar().matches("\\d\\.\\d\\dkm from Nairobi Office"));
        assertFalse(home.findViewById(R.id.btnMarkAttendance).isEnabled());
    }

    @Test
    public void withoutPermissionTheRadarAsksForIt() {
        // No permission is granted here, so the radar can only ask for it.
        openHome();
        assertEquals("Grant location permission", radar());
    }

    @Test
    public void aHolidayHidesBothButtons() {
        // The server's day is moved to a date in its holiday table, and the status then shows the
        // holiday's name.
        server.setToday(LocalDate.of(2026, 10, 20));
        grantLocation();
        fixAt(NAIROBI_LAT, NAIROBI_LNG);
        openHome();
        waitFor(() -> text(R.id.tvAttendanceStatus).equals("Mashujaa Day"));
        assertEquals(View.GONE, home.findViewById(R.id.btnMarkAttendance).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.btnCheckOut).getVisibility());
    }

    @Test
    public void noServerShowsNoInternet() {
        signInAsDemo();
        // The session is stored first, then the server is stopped, so the screen opens signed in
        // but cannot reach it.
        server.stop();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> text(R.id.tvIpStatus).equals("No internet"));
    }

    @Test
    public void profileShowsTheSavedFieldsAndLogsOut() {
        grantLocation();
        openHome();
        home.findViewById(R.id.cardProfile).performClick();
        // The profile views exist only once the profile screen has been shown, so the test waits
        // for them.
        waitFor(() -> home.findViewById(R.id.tvProfileName) != null);
        assertEquals("Amina Wanjiru", text(R.id.tvProfileName));
        assertEquals("demo@company.example", text(R.id.tvProfileEmail));
        assertEquals("Nairobi", text(R.id.tvProfileBranch));

        home.findViewById(R.id.btnLogout).performClick();
        // Accepting the logout dialog should open LoginActivity and clear both the profile
        // preferences and AuthManager's session.
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Context app = RuntimeEnvironment.getApplication();
        assertNull(app.getSharedPreferences("mw_profile_prefs", Context.MODE_PRIVATE).getString("user_id", null));
        assertFalse(new AuthManager(app).hasSession());
    }

    @Test
    public void settingsAlwaysTrackOffTurnsAutoDetectOffAndStopsTracking() {
        // Only background location is granted, not the foreground fix the other tests use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        openHome();
        home.findViewById(R.id.ivSettings).performClick();
        waitFor(() -> home.findViewById(R.id.switchAlwaysTrack) != null);
        // Opening the home screen with this permission is expected to start the tracking service.
        assertEquals(LocationTrackingService.class.getName(),
                shadowOf(home).getNextStartedService().getComponent().getClassName());

        SwitchCompat alwaysTrack = home.findViewById(R.id.switchAlwaysTrack);
        SwitchCompat autoDetect = home.findViewById(R.id.switchAutoDetect);
        assertTrue(autoDetect.isChecked());
        alwaysTrack.setChecked(false);
        assertFalse(autoDetect.isChecked());
        assertFalse(autoDetect.isEnabled());
        // The default of true means a false here proves the setting was written.
        assertFalse(home.getSharedPreferences("mw_settings_prefs", Context.MODE_PRIVATE).getBoolean("auto_detect", true));
        assertEquals(LocationTrackingService.class.getName(),
                shadowOf(home).getNextStoppedService().getComponent().getClassName());
    }
}
