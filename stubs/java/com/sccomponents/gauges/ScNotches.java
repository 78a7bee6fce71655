/*
 * Stand-in for the ScNotches feature of the sccomponents gauge library, which no registry serves:
 * a row of notches that ScArcGauge draws with this feature's own painter. Its tag picks whether it
 * is drawn in full ("ScGauge_Base") or up to the gauge's value ("ScGauge_Progress").
 */
package com.sccomponents.gauges;

import android.graphics.Color;
import android.graphics.Paint;

public class ScNotches {

    private final Paint painter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String tag;
    private int count;
    private float length;

    ScNotches() {
        painter.setStrokeWidth(6);
        painter.setColor(Color.LTGRAY);
    }

    public void setTag(String tag) {
        this.tag = tag;
        painter.setColor("ScGauge_Progress".equals(tag) ? Color.rgb(245, 124, 0) : Color.LTGRAY);
    }

    public String getTag() {
        return tag;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setLength(float length) {
        this.length = length;
    }

    public float getLength() {
        return length;
    }

    public Paint getPainter() {
        return painter;
    }
}
