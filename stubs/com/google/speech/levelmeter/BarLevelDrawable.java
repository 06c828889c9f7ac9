// Small working replacement (stubs/) for the level meter view: a bar filled to the level, 0 to 1.
package com.google.speech.levelmeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BarLevelDrawable extends View {
    private final Paint paint = new Paint();
    private double level;

    public BarLevelDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x2e, 0x7d, 0x32));
    }

    /** Sets the filled part, clamped to 0..1; NaN reads as 0. */
    public void setLevel(double level) {
        this.level = Double.isNaN(level) ? 0 : Math.max(0, Math.min(1, level));
        invalidate();
    }

    public double getLevel() {
        return level;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, (float) (getWidth() * level), getHeight(), paint);
    }
}
