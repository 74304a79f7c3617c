/*
 * Handles the reply to a check-in request for CheckInFragment. A successful status, or a 409
 * Conflict, sets hasMarkedToday and stores the device date under last_attendance_date, so a
 * session the server already holds still counts as checked in. Other codes and network failures
 * only show a toast. Every path ends in updateAttendanceUI on the UI thread while the fragment is
 * attached.
 */
package com.lanvovik.mwattendance;

import android.content.Context;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class MarkAttendanceCallback implements Callback {
final CheckInFragment owner;

MarkAttendanceCallback(final CheckInFragment fragment) {
	owner = fragment;
}
	@Override
	public void onFailure(Call call, IOException e) {
		if (!owner.isAdded()) return;
		owner.requireActivity().runOnUiThread(() -> {
			if (!owner.isAdded()) return;
			Toast.makeText(owner.requireActivity(), R.string.attendance_failed, Toast.LENGTH_LONG).show();
			owner.updateAttendanceUI();
		});
	}

	@Override
	public void onResponse(Call call, Response response) {
		response.close();
		if (!owner.isAdded()) return;
		owner.requireActivity().runOnUiThread(() -> {
			if (!owner.isAdded()) return;
			// 409 is handled like success, so a repeated check-in still updates the local state.
			if (response.isSuccessful() || response.code() == 409) {
				owner.hasMarkedToday = true;
				String todayKey = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
				owner.requireActivity().getSharedPreferences("mw_checkin_prefs", Context.MODE_PRIVATE)
						.edit().putString("last_attendance_date", todayKey).apply();
				Toast.makeText(owner.requireActivity(), "Checked in successfully", Toast.LENGTH_SHORT).show();
				owner.updateAttendanceUI();
			} else {
				Toast.makeText(owner.requireActivity(), "Error: " + response.code(), Toast.LENGTH_LONG).show();
				owner.updateAttendanceUI();
			}
		});
	}
}
