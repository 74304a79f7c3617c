/*
 * Drives the attendance check-in screen. It compares the device location with the office geofences
 * in OfficeBranch, draws the offices and the user on an osmdroid map, and lets the user check in
 * or out only when inside an office. At start-up it shows the attendance flags cached in
 * SharedPreferences at once, then asks the server for its date. ServerStateCallback passes that
 * date to loadServerState, which sends the session, holiday and leave queries and refreshes the UI
 * as each one answers. The flags and statusOverrideMessage are shared state that most paths end in
 * updateAttendanceUI. CheckOutCallback, IpStatusCallback, MarkAttendanceCallback and
 * ServerStateCallback keep a reference to this fragment and write its package-private fields
 * directly.
 */
package com.lanvovik.mwattendance;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

public class CheckInFragment extends Fragment {

    private DistanceRadarView radarView;
    /**
     * Package-private, with ivIpIcon, so IpStatusCallback can set the connectivity text and its
     * tint.
     */
    TextView tvIpStatus;
    private TextView tvAttendanceStatus;
    private Button btnMarkAttendance;
    private Button btnCheckOut;
    ImageView ivIpIcon;
    private ImageView ivAttendanceIcon;
    private MapView mapView;
    private TextView tvGreeting;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationManager locationManager;
    private OkHttpClient httpClient;
    private LocationCallback locationCallback;
    private AuthManager authManager;
    private SupabaseService supabaseService;

    /**
     * True while the last location reading lies inside an office geofence. It gates both buttons
     * and sets the colour of the user marker and the line to the office.
     */
    private boolean isNearOffice = false;
    /**
     * Whether a session exists for today. It starts from the local cache in onCreateView and is
     * then overwritten by loadServerState and MarkAttendanceCallback.
     */
    boolean hasMarkedToday = false;
    /**
     * Whether today's session has been closed. It has the same sources as hasMarkedToday, plus
     * CheckOutCallback.
     */
    boolean hasCheckedOutToday = false;
    /**
     * Set after any reading is applied. While it is false, a null result falls back to the last
     * known location and errors show on the radar; the refresh button clears it.
     */
    private boolean hasFirstLocation = false;
    private boolean gpsDialogShown = false;
    /**
     * isOnLeave and isHolidayToday both hide the two buttons in updateAttendanceUI.
     */
    private boolean isOnLeave = false;
    private boolean isHolidayToday = false;
    private boolean isWeekendOff = false;
    /**
     * Set by ServerStateCallback once the date request ends, whether it succeeded or failed.
     */
    boolean serverStateLoaded = false;
    /**
     * Office name sent with a check-in: the office whose geofence holds the reading, or else the
     * nearest one.
     */
    private String currentOfficeName = "";
    /**
     * Text that replaces the attendance status on a Sunday, a Saturday, a holiday or a leave day;
     * an empty string means there is none. Each later server answer overwrites the one before it.
     */
    private String statusOverrideMessage = "";

    /**
     * Read from the profile preferences in loadProfile, with empty strings when a key is absent.
     * An empty userId makes fetchServerState return before any request.
     */
    private String userId, userName, userRole, userBranch;

    /**
     * Coordinates of the last applied reading; both stay 0.0 until updateLocation runs.
     */
    private double currentLat;
    private double currentLng;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Configured before the layout is inflated so the MapView it creates picks these settings
        // up. Map tiles are cached under the app cache directory.
        Configuration.getInstance().setUserAgentValue(requireActivity().getPackageName());
        Configuration.getInstance().setOsmdroidBasePath(
                requireActivity().getCacheDir());

