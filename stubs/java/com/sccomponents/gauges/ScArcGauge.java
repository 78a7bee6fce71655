/*
 * Stand-in for ScArcGauge of the sccomponents gauge library, which no registry serves.
 * Only the members MainActivity calls: a view that keeps a high value from 0 to 100, tells its
 * listener of each change, and draws its ScNotches features along an arc, those tagged
 * "ScGauge_Base" in full and those tagged "ScGauge_Progress" up to the value.
 */
package com.sccomponents.gauges;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ScArcGauge extends View {

    public interface OnEventListener {
        void onValueChange(float lowValue, float highValue);
    }

    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;

    private final List<ScNotches> features = new ArrayList<>();
    private float highValue;
    private OnEventListener listener;

    public ScArcGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void removeAllFeatures() {
        features.clear();
        invalidate();
    }

    public ScNotches addFeature(Class<ScNotches> type) {
        ScNotches feature = new ScNotches();
        features.add(feature);
        return feature;
    }

    public float dipToPixel(float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    public void setHighValue(float value) {
        highValue = Math.max(0, Math.min(100, value));
        if (listener != null) listener.onValueChange(0, highValue);
        invalidate();
    }

    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        for (ScNotches feature : features) {
            int shown = "ScGauge_Progress".equals(feature.getTag())
                    ? Math.round(feature.getCount() * highValue / 100) : feature.getCount();
            for (int i = 0; i < shown; i++) {
                double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * (i + 0.5) / feature.getCount());
                float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
                float inner = radius - feature.getLength();
                canvas.drawLine(getWidth() / 2f + cos * inner, getHeight() / 2f + sin * inner,
                        getWidth() / 2f + cos * radius, getHeight() / 2f + sin * radius, feature.getPainter());
            }
        }
    }
}
