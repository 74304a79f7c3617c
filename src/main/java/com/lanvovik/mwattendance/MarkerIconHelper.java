/*
 * Draws a round map-marker icon 48 dp square and sets it on the marker: a dark disc, a ring in the
 * given color and a center dot at half the radius. Color.parseColor throws
 * IllegalArgumentException on a string it cannot parse.
 */
package com.lanvovik.mwattendance;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import org.osmdroid.views.overlay.Marker;

public class MarkerIconHelper {

    public static void setMarkerIcon(Marker marker, String colorHex, Context context) {
        int color = Color.parseColor(colorHex);
        // Converts 48 dp to pixels. At density 2.0 this is 96 px.
        int sizePx = Math.round(48 * context.getResources().getDisplayMetrics().density);

        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float cx = sizePx / 2f;
        float cy = sizePx / 2f;
        // The 4 px inset keeps the 3 px stroke, half of which lies outside r, inside the bitmap.
        // At 96 px, cx is 48, r is 44 and the dot radius is 22.
        float r = cx - 4f;

        // Dark fill
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.parseColor("#1C2333"));
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, r, fillPaint);

        // Colored ring stroke
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3f);
        canvas.drawCircle(cx, cy, r, strokePaint);

        // Small filled center dot
        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(color);
        dotPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, r * 0.5f, dotPaint);

        marker.setIcon(new BitmapDrawable(context.getResources(), bitmap));
    }
}
