/*
 * Robolectric tests of LoginActivity and AuthManager against the server from StandInTestBase:
 * field validation, demo sign-in that saves the profile, the server's error message, and restoring
 * or losing a stored session on relaunch. The profile helper reads "mw_profile_prefs", where
 * sign-in is expected to save the profile fields. The restore tests build a second LoginActivity
 * after a first sign-in and wait for either a started HomeActivity or the inflated login form.
 */
package com.lanvovik.mwattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInTestBase {

    /**
     * Returns null for a key that was never saved, so assertions can tell a missing key from "".
     */
    private static String profile(String key) {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("mw_profile_prefs", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void emptyEmailShowsTheFieldError() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextInputEditText email = login.findViewById(R.id.etEmail);
        // The form opens with the demo address already filled in.
        assertEquals("demo@company.example", email.getText().toString());

        // Whitespace alone must count as an empty email.
        email.setText("  ");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Email is required", email.getError().toString());
        // A field error means no request is made and no screen is opened.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void demoAccountSignsInAndSavesTheProfile() {
        Intent home = signInAsDemo();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Amina Wanjiru", profile("full_name"));
        assertEquals("Nairobi", profile("branch"));
    }

    @Test
    public void aNullProfileFieldIsSavedEmpty() {
        // The first profile row's phone is set to JSON null, which the saved profile must turn
        // into "".
        server.rows("profiles").get(0).add("phone", JsonNull.INSTANCE);
        signInAsDemo();
        assertEquals("Amina Wanjiru", profile("full_name"));
        assertEquals("", profile("phone"));
    }

    @Test
    public void unknownEmailShowsTheServersMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInputEditText) login.findViewById(R.id.etEmail)).setText("nobody@company.example");
        login.findViewById(R.id.btnLogin).performClick();
        TextView error = login.findViewById(R.id.tvError);
        waitFor(() -> error.getText().length() > 0);
        // The text shown is the server's own message, passed through AuthManager.errorMessage; the
        // button is re-enabled for another try.
        assertEquals("Invalid login credentials", error.getText().toString());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedSessionIsRestoredWithoutTheLoginForm() {
        signInAsDemo();
        LoginActivity relaunch = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The restore is asynchronous, so the test waits for the activity it starts.
        waitFor(() -> shadowOf(relaunch).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(relaunch).getNextStartedActivity().getComponent().getClassName());
        // A null login button shows the form was never inflated.
        assertNull(relaunch.findViewById(R.id.btnLogin));
    }

    @Test
    public void refusedRestoreShowsTheLoginForm() {
        signInAsDemo();
        // The server forgets the session (as after a restart): the refresh token is refused.
        server.stop();
        // A restarted server no longer knows the refresh token, so AuthManager's refusal path
        // clears the stored session.
        startServer();
        LoginActivity relaunch = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> relaunch.findViewById(R.id.btnLogin) != null);
        assertNull(shadowOf(relaunch).getNextStartedActivity());
        // hasSession is false because the refused refresh wiped the whole preferences file.
        assertTrue(!new AuthManager(relaunch).hasSession());
    }
}
