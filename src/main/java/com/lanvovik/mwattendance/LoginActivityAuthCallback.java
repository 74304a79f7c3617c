/*
 * Handles the sign-in result. Success chains a profile fetch through LoginActivityProfileCallback.
 * An error re-enables the form and shows the message on the UI thread.
 */
package com.lanvovik.mwattendance;

import android.widget.TextView;

import com.google.gson.JsonObject;

class LoginActivityAuthCallback implements AuthManager.AuthCallback {
    final LoginActivity owner;
    LoginActivityAuthCallback(final LoginActivity activity) { this.owner = activity; }

    @Override
    public void onSuccess(JsonObject user) {
        owner.authManager.fetchProfile(new LoginActivityProfileCallback(this));
    }

    @Override
    public void onError(String error) {
        owner.runOnUiThread(() -> {
            owner.setLoading(false);
            owner.tvError.setText(error);
            owner.tvError.setVisibility(TextView.VISIBLE);
        });
    }
}
