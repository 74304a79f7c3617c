/*
 * Handles the profile fetch that follows sign-in. Success stores the profile and goes home. A
 * failure still goes home but writes nothing, so mw_profile_prefs keeps whatever it held before.
 */
package com.lanvovik.mwattendance;

import com.google.gson.JsonObject;

class LoginActivityProfileCallback implements AuthManager.AuthCallback {
    final LoginActivityAuthCallback authCallback;
    LoginActivityProfileCallback(final LoginActivityAuthCallback authCallback) { this.authCallback = authCallback; }

    @Override
    public void onSuccess(JsonObject profile) {
        authCallback.owner.saveProfileAndGoHome(profile);
    }

    @Override
    public void onError(String err) {
        authCallback.owner.runOnUiThread(() -> {
            authCallback.owner.setLoading(false);
            authCallback.owner.goHome();
        });
    }
}
