package com.pili.uiarch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the UI library's UIRadiusImageView (com.pili.uiarch.widget.UIRadiusImageView): the
 * app only finds it, shows or hides it and gives it pictures, so a plain ImageView.
 */
public class UIRadiusImageView extends ImageView {

    public UIRadiusImageView(Context context) {
        super(context);
    }

    public UIRadiusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
