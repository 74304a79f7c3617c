package com.lanvovik.mwattendance;

import com.google.gson.JsonObject;

/**
 * Handles the profile fetch after a successful sign-in. Even on error the user still goes home.
 */
class LoginActivityProfileCallback implements AuthManager.AuthCallback {
    final LoginActivityAuthCallback owner;
    LoginActivityProfileCallback(final LoginActivityAuthCallback o) { this.owner = o; }

    @Override
    public void onSuccess(JsonObject profile) {
        owner.owner.saveProfileAndGoHome(profile);
    }

    @Override
    public void onError(String err) {
        // The profile fetch failed: any previously saved profile prefs are left as they were.
        owner.owner.runOnUiThread(() -> {
            owner.owner.setLoading(false);
            owner.owner.goHome();
        });
    }
}
