/*
 * Shows the sign-in screen, or skips it when a saved session exists. A restored session is checked
 * with tryAutoLogin and then fetchProfile before going to HomeActivity. A manual sign-in goes
 * through LoginActivityAuthCallback and then LoginActivityProfileCallback to saveProfileAndGoHome.
 * The profile ends up in mw_profile_prefs, where the location service and ProfileFragment read it.
 * On the restored-session path the layout is never set, so the view fields can be null.
 */
package com.lanvovik.mwattendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

/**
 * Login screen. An existing session is restored without showing the layout. Otherwise the user
 * signs in with email and password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * These stay null until showLoginScreen runs, and stay null for good when a restored session
     * succeeds.
     */
    private TextInputEditText etEmail, etPassword;
    private Button btnLogin;
    private ProgressBar progressBar;
    /**
     * Package-private so the sign-in callback classes can reach them.
     */
    TextView tvError;
    AuthManager authManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        authManager = new AuthManager(this);

        // If already logged in, skip to HomeActivity
        if (authManager.hasSession()) {
            // No layout is set while these calls are pending. A failure at either step falls back
            // to the form on the UI thread.
            authManager.tryAutoLogin(new AuthManager.AuthCallback() {
                @Override
                public void onSuccess(JsonObject profile) {
                    // Reuse auth — fetch profile too
                    authManager.fetchProfile(new AuthManager.AuthCallback() {
                        @Override
                        public void onSuccess(JsonObject p) { saveProfileAndGoHome(p); }
                        @Override
                        public void onError(String err) {
                            runOnUiThread(() -> showLoginScreen());
                        }
                    });
                }
                @Override
                public void onError(String err) {
                    runOnUiThread(() -> showLoginScreen());
                }
            });
            // Returning here keeps the form from being built while the auto-login is still in
            // flight.
            return;
        }

        showLoginScreen();
    }

    private void showLoginScreen() {
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);

        etEmail     = findViewById(R.id.etEmail);
        etPassword  = findViewById(R.id.etPassword);
        btnLogin    = findViewById(R.id.btnLogin);
        progressBar = findViewById(R.id.progressBar);
        tvError     = findViewById(R.id.tvError);

        // Pre-fill demo credentials
        etEmail.setText("demo@company.example");
        etPassword.setText("demo1234");

        btnLogin.setOnClickListener(v -> attemptLogin());

        // Edge-to-edge draws under the system bars, so the root view is padded by their insets to
        // keep the form visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    private void attemptLogin() {
        // Trimmed, so input made only of whitespace counts as empty in the checks below.
        String email    = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        if (email.isEmpty()) { etEmail.setError("Email is required"); etEmail.requestFocus(); return; }
        if (password.isEmpty()) { etPassword.setError("Password is required"); etPassword.requestFocus(); return; }
        setLoading(true);
        // Hides any error left from an earlier attempt before the new request starts.
        tvError.setVisibility(TextView.GONE);

        authManager.signIn(email, password, new LoginActivityAuthCallback(this));
    }

    /**
     * Fields missing from the profile, or JSON null, are stored as "", which ProfileFragment shows
     * as "Not set" or "User". Safe to call from any thread.
     */
    final void saveProfileAndGoHome(JsonObject profile) {
        // Calling getAsString on a JsonNull throws, so null fields are dropped here and fall to
        // the "" default below. This changes the caller's object.
        profile.entrySet().removeIf(field -> field.getValue().isJsonNull());
        getSharedPreferences("mw_profile_prefs", MODE_PRIVATE)
                .edit()
                .putString("user_id",   profile.has("id")        ? profile.get("id").getAsString()        : "")
                .putString("full_name", profile.has("full_name") ? profile.get("full_name").getAsString() : "")
                .putString("role",      profile.has("role")      ? profile.get("role").getAsString()      : "")
                .putString("branch",    profile.has("branch")    ? profile.get("branch").getAsString()    : "")
                .putString("email",     profile.has("email")     ? profile.get("email").getAsString()     : "")
                .putString("phone",     profile.has("phone")     ? profile.get("phone").getAsString()     : "")
                .apply();
        // The caller's thread may not be the UI thread, and these calls touch views and start an
        // activity.
        runOnUiThread(() -> { setLoading(false); goHome(); });
    }

    final void goHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // Clearing the task means Back from home cannot return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    final void setLoading(boolean loading) {
        if (btnLogin != null) {
            btnLogin.setEnabled(!loading);
            // The label is blanked while the spinner shows and restored from R.string.login
            // afterwards.
            btnLogin.setText(loading ? "" : getString(R.string.login));
        }
        if (progressBar != null) progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (etEmail != null) etEmail.setEnabled(!loading);
        if (etPassword != null) etPassword.setEnabled(!loading);
    }
}
