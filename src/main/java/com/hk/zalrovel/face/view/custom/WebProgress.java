package com.hk.zalrovel.face.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin page-load bar above a WebView: fills from the left to the given percentage with a colour
 * gradient. hide() takes it away, a new progress brings it back.
 */
public class WebProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int startColor = Color.parseColor("#409EFF");
    private int endColor = Color.parseColor("#409EFF");
    private int progress;

    public WebProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The gradient's colours, left and right, as "#RRGGBB".
     */
    public void setColor(String startColor, String endColor) {
        this.startColor = Color.parseColor(startColor);
        this.endColor = Color.parseColor(endColor);
        invalidate();
    }

    /**
     * Shows the bar filled to progress percent (0 to 100).
     */
    public void setWebProgress(int progress) {
        this.progress = progress;
        setVisibility(VISIBLE);
        invalidate();
    }

    /**
     * Shows the bar again from empty, for a new load.
     */
    public void show() {
        progress = 0;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        progress = 0;
        setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (3 * getResources().getDisplayMetrics().density + 0.5f);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float right = getWidth() * progress / 100f;
        if (right <= 0) {
            return;
        }
        paint.setShader(new LinearGradient(0, 0, right, 0, startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, right, getHeight(), paint);
    }
}
