/*
 * Colours the connectivity indicator on CheckInFragment. A network failure shows "No internet" in
 * red, and any HTTP reply, whatever its status, shows "Connected" in green. Each handler checks
 * attachment both before and inside the UI-thread task, since the fragment can detach in between.
 */
package com.lanvovik.mwattendance;

import androidx.core.content.ContextCompat;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class IpStatusCallback implements Callback {
final CheckInFragment owner;

IpStatusCallback(final CheckInFragment fragment) {
	owner = fragment;
}
	@Override
	public void onFailure(Call call, IOException e) {
		if (!owner.isAdded()) return;
		owner.requireActivity().runOnUiThread(() -> {
			if (!owner.isAdded()) return;
			owner.tvIpStatus.setText("No internet");
			owner.tvIpStatus.setTextColor(ContextCompat.getColor(owner.requireActivity(), R.color.accent_red));
			owner.ivIpIcon.setImageTintList(ContextCompat.getColorStateList(owner.requireActivity(), R.color.accent_red));
		});
	}

	@Override
	public void onResponse(Call call, Response response) {
		// The body is never read, so the response is closed at once.
		response.close();
		if (!owner.isAdded()) return;
		owner.requireActivity().runOnUiThread(() -> {
			if (!owner.isAdded()) return;
			owner.tvIpStatus.setText("Connected");
			owner.tvIpStatus.setTextColor(ContextCompat.getColor(owner.requireActivity(), R.color.accent_green));
			owner.ivIpIcon.setImageTintList(ContextCompat.getColorStateList(owner.requireActivity(), R.color.accent_green));
		});
	}
}
