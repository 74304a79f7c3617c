/*
 * Settings screen whose two switches are saved in the "mw_settings_prefs" preferences under
 * "always_track" and "auto_detect", and which starts or stops LocationTrackingService to match.
 * onCreateView restores the saved states and wires both listeners. Turning always-track on goes
 * through requestBackgroundLocation, which may show a dialog and request background location; the
 * answer comes back in onRequestPermissionsResult. Turning it off clears both flags, greys out
 * auto-detect and stops the service, so auto-detect is usable only while always-track is on.
 */
package com.lanvovik.mwattendance;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class SettingsFragment extends Fragment {

    /**
     * Set in onCreateView and read by the listeners and dialog callbacks, so every other method
     * relies on onCreateView having run first.
     */
    private SharedPreferences prefs;
    private SwitchCompat switchAlwaysTrack;
    private SwitchCompat switchAutoDetect;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Both keys default to true when absent, so on a fresh install both switches show on and
        // the code below tries to start the service.
        prefs = requireActivity().getSharedPreferences(
                "mw_settings_prefs", Context.MODE_PRIVATE);

        switchAlwaysTrack  = view.findViewById(R.id.switchAlwaysTrack);
        switchAutoDetect   = view.findViewById(R.id.switchAutoDetect);

        // Version
        TextView tvVersion = view.findViewById(R.id.tvAppVersion);
        // getPackageInfo can throw when the package is not found; any exception falls back to a
        // fixed label rather than failing view creation.
        try {
            String v = requireActivity().getPackageManager()
                    .getPackageInfo(requireActivity().getPackageName(), 0).versionName;
            tvVersion.setText("Version " + v);
        } catch (Exception e) {
            tvVersion.setText("Version 1.0");
        }

        // Restore saved states
        boolean alwaysOn = prefs.getBoolean("always_track", true);
        boolean autoOn   = prefs.getBoolean("auto_detect", true);

        switchAlwaysTrack.setChecked(alwaysOn);
        switchAutoDetect.setChecked(autoOn);
        // Auto-detect is greyed out unless always-track is on, the same dependency the listener
        // below enforces when always-track is switched off.
        switchAutoDetect.setEnabled(alwaysOn);

        // Always track toggle
        switchAlwaysTrack.setOnCheckedChangeListener((btn, isChecked) -> {
            // Programmatic setChecked calls also fire this listener; the dialog's Cancel unchecks
            // the switch and so runs the else branch, which clears the flags and stops the
            // service.
            if (isChecked) {
                requestBackgroundLocation();
            } else {
                prefs.edit().putBoolean("always_track", false).apply();
                // Unchecking auto-detect fires its own listener, which also stores false; the
                // explicit write two lines down stores the same value.
                switchAutoDetect.setChecked(false);
                switchAutoDetect.setEnabled(false);
                prefs.edit().putBoolean("auto_detect", false).apply();
                stopLocationService();
            }
        });

        // Auto detect toggle
        switchAutoDetect.setOnCheckedChangeListener((btn, isChecked) -> {
            prefs.edit().putBoolean("auto_detect", isChecked).apply();
        });

        // If already on, make sure service is running
        if (alwaysOn) {
            // Check permission still valid
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Below Android 10 (Q) the service starts unconditionally; from Q on it starts
                // only when background location is currently granted.
                prefs.edit().putBoolean("always_track", true).apply();
                startLocationService();
            }
            // If permission is missing, the toggle stays on in the UI
        }

        return view;
    }

    /**
     * Below Android 10, or when background location is already granted, it stores the flag,
     * enables auto-detect and starts the service at once. Otherwise it shows a dialog. Allow and
     * Open Settings do the same three steps after launching the permission request or the
     * app-details screen. Cancel, Back or an outside tap unchecks the switch.
     */
    private void requestBackgroundLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Android 10 no extra permission needed
            prefs.edit().putBoolean("always_track", true).apply();
            switchAutoDetect.setEnabled(true);
            startLocationService();
            return;
        }

        // Check if already have background permission
        if (ContextCompat.checkSelfPermission(requireActivity(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            prefs.edit().putBoolean("always_track", true).apply();
            switchAutoDetect.setEnabled(true);
            startLocationService();
            return;
        }

        // Show explanation dialog first
        new AlertDialog.Builder(requireActivity())
            .setTitle("Background Location")
            .setMessage("To auto-detect your presence at the office, "
                + "MW Attendance needs background location access. "
                + "This allows the app to check your location even "
                + "when the app is closed.")
            .setPositiveButton("Allow", (d, w) -> {
                // Request code 200 is the value onRequestPermissionsResult checks for. The result
                // arrives later, after the flag is stored and the service start below has already
                // been issued.
                requestPermissions(
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    200);
                // Save optimistically before the permission result arrives
                prefs.edit().putBoolean("always_track", true).apply();
                switchAutoDetect.setEnabled(true);
                startLocationService();
            })
            .setNeutralButton("Open Settings", (d, w) -> {
                // Opens this app's system details page, addressed by a "package:" URI built from
                // the package name.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + requireActivity().getPackageName()));
                startActivity(intent);
                // Save preference — user will enable from settings
                prefs.edit().putBoolean("always_track", true).apply();
                switchAutoDetect.setEnabled(true);
                startLocationService();
            })
            .setNegativeButton("Cancel", (d, w) -> {
                // setChecked(false) fires the always-track listener, which already stores false,
                // disables auto-detect and stops the service; this write stores the same false
                // again.
                switchAlwaysTrack.setChecked(false);
                prefs.edit().putBoolean("always_track", false).apply();
            })
            // Back or an outside tap counts as Cancel.
            .setOnCancelListener(d -> switchAlwaysTrack.setChecked(false))
            .show();
    }

    /**
     * Acts only on request code 200. For each denied entry that is background location on Android
     * 11 (R) or later, it shows a dialog pointing to the app settings. The stored flag and the
     * switch are left as they are. An empty grantResults array makes the loop do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 200) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissions[i])) {
                        // On Android 11+ guide the user to settings after a background denial
                        new AlertDialog.Builder(requireActivity())
                            .setTitle("Still Need Access")
                            .setMessage("Please select 'Allow all the time' in "
                                + "App Settings → Permissions → Location.")
                            .setPositiveButton("Open Settings", (d, w) -> {
                                Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:"
                                    + requireActivity().getPackageName()));
                                startActivity(intent);
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                    }
                }
            }
        }
    }

    /**
     * ContextCompat.startForegroundService calls startForegroundService on Android 8 and later and
     * startService on older versions.
     */
    private void startLocationService() {
        Intent intent = new Intent(requireActivity(), LocationTrackingService.class);
        ContextCompat.startForegroundService(requireActivity(), intent);
    }

    private void stopLocationService() {
        // Builds the same explicit component intent as startLocationService, so it stops that
        // service; stopService simply returns false if the service is not running.
        Intent intent = new Intent(requireActivity(), LocationTrackingService.class);
        requireActivity().stopService(intent);
    }
}
