/*
 * Each client built here keeps its own callback-to-listener map, so removeLocationUpdates only
 * finds callbacks that were passed to requestLocationUpdates on that same client.
 */
package playservices;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services' fused location provider, which does not run under
 * Robolectric. This shadow of LocationServices hands out a client that answers the calls the app
 * makes (getCurrentLocation, getLastLocation, requestLocationUpdates, removeLocationUpdates) from
 * the Android LocationManager's GPS provider, i.e. from Robolectric's ShadowLocationManager.
 * robolectric.properties registers it for every test and the start.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return client(activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client(context);
    }

    private static FusedLocationProviderClient client(Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCurrentLocation":
                        case "getLastLocation":
                            // The device's latest fix stands for a fresh one.
                            return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                        // The LocationRequest in args[0] is ignored, so every GPS fix goes
                        // straight to the callback, whereas the real client paces updates by the
                        // request's interval and priority.
                        case "requestLocationUpdates": {
                            LocationCallback callback = (LocationCallback) args[1];
                            LocationListener listener = location -> callback.onLocationResult(
                                    LocationResult.create(Collections.singletonList(location)));
                            listeners.put(callback, listener);
                            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, (Looper) args[2]);
                            return Tasks.forResult(null);
                        }
                        case "removeLocationUpdates": {
                            LocationListener listener = listeners.remove(args[0]);
                            if (listener != null) manager.removeUpdates(listener);
                            return Tasks.forResult(null);
                        }
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
