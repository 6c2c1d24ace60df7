/*
 * Draws the image and then, while progress is below 100, draws a translucent black rectangle over
 * the top (100 − progress) percent of the view's height. setProgress stores the value and
 * invalidates, so each change redraws the cover.
 */
package com.seltatra.hide.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An icon that, while its progress is below 100, covers the part not yet loaded (from the top).
 */
public class CoverLoadingIconView extends ImageView {
    private final Paint coverPaint = new Paint();
    private volatile int progress = 100;

    public CoverLoadingIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        coverPaint.setColor(Color.argb(160, 0, 0, 0));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress < 100) {
            // Example: progress 30 on a view 200 pixels high covers rows 0 to 140, since 200 × 70
            // / 100 = 140.
            canvas.drawRect(0, 0, getWidth(), getHeight() * (100 - progress) / 100f, coverPaint);
        }
    }
}
