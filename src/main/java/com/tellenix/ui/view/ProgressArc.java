/*
 * Round download button. View draws the foreground icon centered, and onDraw adds a ring around it
 * whose shape depends on style. Size comes from arcDiameter through onMeasure, so a new diameter
 * triggers layout, while progress, style and color changes only redraw.
 */
package com.tellenix.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * 下载按钮：中间为前景图标，外圈按样式画进度（-1只有图标，0为进度，1为等待）
 */
public class ProgressArc extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int style = -1;
    private float progress;
    private int arcDiameter;

    public ProgressArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is three density-independent pixels wide; for example, on a density-2 screen
        // it is 6 px.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        setForegroundGravity(Gravity.CENTER);
    }

    public void setForegroundResource(int resId) {
        setForeground(getResources().getDrawable(resId, null));
    }

    public void setStyle(int style) {
        this.style = style;
        invalidate();
    }

    /** progress为0到1 */
    public void setProgress(float progress, boolean animate) {
        this.progress = progress;
        invalidate();
    }

    public void setArcDiameter(int arcDiameter) {
        this.arcDiameter = arcDiameter;
        requestLayout();
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize respects the parent's limits, so under an exact spec the parent's size wins
        // over arcDiameter.
        setMeasuredDimension(resolveSize(arcDiameter, widthMeasureSpec), resolveSize(arcDiameter, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by the stroke width so the ring stays inside the view bounds.
        float inset = paint.getStrokeWidth();
        if (style == 0) {
            // Starts at -90 degrees, the top, and sweeps clockwise by 360 times progress; for
            // example, 0.25 draws a quarter ring ending at the right.
            canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, -90, 360 * progress, false, paint);
        } else if (style == 1) {
            // Style 1 draws a full circle; any other style except 0 draws no ring.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f - inset, paint);
        }
    }
}