        View view = inflater.inflate(R.layout.fragment_checkin, container, false);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity());
        locationManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
        // A single client with 15-second connect and read timeouts, used only for the connectivity
        // probe in checkIpAddress.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .build();

        radarView = view.findViewById(R.id.radarView);
        tvIpStatus = view.findViewById(R.id.tvIpStatus);
        tvAttendanceStatus = view.findViewById(R.id.tvAttendanceStatus);
        btnMarkAttendance = view.findViewById(R.id.btnMarkAttendance);
        btnCheckOut = view.findViewById(R.id.btnCheckOut);
        ivIpIcon = view.findViewById(R.id.ivIpIcon);
        ivAttendanceIcon = view.findViewById(R.id.ivAttendanceIcon);
        mapView = view.findViewById(R.id.mapView);
        TextView tvUserName = view.findViewById(R.id.tvUserName);
        TextView tvUserRole = view.findViewById(R.id.tvUserRole);
        tvGreeting = view.findViewById(R.id.tvGreeting);
        TextView tvTodayDate = view.findViewById(R.id.tvTodayDate);

        // The date view may be missing from the layout, so it is set only when found.
        if (tvTodayDate != null) {
            tvTodayDate.setText(new java.text.SimpleDateFormat("EEEE, d MMM yyyy",
                    Locale.US).format(new java.util.Date()));
        }

        // tvGreeting is looked up above because loadProfile writes to it. The profile must load
        // before fetchServerState below, which returns early while userId is empty.
        loadProfile(tvUserName, tvUserRole);
        setupMap();

        // Both are created before fetchServerState, which uses supabaseService and, through
        // loadServerState, authManager.
        authManager = new AuthManager(requireActivity());
        supabaseService = new SupabaseService(authManager);

        // Load local cache immediately (quick optimistic UI), then server-verify once
        SharedPreferences prefs = requireActivity().getSharedPreferences("mw_checkin_prefs", Context.MODE_PRIVATE);
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
        // The cached dates are compared as yyyy-MM-dd strings, so a date saved on any earlier day
        // reads as false and the buttons start in the not-yet-checked-in state.
        hasMarkedToday = today.equals(prefs.getString("last_attendance_date", ""));
        hasCheckedOutToday = today.equals(prefs.getString("last_checkout_date", ""));
        fetchServerState(); // re-verifies with Supabase to avoid stale local state

        btnMarkAttendance.setOnClickListener(v -> markAttendance());
        btnCheckOut.setOnClickListener(v -> checkOut());

        FloatingActionButton fabRefresh = view.findViewById(R.id.fabRecheckLocation);
        fabRefresh.setOnClickListener(v -> {
            // Clearing hasFirstLocation lets a null or failed reading show on the radar again and
            // turns the last-known-location fallback back on.
            hasFirstLocation = false;
            radarView.update(-1, false, "Rechecking...");
            checkLocation();
        });

        // Profile tap → profile sub-screen
        view.findViewById(R.id.cardProfile).setOnClickListener(v ->
                openSubScreen(new ProfileFragment()));
        // Settings gear → settings sub-screen
        view.findViewById(R.id.ivSettings).setOnClickListener(v ->
                openSubScreen(new SettingsFragment()));

        return view;
    }

    /**
     * Puts the sub-screen in fragmentContainer and adds it to the back stack, so Back returns to
     * this screen.
     */
    private void openSubScreen(Fragment f) {
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, f)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
        // Runs on every resume: probe connectivity, take one reading, start periodic updates, then
        // ask for permissions. Without location permission the two location steps stop early, and
        // onRequestPermissionsResult restarts them once permission is granted.
        checkLocationAndIp();
        startLocationUpdates();
        requestNeededPermissions();
        promptBackgroundLocationIfNeeded();
    }

    /**
     * Either fine or coarse location counts as having permission.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(requireActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(requireActivity(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestNeededPermissions() {
        if (hasLocationPermission()) return;

        // When the system says a rationale is due, a dialog explains the request first. Grant
        // sends the same request code 100 that onRequestPermissionsResult handles. Later does
        // nothing, and the next onResume asks again.
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            new androidx.appcompat.app.AlertDialog.Builder(requireActivity())
                    .setTitle("Location Permission Required")
                    .setMessage("This app needs location access to detect when you're near the office.")
                    .setPositiveButton("Grant", (dialog, which) -> {
                        requestPermissions(new String[]{
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION
                        }, 100);
                    })
                    .setNegativeButton("Later", null)
                    .show();
        } else {
            requestPermissions(new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            }, 100);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) mapView.onPause();
        // Updates stop while the screen is hidden and start again in onResume.
        stopLocationUpdates();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // stopLocationUpdates nulls the callback, so calling it again after onPause does nothing.
        stopLocationUpdates();
    }

    /**
     * Fills the name and role labels from the profile preferences. The role line is the role
     * followed by " · " and the branch, or the role alone when the branch is empty.
     */
    private void loadProfile(TextView tvName, TextView tvRole) {
        SharedPreferences prefs = requireActivity()
                .getSharedPreferences("mw_profile_prefs", Context.MODE_PRIVATE);
        userId = prefs.getString("user_id", "");
        userName = prefs.getString("full_name", "");
        userRole = prefs.getString("role", "");
        userBranch = prefs.getString("branch", "");
        tvName.setText(userName);
        tvRole.setText(userRole + (userBranch.isEmpty() ? "" : " · " + userBranch));
        if (tvGreeting != null) {
            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // Greeting by hour of day: 0–11 morning, 12–16 afternoon, 17–23 evening. For example,
            // 16:59 gives hour 16 and "Good afternoon".
            String greeting = hour < 12 ? "Good morning" : hour < 17 ? "Good afternoon" : "Good evening";
            tvGreeting.setText(greeting);
        }
    }

    /**
     * Sets the view used before any reading: zoom 7, centred on the middle of the bounding box of
     * all offices. updateMap replaces this view once a location arrives.
     */
    private void setupMap() {
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        // Center the map between all offices
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (OfficeBranch b : OfficeBranch.ALL) {
            minLat = Math.min(minLat, b.lat); maxLat = Math.max(maxLat, b.lat);
            minLng = Math.min(minLng, b.lng); maxLng = Math.max(maxLng, b.lng);
        }
        mapView.getController().setZoom(7.0);
        mapView.getController().setCenter(new GeoPoint(
                (minLat + maxLat) / 2, (minLng + maxLng) / 2));
    }

    private void checkLocationAndIp() {
        checkIpAddress();
        checkLocation();
    }

    /**
     * Checks in this order: the fragment is attached, permission is granted, the GPS provider is
     * on; only then does it request a reading. Each stop shows its reason on the radar with a
     * distance of -1.
     */
    private void checkLocation() {
        if (!isAdded()) return;
        if (!hasLocationPermission()) {
            radarView.update(-1, false, "Grant location permission");
            return;
        }

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            radarView.update(-1, false, "GPS disabled");
            promptGpsIfNeeded();
            return;
        }

        getCurrentLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 100 comes from requestNeededPermissions (foreground location) and 300 from
        // promptBackgroundLocationIfNeeded (background location).
        if (requestCode == 100) {
            // The first granted fine or coarse entry starts updates and takes one reading, then
            // returns, so this work runs once even when both are granted.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED &&
                        (permissions[i].equals(android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                         permissions[i].equals(android.Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    startLocationUpdates();
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        getCurrentLocation();
                    } else {
                        radarView.update(-1, false, "GPS disabled");
                        promptGpsIfNeeded();
                    }
                    return;
                }
            }
        } else if (requestCode == 300) {
            for (int i = 0; i < grantResults.length; i++) {
                if (android.Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissions[i])
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // Only a toast is shown here; nothing else starts on this grant.
                    Toast.makeText(requireActivity(),
                            "Background location granted", Toast.LENGTH_SHORT).show();
                    break;
                }
            }
            // On API level R (30) and above, a denied background request opens a dialog that
            // points to the app's settings page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (android.Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissions[i])
                            && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        new androidx.appcompat.app.AlertDialog.Builder(requireActivity())
                                .setTitle("Still Need Access")
                                .setMessage("Please select 'Allow all the time' in App Settings → Permissions → Location.")
                                .setPositiveButton("Open Settings", (dialog, which) -> {
                                    android.content.Intent intent = new android.content.Intent(
                                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(android.net.Uri.parse(
                                            "package:" + requireActivity().getPackageName()));
                                    startActivity(intent);
                                })
                                .setNegativeButton("Cancel", null)
                                .show();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Takes one high-accuracy reading. A null result falls back to the last known location, but
     * only before any reading has been applied, so a cached point does not replace a newer one.
     */
    private void getCurrentLocation() {
        radarView.update(-1, false, "Locating...");

        Task<Location> task = fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null);
        task.addOnSuccessListener(location -> {
            if (location != null) {
                updateLocation(location);
                hasFirstLocation = true;
            } else if (!hasFirstLocation) {
                fusedLocationClient.getLastLocation().addOnSuccessListener(last -> {
                    if (last != null) {
                        updateLocation(last);
                        hasFirstLocation = true;
                    } else {
                        radarView.update(-1, false, "No location");
                    }
                });
            }
        });
        // Errors show only while no reading exists, so an earlier reading stays on the radar.
        task.addOnFailureListener(e -> {
            if (!hasFirstLocation) {
                radarView.update(-1, false, "Location error");
            }
        });
    }

    /**
     * Registers at most one periodic callback; a non-null locationCallback means updates are
     * already running. It needs fine or coarse permission and the GPS provider on, and otherwise
     * returns without any message.
     */
    private void startLocationUpdates() {
        if (!isAdded()) return;
        boolean hasFine = ContextCompat.checkSelfPermission(requireActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ContextCompat.checkSelfPermission(requireActivity(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if ((!hasFine && !hasCoarse) || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return;

        if (locationCallback == null) {
            // Aims for a reading every 10 s, no faster than every 5 s, and only after about 5 m of
            // movement.
            LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000)
                    .setMinUpdateIntervalMillis(5000)
                    .setMinUpdateDistanceMeters(5f)
                    .build();

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Location loc = locationResult.getLastLocation();
                    if (loc != null) {
                        updateLocation(loc);
                        hasFirstLocation = true;
                    }
                }
            };

            // Results arrive on the main looper, so updateLocation can touch views directly.
            fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
        }
    }

    private void stopLocationUpdates() {
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            // Nulling the callback lets startLocationUpdates register a new one on the next
            // resume.
            locationCallback = null;
        }
    }

    /**
     * Applies a reading: stores the coordinates, decides inside or outside from the geofences,
     * then refreshes the radar, the map and the buttons in that order. It is ignored once the
     * fragment is detached or its view is gone.
     */
    private void updateLocation(Location location) {
        if (!isAdded() || getView() == null) return;
        currentLat = location.getLatitude();
        currentLng = location.getLongitude();

        // isNearOffice depends only on geofence containment, not on the distance shown on the
        // radar.
        OfficeBranch containing = OfficeBranch.findContainingOffice(currentLat, currentLng);
        isNearOffice = containing != null;

        // Distance to nearest office (works whether inside or outside geofence)
        OfficeBranch nearest = OfficeBranch.findNearest(currentLat, currentLng);
        // A distance of -1 stands for "no nearest office".
        float distance = nearest != null ? nearest.distanceTo(currentLat, currentLng) : -1;

        // "At X Office" when inside, or "Xm from Y Office" when outside
        currentOfficeName = containing != null ? containing.name : nearest.name;
        // Status text, formatted in the default locale: inside an office gives "At X Office".
        // Under 1000 m the distance is in whole metres, so 850.4 gives "850m from X Office".
        // Otherwise it is in km to two decimals, so 2345 gives "2.35km from X Office".
        String status;
        if (isNearOffice) {
            status = "At " + containing.name + " Office";
        } else if (distance < 1000) {
            status = String.format(Locale.getDefault(), "%.0fm from %s Office", distance,
                    nearest.name);
        } else {
            status = String.format(Locale.getDefault(), "%.2fkm from %s Office",
                    distance / 1000, nearest.name);
        }

        radarView.update(distance, isNearOffice, status);
        updateMap();
        updateAttendanceUI();
    }

    /**
     * Asks the server's address for any answer; IpStatusCallback shows the result.
     */
    private void checkIpAddress() {
        if (!isAdded()) return;
        httpClient.newCall(new okhttp3.Request.Builder().url(SupabaseService.baseUrl()).build())
                .enqueue(new IpStatusCallback(this));
    }

    /**
     * Rebuilds every overlay on each reading. Clearing first keeps repeated readings from stacking
     * markers and circles on the map.
     */
    private void updateMap() {
        if (mapView == null) return;
        mapView.getOverlays().clear();
        GeoPoint userPoint = new GeoPoint(currentLat, currentLng);

        // Show every office branch with its geofence radius
        for (OfficeBranch b : OfficeBranch.ALL) {
            GeoPoint officePoint = new GeoPoint(b.lat, b.lng);
            Marker officeMarker = new Marker(mapView);
            officeMarker.setPosition(officePoint);
            officeMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            officeMarker.setTitle(b.name + " Office");
            officeMarker.setSubDescription("MW Attendance");
            // mutate() gives this marker its own drawable state, so tinting it does not recolour
            // other users of the same resource.
            Drawable officeIcon = ContextCompat.getDrawable(requireActivity(),
                    org.osmdroid.library.R.drawable.marker_default);
            if (officeIcon != null) {
                officeIcon.mutate().setTint(ContextCompat.getColor(requireActivity(), R.color.accent_blue));
                officeMarker.setIcon(officeIcon);
            }
            mapView.getOverlays().add(officeMarker);

            // Draws the geofence as a translucent polygon of radiusMeters around the office.
            Polygon circle = buildCircle(officePoint, b.radiusMeters);
            circle.setFillColor(0x224B6EF6);
            circle.setStrokeColor(0x664B6EF6);
            circle.setStrokeWidth(2);
            mapView.getOverlays().add(circle);
        }

        // User marker — green if near any office, red otherwise
        Marker userMarker = new Marker(mapView);
        userMarker.setPosition(userPoint);
        userMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        userMarker.setTitle("You");
        Drawable userIcon = ContextCompat.getDrawable(requireActivity(),
                org.osmdroid.library.R.drawable.marker_default);
        if (userIcon != null) {
            userIcon.mutate().setTint(ContextCompat.getColor(requireActivity(),
                    isNearOffice ? R.color.accent_green : R.color.accent_red));
            userMarker.setIcon(userIcon);
        }
        mapView.getOverlays().add(userMarker);

        // Line from user to nearest office
        OfficeBranch nearest = OfficeBranch.findNearest(currentLat, currentLng);
        if (nearest != null) {
            Polyline line = new Polyline();
            List<GeoPoint> points = new ArrayList<>();
            points.add(new GeoPoint(nearest.lat, nearest.lng));
            points.add(userPoint);
            line.setPoints(points);
            line.setColor(isNearOffice ? 0xFF3FB950 : 0xFF8B949E);
            line.setWidth(3f);
            line.setGeodesic(true);
            mapView.getOverlays().add(line);

            mapView.getController().setZoom(14.0);
            mapView.getController().setCenter(new GeoPoint(
                    (nearest.lat + currentLat) / 2,
                    (nearest.lng + currentLng) / 2));
        }

        // invalidate() makes the map redraw with the new overlays.
        mapView.invalidate();
    }

    /**
     * Approximates a circle with 361 points, one per degree from 0 to 360, so the ring ends where
     * it starts. 111320 is roughly the metres per degree of latitude, and a degree of longitude
     * shrinks with cos(latitude). For example, 200 m gives latRadius ≈ 0.0018°, and at latitude
     * 60° lngRadius ≈ 0.0036°.
     */
    private Polygon buildCircle(GeoPoint center, double radiusMeters) {
        Polygon polygon = new Polygon();
        List<GeoPoint> points = new ArrayList<>();
        double latRadius = radiusMeters / 111320.0;
        double lngRadius = radiusMeters / (111320.0 * Math.cos(Math.toRadians(center.getLatitude())));
        for (int i = 0; i <= 360; i++) {
            double angle = Math.toRadians(i);
            double lat = center.getLatitude() + latRadius * Math.cos(angle);
            double lng = center.getLongitude() + lngRadius * Math.sin(angle);
            points.add(new GeoPoint(lat, lng));
        }
        polygon.setPoints(points);
        return polygon;
    }

    /**
     * Refreshes the status text, the icon tint and both buttons from the shared flags. The
     * location path, the server-state loaders and the callbacks call it after they change a flag.
     */
    final void updateAttendanceUI() {
        // A leave day is treated like a holiday for the buttons and the icon tint.
        boolean showHoliday = isHolidayToday || isOnLeave;

        // The override text stays on screen only in the holiday or leave branch, which returns
        // early. In every other case the status lines below overwrite it.
        if (!statusOverrideMessage.isEmpty()) {
            tvAttendanceStatus.setText(statusOverrideMessage);
            tvAttendanceStatus.setTextColor(requireActivity().getColor(
                    showHoliday ? R.color.accent_yellow : R.color.accent_green));
        }

        // On a holiday or leave day both buttons are hidden, whatever the location or session
        // flags say.
        if (showHoliday) {
            btnMarkAttendance.setEnabled(false);
            btnMarkAttendance.setVisibility(View.GONE);
            btnCheckOut.setEnabled(false);
            btnCheckOut.setVisibility(View.GONE);
            ivAttendanceIcon.setImageTintList(ContextCompat.getColorStateList(requireActivity(), R.color.accent_yellow));
            return;
        }

        // Both actions need the user inside a geofence. Visibility follows only the session flags:
        // before check-in only Mark shows, after check-in only Check Out shows, and after both
        // neither shows. The enabled state adds the location test.
        boolean canMark = isNearOffice && !hasMarkedToday && !showHoliday;
        boolean canCheckOut = isNearOffice && hasMarkedToday && !hasCheckedOutToday && !showHoliday;
        btnMarkAttendance.setEnabled(canMark);
        btnMarkAttendance.setVisibility(hasMarkedToday ? View.GONE : View.VISIBLE);
        btnCheckOut.setEnabled(canCheckOut);
        btnCheckOut.setVisibility(hasCheckedOutToday ? View.GONE : (hasMarkedToday ? View.VISIBLE : View.GONE));

        ivAttendanceIcon.setImageTintList(ContextCompat.getColorStateList(requireActivity(),
                hasMarkedToday ? R.color.accent_green : R.color.text_secondary));

        // Status precedence: done for the day, then checked in, then ready when in range, else out
        // of range.
        if (hasMarkedToday && hasCheckedOutToday) {
            tvAttendanceStatus.setText("Done for today");
            tvAttendanceStatus.setTextColor(requireActivity().getColor(R.color.accent_green));
        } else if (hasMarkedToday) {
            tvAttendanceStatus.setText("Checked in");
            tvAttendanceStatus.setTextColor(requireActivity().getColor(R.color.accent_green));
        } else if (isNearOffice) {
            tvAttendanceStatus.setText("Ready");
            tvAttendanceStatus.setTextColor(requireActivity().getColor(R.color.accent_green));
        } else {
            tvAttendanceStatus.setText(R.string.out_of_range);
            tvAttendanceStatus.setTextColor(requireActivity().getColor(R.color.text_secondary));
        }
    }

    /**
     * Runs only on API 29 (Q) and above, when the "always_track" setting is on and background
     * access is not yet granted. It is called from onResume and from markAttendance, so the dialog
     * comes back each time until access is granted.
     */
    private void promptBackgroundLocationIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        SharedPreferences prefs = requireActivity().getSharedPreferences("mw_settings_prefs", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("always_track", false)) return;
        if (ContextCompat.checkSelfPermission(requireActivity(),
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED) return;

        new androidx.appcompat.app.AlertDialog.Builder(requireActivity())
                .setTitle("Background Location")
                .setMessage("To auto-detect your presence at the office, " +
                        "MW Attendance needs background location access. This allows the app " +
                        "to check your location even when the app is closed.")
                .setPositiveButton("Allow", (dialog, which) -> {
                    requestPermissions(new String[]{
                            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    }, 300);
                })
                .setNeutralButton("Open Settings", (dialog, which) -> {
                    android.content.Intent intent = new android.content.Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(android.net.Uri.parse(
                            "package:" + requireActivity().getPackageName()));
                    startActivity(intent);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Shows the GPS dialog at most once per fragment instance and only while GPS is still off. The
     * flag is set before the dialog opens, so a second call while it is showing does nothing.
     */
    private void promptGpsIfNeeded() {
        if (gpsDialogShown || !isAdded()) return;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return;
        gpsDialogShown = true;

        new androidx.appcompat.app.AlertDialog.Builder(requireActivity())
                .setTitle("Location (GPS) is Off")
                .setMessage("MW Attendance needs GPS to detect your proximity to the office. " +
                        "Without it, location-based check-in is unavailable.\n\n" +
                        "Please turn on location services (GPS) for accurate attendance tracking.")
                .setPositiveButton("Open Location Settings", (dialog, which) ->
                        startActivity(new android.content.Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    // ——— Supabase state load ———

    private void fetchServerState() {
        // Needs an attached fragment and a non-empty userId; without them the screen keeps the
        // cached flags.
        if (!isAdded() || userId == null || userId.isEmpty()) return;
        // ServerStateCallback turns the reply into a date and calls loadServerState on the UI
        // thread.
        supabaseService.getServerDate(new ServerStateCallback(this));
    }

    /**
     * Returns the device-clock date as yyyy-MM-dd, the format the check-in preferences store. It
     * is the fallback when the server date is not available.
     */
    final String getDeviceToday() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new java.util.Date());
    }

    /**
     * Starts the day's checks for the given yyyy-MM-dd date. Sunday stops at once; Saturday
     * queries the session and leave; other days query the session, holiday and leave. The requests
     * are independent, so their answers can arrive in any order, and each one refreshes the UI by
     * itself.
     */
    final void loadServerState(String today) {
        // The token is read once and reused for every request below.
        String token = authManager.getAccessToken();

        // Check the weekend from the date first (no network)
        Calendar cal = Calendar.getInstance();
        // If parsing fails, cal keeps the current device time, so the weekday comes from the
        // device clock.
        try {
            java.util.Date d = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(today);
            cal.setTime(d);
        } catch (Exception ignored) {}
        int dow = cal.get(Calendar.DAY_OF_WEEK);

        // On Sunday no requests are sent, so the session flags keep their cached values.
        if (dow == Calendar.SUNDAY) {
            isWeekendOff = true;
            isHolidayToday = true;
            statusOverrideMessage = "Sunday (Off)";
            updateAttendanceUI();
            return; // hard stop — no attendance needed
        }

        boolean isSaturday = (dow == Calendar.SATURDAY);

        // Load today's attendance from server
        supabaseService.checkTodaySession(userId, token, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    updateAttendanceUI();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!isAdded()) { response.close(); return; }
                if (response.isSuccessful()) {
                    try {
                        String body = response.body() != null ? response.body().string() : "[]";
                        com.google.gson.JsonArray arr = new com.google.gson.Gson().fromJson(body, com.google.gson.JsonArray.class);
                        // Any row means checked in. The cache is rewritten to match the server, so
                        // a stale local date is corrected in both directions.
                        if (arr != null && arr.size() > 0) {
                            hasMarkedToday = true;
                            requireActivity().getSharedPreferences("mw_checkin_prefs", Context.MODE_PRIVATE)
                                    .edit().putString("last_attendance_date", today).apply();
                            // Check if already checked out
                            boolean checkedOut = false;
                            // Counts as checked out when any row has a non-null logout_at.
                            for (int i = 0; i < arr.size(); i++) {
                                com.google.gson.JsonObject rec = arr.get(i).getAsJsonObject();
                                if (rec.has("logout_at") && !rec.get("logout_at").isJsonNull()) {
                                    checkedOut = true;
                                    break;
                                }
                            }
                            hasCheckedOutToday = checkedOut;
                            // When the session is still open, any cached checkout date is removed
                            // so the Check Out button comes back.
                            if (checkedOut) {
                                requireActivity().getSharedPreferences("mw_checkin_prefs", Context.MODE_PRIVATE)
                                        .edit().putString("last_checkout_date", today).apply();
                            } else {
                                requireActivity().getSharedPreferences("mw_checkin_prefs", Context.MODE_PRIVATE)
                                        .edit().remove("last_checkout_date").apply();
                            }
                        } else {
                            // With no rows, both flags and both cached dates are cleared.
                            hasMarkedToday = false;
                            hasCheckedOutToday = false;
                            requireActivity().getSharedPreferences("mw_checkin_prefs", Context.MODE_PRIVATE)
                                    .edit().remove("last_attendance_date").remove("last_checkout_date").apply();
                        }
                    } catch (Exception ignored) {}
                }
                // The response is closed on every path. An unsuccessful status skips parsing but
                // still refreshes the UI, and a malformed body leaves the flags as they were when
                // parsing stopped.
                response.close();
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    updateAttendanceUI();
                });
            }
        });

        // Saturday — half-day, no holiday check
        if (isSaturday) {
            // Set at once, so a leave answer that arrives later replaces this text.
            isWeekendOff = true;
            statusOverrideMessage = "Saturday (Half Day)";
            updateAttendanceUI();
        } else {
            // Weekday — check if today is a holiday
            supabaseService.checkHolidayToday(today, token, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {}

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Holiday lookup failures and error statuses leave the day as a working day.
                    if (!isAdded() || !response.isSuccessful()) { response.close(); return; }
                    try {
                        String body = response.body() != null ? response.body().string() : "[]";
                        com.google.gson.JsonArray arr = new com.google.gson.Gson().fromJson(body, com.google.gson.JsonArray.class);
                        if (arr != null && arr.size() > 0) {
                            isHolidayToday = true;
                            // The first row's name becomes the status text, or "Holiday" when that
                            // row has no name.
                            String name = arr.get(0).getAsJsonObject().has("name")
                                    ? arr.get(0).getAsJsonObject().get("name").getAsString() : "Holiday";
                            statusOverrideMessage = name;
                            requireActivity().runOnUiThread(() -> {
                                if (!isAdded()) return;
                                updateAttendanceUI();
                            });
                        }
                    } catch (Exception ignored) {}
                }
            });
        }

        // Check leave
        supabaseService.checkLeaveToday(userId, today, token, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Leave lookup failures and error statuses leave isOnLeave unchanged.
                if (!isAdded() || !response.isSuccessful()) { response.close(); return; }
                try {
                    String body = response.body() != null ? response.body().string() : "[]";
                    com.google.gson.JsonArray arr = new com.google.gson.Gson().fromJson(body, com.google.gson.JsonArray.class);
                    if (arr != null && arr.size() > 0) {
                        isOnLeave = true;
                        String leaveType = arr.get(0).getAsJsonObject().has("leave_type")
                                ? arr.get(0).getAsJsonObject().get("leave_type").getAsString() : "Leave";
                        // Capitalises the first letter, so "sick" becomes "On Sick Leave". An
                        // empty leave_type makes substring throw, and the catch drops this answer.
                        statusOverrideMessage = "On " + leaveType.substring(0, 1).toUpperCase() + leaveType.substring(1) + " Leave";
                        requireActivity().runOnUiThread(() -> {
                            if (!isAdded()) return;
                            updateAttendanceUI();
                        });
                    }
                } catch (Exception ignored) {}
            }
        });
    }

    private void markAttendance() {
        // The server records the session; MarkAttendanceCallback updates the state and the UI.
        promptBackgroundLocationIfNeeded();
        // The background-location prompt above does not wait for an answer; the request is sent at
        // once with currentOfficeName from the latest reading.
        supabaseService.markAttendance(userId, userName, userRole, userBranch, currentOfficeName,
                new MarkAttendanceCallback(this));
    }

    /**
     * Uses the device clock, not the server date.
     */
    private boolean isSaturdayToday() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
    }

    private int getCheckoutThreshold() {
        // Saturday 12:30 PM → 750, weekday 5:30 PM → 1050
        return isSaturdayToday() ? 750 : 1050;
    }

    /**
     * Compares minutes since midnight with the threshold. For example, 16:05 gives 965, which is
     * below 1050 on a weekday, so a confirm dialog appears; 17:45 gives 1065 and checks out
     * directly.
     */
    private void checkOut() {
        Calendar now = Calendar.getInstance();
        int h = now.get(Calendar.HOUR_OF_DAY);
        int m = now.get(Calendar.MINUTE);
        int nowMins = h * 60 + m;
        int threshold = getCheckoutThreshold();

        if (nowMins < threshold) {
            new androidx.appcompat.app.AlertDialog.Builder(requireActivity())
                    .setTitle("Early Checkout")
                    .setMessage("It's only " + h + ":" + (m < 10 ? "0" : "") + m
                            + ", before " + (isSaturdayToday() ? "12:30" : "5:30") + " PM. Are you sure you want to check out early?")
                    .setPositiveButton("Check Out Anyway", (dialog, which) -> doCheckOut())
                    .setNegativeButton("Stay", (dialog, which) -> updateAttendanceUI())
                    .show();
            return;
        }
        doCheckOut();
    }

    private void doCheckOut() {
        // CheckOutCallback records the result and refreshes the buttons.
        supabaseService.checkOut(userId, new CheckOutCallback(this));
    }
}
