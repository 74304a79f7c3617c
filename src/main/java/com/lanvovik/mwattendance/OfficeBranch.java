/*
 * Holds a fixed table of branch centers and radii and answers point queries against it. Distances
 * come from Location.distanceBetween in meters. Every lookup is a linear scan of ALL in array
 * order, so when radii overlap, the order decides which branch findContainingOffice returns.
 */
package com.lanvovik.mwattendance;

import android.location.Location;

/** Office branches used for geofencing. */
public class OfficeBranch {

    public final String name;
    public final double lat;
    public final double lng;
    public final double radiusMeters;

    public OfficeBranch(String name, double lat, double lng, double radiusMeters) {
        this.name = name;
        this.lat = lat;
        this.lng = lng;
        this.radiusMeters = radiusMeters;
    }

    public float distanceTo(double latitude, double longitude) {
        float[] results = new float[1];
        // Only results[0], the distance in meters, is requested, so an array of length 1 is
        // enough.
        Location.distanceBetween(lat, lng, latitude, longitude, results);
        return results[0];
    }

    public boolean contains(double latitude, double longitude) {
        // Inclusive: a point exactly radiusMeters away counts as inside.
        return distanceTo(latitude, longitude) <= radiusMeters;
    }

    /**
     * Order matters: with overlapping radii the earlier entry wins in findContainingOffice and in
     * findNearest ties.
     */
    public static final OfficeBranch[] ALL = {
            new OfficeBranch("Nairobi",
                    -1.326845891098498, 36.852701101136084, 150.0),
            new OfficeBranch("Meru",
                    0.046045175956548834, 37.65772329569106, 150.0),
            new OfficeBranch("Nyeri",
                    -0.42266560553275556, 36.95386009325378, 150.0),
            new OfficeBranch("Nakuru",
                    -0.2840014881919271, 36.07245193253786, 150.0),
            new OfficeBranch("Dev",
                    -1.3023933243851076, 36.90696159303699, 500.0),
    };

    /** Returns the nearest branch to the given point, ignoring radius. */
    public static OfficeBranch findNearest(double latitude, double longitude) {
        OfficeBranch nearest = null;
        // Starting at MAX_VALUE lets the first branch always replace it; the strict comparison
        // keeps the earlier branch on a tie.
        float minDistance = Float.MAX_VALUE;
        for (OfficeBranch branch : ALL) {
            float d = branch.distanceTo(latitude, longitude);
            if (d < minDistance) {
                minDistance = d;
                nearest = branch;
            }
        }
        return nearest;
    }

    /** True when the given point falls inside any branch's radius. */
    public static boolean isAtAnyOffice(double latitude, double longitude) {
        for (OfficeBranch branch : ALL) {
            if (branch.contains(latitude, longitude)) return true;
        }
        return false;
    }

    /** Returns the first branch whose radius contains the given point, or null. */
    public static OfficeBranch findContainingOffice(double latitude, double longitude) {
        for (OfficeBranch branch : ALL) {
            if (branch.contains(latitude, longitude)) return branch;
        }
        return null;
    }
}
