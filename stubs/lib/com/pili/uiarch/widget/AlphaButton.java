package com.pili.uiarch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the UI library's AlphaButton (com.pili.uiarch.widget.AlphaButton): a plain Button that is
 * drawn half transparent while pressed.
 */
public class AlphaButton extends Button {

    public AlphaButton(Context context) {
        super(context);
    }

    public AlphaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        setAlpha(pressed ? 0.5f : 1f);
    }
}
