package com.lanvovik.mwattendance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Radar of the distance to the nearest office: the office at the centre, three rings (the outer
 * one 2 km away), the user's dot and the status text underneath.
 */
public class DistanceRadarView extends View {

    private static final float OUTER_RING_METERS = 2000f;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float distanceMeters = -1;
    private boolean near;
    private String status = "";

    public DistanceRadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(density);
        ringPaint.setColor(ContextCompat.getColor(context, R.color.dark_card_border));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
        textPaint.setColor(ContextCompat.getColor(context, R.color.text_primary));
    }

    /**
     * A distance of -1 means none is known: only the status is shown. The status is also the
     * view's content description, for screen readers.
     */
    public void update(float distanceMeters, boolean near, String status) {
        this.distanceMeters = distanceMeters;
        this.near = near;
        this.status = status;
        setContentDescription(status);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSpace = textPaint.getTextSize() * 2;
        float cx = getWidth() / 2f;
        float cy = (getHeight() - textSpace) / 2f;
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        if (radius <= 0) return;

        for (int i = 1; i <= 3; i++) canvas.drawCircle(cx, cy, radius * i / 3f, ringPaint);
        dotPaint.setColor(ContextCompat.getColor(getContext(), R.color.accent_blue));
        canvas.drawCircle(cx, cy, radius / 12f, dotPaint);

        if (distanceMeters >= 0) {
            // Distances past the outer ring are drawn on it.
            float r = radius * Math.min(distanceMeters, OUTER_RING_METERS) / OUTER_RING_METERS;
            dotPaint.setColor(ContextCompat.getColor(getContext(),
                    near ? R.color.accent_green : R.color.accent_red));
            canvas.drawCircle(cx + r * 0.7071f, cy - r * 0.7071f, radius / 10f, dotPaint);
        }
        canvas.drawText(status, cx, getHeight() - textPaint.getTextSize() / 2, textPaint);
    }
}
