package com.airsaid.pickerviewlibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Stand-in for the picker library's shared part (com.airsaid.pickerviewlibrary): a Dialog at the
 * bottom of the screen built in code, a head with 取消 / title / 确定 and a row of NumberPicker
 * wheels below. 确定 calls onSubmit and closes it, 取消 only closes it.
 */
abstract class BasePickerView {

    protected Context context;
    protected Dialog dialog;
    protected LinearLayout wheels;
    private LinearLayout head;
    private TextView cancel;
    private TextView title;
    private TextView submit;
    /** Whether each wheel (by its place in the row) wraps around. */
    boolean[] cyclic = {true, true, true};

    BasePickerView(Context context) {
        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (15 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        head = new LinearLayout(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setBackgroundColor(Color.parseColor("#F5F5F5"));
        cancel = new TextView(context);
        cancel.setText("取消");
        cancel.setPadding(padding, padding, padding, padding);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.parseColor("#202020"));
        submit = new TextView(context);
        submit.setText("确定");
        submit.setPadding(padding, padding, padding, padding);
        head.addView(cancel);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(submit);
        root.addView(head);

        wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        wheels.setPadding(padding, 0, padding, 0);
        root.addView(wheels);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onSubmit();
            }
        });
    }

    /** 确定 was tapped: report the wheels' values. */
    abstract void onSubmit();

    /** A new wheel at the end of the row. */
    NumberPicker addWheel() {
        NumberPicker wheel = new NumberPicker(context);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    /** Puts the texts on the wheel and selects index (0 when out of range). */
    void fill(NumberPicker wheel, String[] values, int index) {
        if (values.length == 0) {
            values = new String[]{""};
        }
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(values.length - 1);
        wheel.setDisplayedValues(values);
        wheel.setValue(index >= 0 && index < values.length ? index : 0);
        wheel.setWrapSelectorWheel(cyclic[wheels.indexOfChild(wheel)]);
    }

    public void setCyclic(boolean cyclic) {
        for (int i = 0; i < this.cyclic.length; i++) {
            this.cyclic[i] = cyclic;
        }
        for (int i = 0; i < wheels.getChildCount(); i++) {
            ((NumberPicker) wheels.getChildAt(i)).setWrapSelectorWheel(cyclic);
        }
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /**
     * Text size of the wheels. The stand-in keeps NumberPicker's own size (setting it needs API
     * 29, the app runs from API 21), so this changes nothing.
     */
    public void setTextSize(float size) {
    }

    public void setSubmitTextColor(int color) {
        submit.setTextColor(color);
    }

    public void setSubmitTextSize(float size) {
        submit.setTextSize(size);
    }

    public void setCancelTextColor(int color) {
        cancel.setTextColor(color);
    }

    public void setCancelTextSize(float size) {
        cancel.setTextSize(size);
    }

    public void setHeadBackgroundColor(int color) {
        head.setBackgroundColor(color);
    }

    public void show() {
        dialog.show();
    }
}
