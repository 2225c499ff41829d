package com.airsaid.pickerviewlibrary;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.ArrayList;

/**
 * Stand-in for the picker library's option picker (com.airsaid.pickerviewlibrary.OptionsPickerView):
 * one, two or three linked wheels (the second lists the entries of the first wheel's choice, the
 * third those of the second's); 确定 reports the three chosen indexes (0 for a wheel not shown).
 */
public class OptionsPickerView<T> extends BasePickerView {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private ArrayList<T> options1;
    private ArrayList<ArrayList<T>> options2;
    private ArrayList<ArrayList<ArrayList<T>>> options3;
    private NumberPicker wheel1;
    private NumberPicker wheel2;
    private NumberPicker wheel3;
    private OnOptionsSelectListener onOptionsSelectListener;

    public OptionsPickerView(Context context) {
        super(context);
    }

    public void setPicker(ArrayList<T> options1) {
        setPicker(options1, null, null, false);
    }

    public void setPicker(ArrayList<T> options1, ArrayList<ArrayList<T>> options2, boolean linkage) {
        setPicker(options1, options2, null, linkage);
    }

    /** The wheels are always linked (the app always passes linkage true). */
    public void setPicker(ArrayList<T> options1, ArrayList<ArrayList<T>> options2,
                          ArrayList<ArrayList<ArrayList<T>>> options3, boolean linkage) {
        this.options1 = options1;
        this.options2 = options2;
        this.options3 = options3;
        wheels.removeAllViews();
        wheel1 = addWheel();
        wheel2 = options2 == null ? null : addWheel();
        wheel3 = options2 == null || options3 == null ? null : addWheel();
        NumberPicker.OnValueChangeListener onChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (picker == wheel1) {
                    setSelectOptions(newVal, 0, 0);
                } else {
                    setSelectOptions(wheel1.getValue(), wheel2.getValue(), 0);
                }
            }
        };
        wheel1.setOnValueChangedListener(onChange);
        if (wheel2 != null) {
            wheel2.setOnValueChangedListener(onChange);
        }
        setSelectOptions(0, 0, 0);
    }

    public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
        cyclic[0] = cyclic1;
        cyclic[1] = cyclic2;
        cyclic[2] = cyclic3;
        for (int i = 0; i < wheels.getChildCount(); i++) {
            ((NumberPicker) wheels.getChildAt(i)).setWrapSelectorWheel(cyclic[i]);
        }
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        fill(wheel1, texts(options1), option1);
        if (wheel2 != null) {
            fill(wheel2, texts(itemAt(options2, wheel1.getValue())), option2);
        }
        if (wheel3 != null) {
            fill(wheel3, texts(itemAt(itemAt(options3, wheel1.getValue()), wheel2.getValue())), option3);
        }
    }

    public void setOnOptionsSelectListener(OnOptionsSelectListener listener) {
        this.onOptionsSelectListener = listener;
    }

    @Override
    void onSubmit() {
        if (onOptionsSelectListener != null) {
            onOptionsSelectListener.onOptionsSelect(wheel1.getValue(),
                    wheel2 == null ? 0 : wheel2.getValue(),
                    wheel3 == null ? 0 : wheel3.getValue());
        }
    }

    private static <E> E itemAt(ArrayList<E> list, int index) {
        return list != null && index < list.size() ? list.get(index) : null;
    }

    private static String[] texts(ArrayList<?> list) {
        if (list == null) {
            return new String[0];
        }
        String[] texts = new String[list.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = String.valueOf(list.get(i));
        }
        return texts;
    }
}
