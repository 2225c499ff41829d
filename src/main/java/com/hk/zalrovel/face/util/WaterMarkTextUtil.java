/*
 * Sets a view's background to a drawable that tiles the given text across it at an angle, in a
 * text size of 14sp converted with the context's display metrics. The drawable lays out its rows
 * from its current bounds on every draw, so it follows whatever size the view has.
 */
package com.hk.zalrovel.face.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

/**
 * Covers a view with a text watermark: the text repeated in rows, tilted 30 degrees, in a faint
 * grey, drawn as the view's background.
 */
public class WaterMarkTextUtil {

    public void setWaterMarkTextBg(View view, Context context, String text) {
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics());
        view.setBackground(new WaterMarkDrawable(text, textSize));
    }

    private static class WaterMarkDrawable extends Drawable {

        private final String text;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        WaterMarkDrawable(String text, float textSize) {
            this.text = text;
            paint.setColor(Color.parseColor("#33000000"));
            paint.setTextSize(textSize);
        }

        @Override
        public void draw(Canvas canvas) {
            int width = getBounds().width();
            int height = getBounds().height();
            float textWidth = paint.measureText(text);
            // Each copy is followed by a gap of three text sizes, and rows are five text sizes
            // apart; at 42px text and a 200px-wide string, x steps by 326 and y by 210.
            float stepX = textWidth + paint.getTextSize() * 3;
            float stepY = paint.getTextSize() * 5;
            // Rotated about the centre, so the area is covered past its edges by the diagonal.
            int diagonal = (int) Math.sqrt(width * width + height * height);
            canvas.save();
            // A negative angle turns the grid counter-clockwise about the centre, and every draw
            // after this uses the turned canvas.
            canvas.rotate(-30, width / 2f, height / 2f);
            // For a 300x400 area the diagonal is 500, so y runs from -50 to 450 and x from -100 to
            // 400, and the turned tiles still reach the corners.
            for (float y = (height - diagonal) / 2f; y < (height + diagonal) / 2f; y += stepY) {
                for (float x = (width - diagonal) / 2f; x < (width + diagonal) / 2f; x += stepX) {
                    canvas.drawText(text, x, y, paint);
                }
            }
            // Restores the unturned canvas so the rotation does not carry over to other drawing.
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the faint text leaves most of the view visible.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
