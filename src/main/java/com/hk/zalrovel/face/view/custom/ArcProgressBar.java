/*
 * Each setter stores its value and calls invalidate, and onDraw derives everything from the
 * current view size. The arc is drawn inside a centred square inset by the stroke width. The grey
 * track is drawn first and the blue progress over it. Both texts are sized as fractions of that
 * square.
 */
package com.hk.zalrovel.face.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Arc gauge open at the bottom (270 degrees): a grey track, the part progress / maxProgress in
 * blue over it, the percentage in the middle and the second text (e.g. "12/20") under it.
 */
public class ArcProgressBar extends View {

    /**
     * Angles follow Canvas: 135 degrees is lower left. Sweeping 270 clockwise ends at 45 degrees,
     * lower right, which leaves the gap at the bottom.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Screen density turns the 4 dp stroke width into pixels.
     */
    private final float density;
    private int maxProgress = 100;
    private int progress;
    private String secondText = "";

    public ArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(4 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setSecondText(String secondText) {
        this.secondText = secondText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = arcPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // The square is centred and inset by a whole stroke width. For a 200x100 view at density 2
        // the stroke is 8, size 100, and the oval runs from 58,8 to 142,92.
        float left = (getWidth() - size) / 2 + stroke;
        float top = (getHeight() - size) / 2 + stroke;
        oval.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);

        // No students (maxProgress 0) draws an empty gauge.
        float ratio = maxProgress > 0 ? Math.min(1f, (float) progress / maxProgress) : 0f;
        arcPaint.setColor(Color.parseColor("#E4E7ED"));
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        if (ratio > 0) {
            arcPaint.setColor(Color.parseColor("#409EFF"));
            canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * ratio, false, arcPaint);
        }

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        textPaint.setColor(Color.parseColor("#202020"));
        // Text size scales with the square, so the gauge text grows and shrinks with the view.
        textPaint.setTextSize(size / 5);
        // Centre alignment and the centre baseline put the percentage just above the middle. The
        // second text sits size/5 lower.
        canvas.drawText(Math.round(ratio * 100) + "%", centerX, centerY, textPaint);
        textPaint.setColor(Color.parseColor("#888888"));
        textPaint.setTextSize(size / 8);
        canvas.drawText(secondText, centerX, centerY + size / 5, textPaint);
    }
}
