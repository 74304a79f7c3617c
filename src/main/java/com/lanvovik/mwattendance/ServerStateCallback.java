/*
 * Works out which day counts as today and passes it to CheckInFragment.loadServerState on the UI
 * thread. The reply body is parsed as a JSON string. A network failure, an error status, a body
 * that cannot be parsed, or a null or empty string all fall back to the device date. Once the
 * fragment is attached, serverStateLoaded is set on both paths before the hand-off.
 */
package com.lanvovik.mwattendance;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ServerStateCallback implements Callback {
final CheckInFragment owner;

ServerStateCallback(final CheckInFragment fragment) {
	owner = fragment;
}
	@Override
	public void onFailure(Call call, IOException e) {
		if (!owner.isAdded()) return;
		owner.serverStateLoaded = true;
		owner.requireActivity().runOnUiThread(() -> {
			if (!owner.isAdded()) return;
			owner.loadServerState(owner.getDeviceToday());
		});
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		if (!owner.isAdded()) { response.close(); return; }
		owner.serverStateLoaded = true;
		String today = owner.getDeviceToday(); // fallback
		if (response.isSuccessful()) {
			try {
				// A missing body becomes an empty JSON string, and the emptiness check below then
				// keeps the device date.
				String body = response.body() != null ? response.body().string() : "\"\"";
				String serverDate = new Gson().fromJson(body, String.class);
				if (serverDate != null && !serverDate.isEmpty()) {
					today = serverDate; // confirmed server day
				}
			} catch (Exception ignored) {}
		}
		response.close();
		final String finalToday = today;
		owner.requireActivity().runOnUiThread(() -> {
			if (!owner.isAdded()) return;
			owner.loadServerState(finalToday);
		});
	}
}
