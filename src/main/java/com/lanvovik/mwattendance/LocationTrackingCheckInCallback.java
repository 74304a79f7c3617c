/*
 * Handles the result of the automatic check-in request sent by LocationTrackingService. Success
 * marks the user checked in under today's EAT day key. A network failure or a refused request
 * re-arms the pending arrival flag, so the next fix in the window checks in at once instead of
 * needing two fixes again.
 */
package com.lanvovik.mwattendance;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class LocationTrackingCheckInCallback implements Callback {
    final LocationTrackingService owner;
    LocationTrackingCheckInCallback(final LocationTrackingService service) { this.owner = service; }

    @Override
    public void onFailure(Call call, IOException e) {
        owner.rearmPendingAutoIn();
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Closing the body first does not affect isSuccessful, which reads only the status code
        // already received.
        response.close();
        if (response.isSuccessful()) {
            // Today's EAT key suppresses further auto check-ins today.
            owner.getSharedPreferences("mw_checkin_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("is_checked_in", true)
                    .putString("last_attendance_date", LocationTrackingService.eatTimeKey())
                    .apply();
        } else {
            // Server refused: re-arm so the next fix retries.
            owner.rearmPendingAutoIn();
        }
    }
}
