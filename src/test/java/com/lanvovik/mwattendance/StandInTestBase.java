package com.lanvovik.mwattendance;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.material.textfield.TextInputEditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import supabase.SupabaseStandIn;

/** Runs the Supabase stand-in for each test, with the app's server setting pointing at it. */
public abstract class StandInTestBase {

    protected SupabaseStandIn server;

    @Before
    public void startServer() {
        server = new SupabaseStandIn(0).start();
        System.setProperty("mw.supabase.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("mw.supabase.url");
    }

    /** Runs the main looper until the condition holds: OkHttp answers on its own threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A fresh, accurate GPS fix on the device. */
    static void fixAt(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** Signs in with the login screen's prefilled account; returns the intent that opens Home. */
    static Intent signInAsDemo() {
        return signInAs(null);
    }

    /** Signs in through the login screen, with another email when one is given. */
    static Intent signInAs(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        if (email != null) ((TextInputEditText) login.findViewById(R.id.etEmail)).setText(email);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }
}
