/*
 * Runs a foreground service that, every five minutes while the always_track setting is on, takes a
 * fresh location fix and checks for a due check-out reminder. Accepted fixes drive a small state
 * machine kept in mw_checkin_prefs. was_at_office detects arrival and departure, pending_auto_in
 * needs two in-office fixes in a row before an automatic check-in, and the last attendance,
 * check-out and reminder dates are stored as EAT day keys. Check-ins and check-outs go through
 * SupabaseService, and their callback classes write the outcome back into the same preferences.
 * All ticks run on a main-looper handler that onDestroy empties.
 */
package com.lanvovik.mwattendance;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class LocationTrackingService extends Service {

    private static final String CHANNEL_ID = "location_tracking";
    /**
     * ID 1 is the ongoing tracking notification, near-office alerts use 2 and the check-out
     * reminder uses 3, so each new post replaces only its own kind.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Also sets the spacing between the two fixes that confirm an arrival.
     */
    private static final long CHECK_INTERVAL_MS = 5 * 60 * 1000L; // 5 min

    private FusedLocationProviderClient fusedLocationClient;
    private SharedPreferences settingsPrefs;
    /**
     * Bound to the main looper, so ticks run on the main thread; removeCallbacksAndMessages(null)
     * works because this handler carries nothing but the tick chain.
     */
    private Handler handler;

    private static final String ALERT_CHANNEL_ID = "office_alert";
    private static final int ALERT_NOTIFICATION_ID = 2;

    @Override
    public void onCreate() {
        super.onCreate();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsPrefs = getSharedPreferences("mw_settings_prefs", MODE_PRIVATE);
        handler = new Handler(Looper.getMainLooper());
        createNotificationChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("MW Attendance")
                .setContentText("Tracking location for auto-attendance")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();

        // Runs on every start command, so repeated starts re-post under the same ID rather than
        // adding another notification.
        startForeground(NOTIFICATION_ID, notification);
        startPeriodicChecks();
        // The system may recreate the service after killing it and call this again with a null
        // intent; the intent is never read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Without this the runnable would keep posting itself after the service is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startPeriodicChecks() {
        // A repeated start command replaces the tick chain instead of adding a second one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Read on every tick, so switching the setting off stops the service within one
                // interval, and the chain ends because nothing is re-posted.
                boolean alwaysTrack = settingsPrefs.getBoolean("always_track", false);
                if (!alwaysTrack) {
                    stopSelf();
                    return;
                }
                checkLocation();
                checkReminders();
                // Re-posted after the synchronous work; the location result arrives later through
                // its listener, not before this line.
                handler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }, 5000); // first check after 5 seconds
    }

    private void checkReminders() {
        String todayEAT = eatTimeKey();
        SharedPreferences prefs = getSharedPreferences("mw_checkin_prefs", MODE_PRIVATE);
        boolean checkedInToday = todayEAT.equals(prefs.getString("last_attendance_date", ""));
        boolean checkedOutToday = todayEAT.equals(prefs.getString("last_checkout_date", ""));
        boolean reminderSentToday = todayEAT.equals(prefs.getString("checkout_reminder_sent", ""));

        // Keys left over from earlier days never equal today's key, so these flags reset at EAT
        // midnight without any cleanup.
        if (!checkedInToday || checkedOutToday || reminderSentToday) return;

        Calendar cal = Calendar.getInstance(ZONE_EAT);
        int minutesOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        boolean isSaturday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;

        // Example: on a weekday reminderMin is 1050 (17:30), and the accepted span is 1050 to 1060
        // inclusive, so more than one tick can fall inside it. The reminder-sent key keeps it to
        // one notification.
        int reminderMin = isSaturday ? 12 * 60 + 30 : 17 * 60 + 30;
        if (minutesOfDay < reminderMin || minutesOfDay > reminderMin + 10) return;

        String body = isSaturday
                ? "It's 12:30 PM — Saturday half-day done, remember to check out"
                : "It's 5:30 PM — remember to check out if you're leaving";

        Notification notification = new NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Time to Check Out")
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .build();

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(3, notification);
            // Written only when a manager exists, so a missing manager leaves the reminder to be
            // retried on the next tick in the span.
            prefs.edit().putString("checkout_reminder_sent", todayEAT).apply();
        }
    }

    // East Africa Time (UTC+3) for attendance dates and auto-attendance windows.
    private static final TimeZone ZONE_EAT = TimeZone.getTimeZone("Africa/Nairobi");
    // Auto check-in window 05:00-12:00 EAT, auto check-out window 12:00-20:00 EAT (minutes of day).
    private static final int AUTO_IN_EARLIEST_MIN = 5 * 60;
    /**
     * checkLocation uses inclusive bounds, so minute 720 (12:00) counts for both auto check-in and
     * auto check-out.
     */
    private static final int AUTO_IN_LATEST_MIN = 12 * 60;
    private static final int AUTO_OUT_EARLIEST_MIN = 12 * 60;
    private static final int AUTO_OUT_LATEST_MIN = 20 * 60;
    // Trust a fix only if it was taken recently (≤2 min old) and moderately accurate (≤150 m).
    private static final long MAX_FIX_AGE_MS = 2 * 60 * 1000L;
    /**
     * Compared with Location.getAccuracy, which is a radius in meters.
     */
    private static final float MAX_FIX_ACCURACY_M = 150f;

    private void checkLocation() {
        // Either permission is enough; with neither, the tick skips location silently and
        // reminders still run.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // getCurrentLocation() requests a fresh fix instead of returning a cached one.
        fusedLocationClient.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                .addOnSuccessListener(location -> {
                    if (location == null) return;
                    // Both values are on the elapsed-realtime clock, so wall-clock changes do not
                    // matter. A fix 90 s old gives 90000 and passes; one 150 s old is rejected.
                    long ageMs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
                    // A fix stamped slightly ahead of now counts as fresh rather than producing a
                    // negative age.
                    if (ageMs < 0) ageMs = 0;
                    // Rejected fixes return before was_at_office is written, so transitions are
                    // judged against the last accepted fix.
                    if (ageMs > MAX_FIX_AGE_MS || location.getAccuracy() > MAX_FIX_ACCURACY_M) return;

                    boolean atAnyOffice = OfficeBranch.isAtAnyOffice(location.getLatitude(), location.getLongitude());
                    SharedPreferences prefs = getSharedPreferences("mw_checkin_prefs", MODE_PRIVATE);
                    boolean wasAtOffice = prefs.getBoolean("was_at_office", false);
                    boolean autoDetect = settingsPrefs.getBoolean("auto_detect", false);
                    String lastDate = prefs.getString("last_attendance_date", "");
                    String currentDate = eatTimeKey();
                    int minutesOfDay = eatMinutesOfDay();
                    boolean inAutoInWindow = minutesOfDay >= AUTO_IN_EARLIEST_MIN && minutesOfDay <= AUTO_IN_LATEST_MIN;
                    boolean inAutoOutWindow = minutesOfDay >= AUTO_OUT_EARLIEST_MIN && minutesOfDay <= AUTO_OUT_LATEST_MIN;
                    // Arrival is confirmed over two consecutive fixes, ~5 min apart.
                    boolean pendingIn = prefs.getBoolean("pending_auto_in", false)
                            && currentDate.equals(prefs.getString("pending_auto_in_date", ""));

                    // The arrival branch runs only while no check-in is recorded for today. The
                    // near-office alert fires only on an outside-to-inside transition.
                    if (atAnyOffice && !currentDate.equals(lastDate)) {
                        if (!wasAtOffice) showNearOfficeNotification(location.getLatitude(), location.getLongitude());
                        if (autoDetect && inAutoInWindow) {
                            // The first qualifying fix arms pending with today's key, and the next
                            // consecutive one checks in. A pending flag from another day fails the
                            // date test and is re-armed instead. It is cleared before the request,
                            // and the callback re-arms it if the request fails.
                            if (pendingIn) {
                                prefs.edit().remove("pending_auto_in").remove("pending_auto_in_date").apply();
                                // This cannot be null here: isAtAnyOffice just found a containing
                                // branch for the same coordinates with the same loop. It names the
                                // first such branch in ALL order.
                                autoCheckIn(OfficeBranch.findContainingOffice(
                                        location.getLatitude(), location.getLongitude()).name);
                            } else {
                                prefs.edit()
                                        .putBoolean("pending_auto_in", true)
                                        .putString("pending_auto_in_date", currentDate)
                                        .apply();
                            }
                        }
                    } else if (!atAnyOffice && wasAtOffice) {
                        prefs.edit().remove("pending_auto_in").remove("pending_auto_in_date").apply();
                        if (autoDetect && inAutoOutWindow) {
                            autoCheckOut();
                        }
                    }

                    // Written after every accepted fix, even when neither branch acted, so the
                    // next fix sees this one's position.
                    prefs.edit().putBoolean("was_at_office", atAnyOffice).apply();
                });
    }

    /**
     * Sends the check-in for the signed-in user. On success LocationTrackingCheckInCallback sets
     * the flag and today's date together; the date is what keeps checkLocation from
     * auto-checking in again today.
     */
    private void autoCheckIn(String officeName) {
        SharedPreferences profile = getSharedPreferences("mw_profile_prefs", MODE_PRIVATE);
        new SupabaseService(new AuthManager(this)).markAttendance(profile.getString("user_id", ""),
                profile.getString("full_name", ""), profile.getString("role", ""),
                profile.getString("branch", ""), officeName, new LocationTrackingCheckInCallback(this));
    }

    /**
     * Locale.US keeps the digits ASCII, and MONTH is zero-based, hence the +1. This key is the
     * shared day key that the callbacks store and the checks compare against.
     */
    static String eatTimeKey() {
        Calendar cal = Calendar.getInstance(ZONE_EAT);
        return String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    private static int eatMinutesOfDay() {
        Calendar cal = Calendar.getInstance(ZONE_EAT);
        // Ranges from 0 to 1439; for example, 17:30 gives 1050.
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /** Re-arms the two-fix arrival confirmation when an auto CHECK-IN fails, so the next fix retries. */
    final void rearmPendingAutoIn() {
        getSharedPreferences("mw_checkin_prefs", MODE_PRIVATE)
                .edit()
                .putBoolean("pending_auto_in", true)
                .putString("pending_auto_in_date", eatTimeKey())
                .apply();
    }

    /**
     * Sends the check-out; on success LocationTrackingCheckOutCallback clears is_checked_in and
     * records today's check-out. It keeps last_attendance_date, so the user is not auto-checked in
     * again later the same day.
     */
    private void autoCheckOut() {
        // An absent user_id is sent as the empty default.
        new SupabaseService(new AuthManager(this)).checkOut(
                getSharedPreferences("mw_profile_prefs", MODE_PRIVATE).getString("user_id", ""),
                new LocationTrackingCheckOutCallback(this));
    }

    private void createNotificationChannels() {
        // Channels exist only from API 26; on older versions the builder's channel ID is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                NotificationChannel trackingChannel = new NotificationChannel(
                        CHANNEL_ID, "Location Tracking", NotificationManager.IMPORTANCE_LOW);
                trackingChannel.setDescription("Ongoing tracking notification");
                manager.createNotificationChannel(trackingChannel);

                NotificationChannel alertChannel = new NotificationChannel(
                        ALERT_CHANNEL_ID, "Office Alerts", NotificationManager.IMPORTANCE_HIGH);
                alertChannel.setDescription("Alerts when you're near the office");
                alertChannel.setShowBadge(true);
                manager.createNotificationChannel(alertChannel);
            }
        }
    }

    private void showNearOfficeNotification(double lat, double lng) {
        OfficeBranch nearest = OfficeBranch.findNearest(lat, lng);
        // findNearest returns null only when ALL is empty, in which case the title reads "Near the
        // Office".
        String officeName = nearest != null ? nearest.name : "the";

        Notification notification = new NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Near " + officeName + " Office")
                .setContentText("You're close to the office — tap to mark attendance")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .build();

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            // The fixed ID 2 replaces any earlier near-office alert still showing.
            manager.notify(ALERT_NOTIFICATION_ID, notification);
        }
    }
}
