/*
 * Builds and shows bottom picker dialogs from the picker library: a single list, a two-level
 * linked list, a year-month-day date picker and a city picker, all styled with the same blue
 * submit and cancel text and a white header. Each public Show method first rebuilds its picker and
 * stores it in a field, then shows it, so every call creates a new view. Every selection is
 * forwarded to the one shared OnPickerClickListener, which is read only when a selection happens;
 * when it is null the selection is dropped.
 */
package com.hk.zalrovel.face.util;

import android.content.Context;
import android.graphics.Color;

import com.airsaid.pickerviewlibrary.OptionsPickerView;
import com.airsaid.pickerviewlibrary.TimePickerView;
import com.hk.zalrovel.face.view.custom.MyCityPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PickerViewUtil {
    private Context context;
    private OnPickerClickListener onPickerClickListener;//点击回调
    /**
     * Replaced on every ShowSingPickView call; null until the first call, so it is only used right
     * after being built.
     */
    private OptionsPickerView<String> optionsPickerView;
    private OptionsPickerView<String> optionsTwoPickerView;
    private TimePickerView timePickerView;//时间选择器
    private MyCityPickerView cityPickerView;//城市选择

    public PickerViewUtil(Context context) {
        this.context = context;
    }

    //单项选择
    public void ShowSingPickView(ArrayList<String> datas) {
        // Building must come first, because the field is still null before the first build and
        // show would fail.
        SingPickView(datas);
        optionsPickerView.show();
    }

    //二级联动
    public void ShowTowPickView(ArrayList<String> datas, ArrayList<ArrayList<String>> datas2) {
        TowPickView(datas, datas2);
        optionsTwoPickerView.show();
    }

    //时间选择
    public void ShowTimePickView() {
        TimePickView();
        timePickerView.show();
    }

    //地址选择
    public void ShowCityPickView() {
        CityPickView();
        cityPickerView.show();
    }

    //单项选择
    private void SingPickView(final ArrayList<String> datas) {
        // A new picker per call makes the listener below capture this call's datas, so the
        // selected index always refers to the list just passed in.
        optionsPickerView = new OptionsPickerView<String>(context);
        optionsPickerView.setPicker(datas);
        optionsPickerView.setTextSize(18);

        //确定
        optionsPickerView.setSubmitTextColor(Color.parseColor("#409EFF"));//设置确定按钮文字颜色
        optionsPickerView.setSubmitTextSize(16);//设置确定按钮字体大小


        //取消
        optionsPickerView.setCancelTextColor(Color.parseColor("#409EFF"));//设置取消按钮文字颜色
        optionsPickerView.setCancelTextSize(16);//设置取消按钮字体大小

        optionsPickerView.setHeadBackgroundColor(Color.parseColor("#ffffff"));//头部背景

        optionsPickerView.setOnOptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                if (onPickerClickListener != null) {
                    // Only the first index is used, for example datas [A, B, C] with the second
                    // row picked reports "B".
                    onPickerClickListener.onOptionsSelect(datas.get(options1));
                }
            }
        });
    }

    //2级联动
    private void TowPickView(final ArrayList<String> datas, final ArrayList<ArrayList<String>> datas2) {
        optionsTwoPickerView = new OptionsPickerView<String>(context);
        // datas2 must hold one inner list per entry of datas, in the same order, because the
        // listener below indexes it with the first column's position.
        optionsTwoPickerView.setPicker(datas, datas2, true);
        optionsTwoPickerView.setTextSize(18);

        //确定
        optionsTwoPickerView.setSubmitTextColor(Color.parseColor("#409EFF"));//设置确定按钮文字颜色
        optionsTwoPickerView.setSubmitTextSize(16);//设置确定按钮字体大小


        //取消
        optionsTwoPickerView.setCancelTextColor(Color.parseColor("#409EFF"));//设置取消按钮文字颜色
        optionsTwoPickerView.setCancelTextSize(16);//设置取消按钮字体大小

        optionsTwoPickerView.setHeadBackgroundColor(Color.parseColor("#ffffff"));//头部背景

        optionsTwoPickerView.setOnOptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                if (onPickerClickListener != null) {
                    // The two chosen texts are joined with a hyphen, for example datas ["Fruit"],
                    // datas2 [["Apple", "Pear"]] and rows 0, 1 give "Fruit-Pear".
                    onPickerClickListener.onTwoOptionsSelect(datas.get(options1) + "-" + datas2.get(options1).get(option2));

                }
            }
        });
    }

    //时间选择器
    private void TimePickView() {
        Calendar selectedDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        // Only the year of startDate is read by setRange, so the selectable years run from 1970 to
        // the current year taken from endDate.
        startDate.set(1970, 1, 1);
        // Calendar months count from 0, so this preselects 1 January 2000.
        selectedDate.set(2000, 0, 1);

        timePickerView = new TimePickerView(context, TimePickerView.Type.YEAR_MONTH_DAY);
        timePickerView.setCyclic(false);
        timePickerView.setTextSize(4);


        //确定
        timePickerView.setSubmitTextColor(Color.parseColor("#409EFF"));//设置确定按钮文字颜色
        timePickerView.setSubmitTextSize(16);//设置确定按钮字体大小

        timePickerView.setHeadBackgroundColor(Color.parseColor("#ffffff"));//头部背景

        //取消
        timePickerView.setCancelTextColor(Color.parseColor("#409EFF"));//设置取消按钮文字颜色
        timePickerView.setCancelTextSize(16);//设置取消按钮字体大小

        //控制时间范围
        timePickerView.setRange(startDate.get(Calendar.YEAR), endDate.get(Calendar.YEAR));
        //因为系统Calendar的月份是从0-11的,所以如果是调用Calendar的set方法来设置时间,月份的范围也要是从0-11
        timePickerView.setTime(selectedDate.getTime());
        timePickerView.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                //点击确定时触发
                if (onPickerClickListener != null) {
                    onPickerClickListener.onTimeSelect(date);
                }
            }
        });
    }

    //年月选择器
    private void TimePickView2() {
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        // Only the year is read below, so this year-month picker covers 2019 through the current
        // year and opens on today's date.
        startDate.set(2019, 1, 1);

        timePickerView = new TimePickerView(context, TimePickerView.Type.YEAR_MONTH);
        timePickerView.setCyclic(false);
        timePickerView.setTextSize(4);


        //确定
        timePickerView.setSubmitTextColor(Color.parseColor("#409EFF"));//设置确定按钮文字颜色
        timePickerView.setSubmitTextSize(16);//设置确定按钮字体大小

        timePickerView.setHeadBackgroundColor(Color.parseColor("#ffffff"));//头部背景

        //取消
        timePickerView.setCancelTextColor(Color.parseColor("#409EFF"));//设置取消按钮文字颜色
        timePickerView.setCancelTextSize(16);//设置取消按钮字体大小

        //控制时间范围
        timePickerView.setRange(startDate.get(Calendar.YEAR), endDate.get(Calendar.YEAR));
        timePickerView.setTime(new Date());
        timePickerView.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                //点击确定时触发
                if (onPickerClickListener != null) {
                    onPickerClickListener.onTimeSelect(date);
                }
            }
        });
    }

    //三级联动
    private void CityPickView() {
        cityPickerView = new MyCityPickerView(context);
        cityPickerView.setCyclic(false);
        cityPickerView.setTextSize(16);

        //确定
        cityPickerView.setSubmitTextColor(Color.parseColor("#409EFF"));//设置确定按钮文字颜色
        cityPickerView.setSubmitTextSize(16);//设置确定按钮字体大小

        //取消
        cityPickerView.setCancelTextColor(Color.parseColor("#409EFF"));//设置取消按钮文字颜色
        cityPickerView.setCancelTextSize(16);//设置取消按钮字体大小

        cityPickerView.setHeadBackgroundColor(Color.parseColor("#ffffff"));//头部背景

        // The custom listener has two callbacks; only the four-argument one is passed on, and the
        // single-string callback does nothing.
        cityPickerView.setOnCitySelectListener(new MyCityPickerView.OnMyCitySelectListener() {
            @Override
            public void onCitySelect(String province, String city, String county, String areaCode) {
                if (onPickerClickListener != null) {
                    onPickerClickListener.onCitySelect(province, city, county, areaCode);
                }
            }

            @Override
            public void onCitySelect(String string) {
            }
        });
    }

    /**
     * The stored listener is read at selection time, so setting or replacing it also affects
     * pickers that are already showing.
     */
    public void setOnPickClickListener(OnPickerClickListener onPickerClickListener) {
        this.onPickerClickListener = onPickerClickListener;
    }

    /**
     * Both date pickers report through onTimeSelect, so the receiver cannot tell them apart from
     * the callback alone.
     */
    public interface OnPickerClickListener {
        void onOptionsSelect(String string);

        void onTwoOptionsSelect(String string);

        void onTimeSelect(Date date);

        void onCitySelect(String province, String city, String county, String areaCode);
    }
}
