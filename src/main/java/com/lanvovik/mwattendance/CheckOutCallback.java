/*
 * Handles the reply to a checkout request for CheckInFragment. A successful status sets
 * hasCheckedOutToday, stores today's date under last_checkout_date and shows a toast. Network
 * failures and error codes only show a toast. Both paths check that the fragment is still attached
 * before and after moving to the UI thread, and then refresh the buttons.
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

class CheckOutCallback implements Callback {
final CheckInFragment owner;

CheckOutCallback(final CheckInFragment fragment) {
	owner = fragment;
}
	@Override
	public void onFailure(Call call, IOException e) {
		if (!owner.isAdded()) return;
		owner.requireActivity().runOnUiThread(() -> {
			if (!owner.isAdded()) return;
			Toast.makeText(owner.requireActivity(), "Checkout failed", Toast.LENGTH_LONG).show();
			owner.updateAttendanceUI();
		});
	}

	@Override
	public void onResponse(Call call, Response response) {
		// Only the body is released here, so isSuccessful() and code() can still be read below.
		response.close();
		if (!owner.isAdded()) return;
		owner.requireActivity().runOnUiThread(() -> {
			if (!owner.isAdded()) return;
			if (response.isSuccessful()) {
				owner.hasCheckedOutToday = true;
				// Uses the device date, in the yyyy-MM-dd form that onCreateView compares at
				// start-up.
				String todayKey = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
				owner.requireActivity().getSharedPreferences("mw_checkin_prefs", Context.MODE_PRIVATE)
						.edit().putString("last_checkout_date", todayKey).apply();
				Toast.makeText(owner.requireActivity(), "Checked out", Toast.LENGTH_SHORT).show();
				owner.updateAttendanceUI();
			} else {
				Toast.makeText(owner.requireActivity(), "Checkout error: " + response.code(), Toast.LENGTH_LONG).show();
				owner.updateAttendanceUI();
			}
		});
	}
}
