package com.lanvovik.mwattendance;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * OkHttp callback for a check-out request. is_checked_in is cleared and today's check-out
 * recorded only on a successful response.
 */
class LocationTrackingCheckOutCallback implements Callback {
    final LocationTrackingService owner;
    LocationTrackingCheckOutCallback(final LocationTrackingService service) { this.owner = service; }

    @Override
    public void onResponse(Call call, Response response) {
        response.close();
        if (response.isSuccessful()) {
            // Today's EAT key stops the service's check-out reminder for today.
            owner.getSharedPreferences("mw_checkin_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("is_checked_in", false)
                    .putString("last_checkout_date", LocationTrackingService.eatTimeKey())
                    .apply();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {}
}
