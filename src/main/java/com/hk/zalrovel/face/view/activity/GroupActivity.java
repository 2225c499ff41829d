/*
 * Shows a day's class schedule with a calendar on top. On start it fetches the current month's
 * class days through HttpUtil.getCourseDate and marks them on the calendar, then loads today's
 * unfinished and finished class lists through HttpUtil.getScheduleList into two RecyclerViews.
 * Picking a date reloads both lists and that month's marks, and initChange swaps the item click
 * listeners: for today a tap opens GroupFaceActivity with the class fields, or shows a short
 * dialog when noCheckinNum is 0; for any other day every tap only shows a refusal dialog. State
 * shared across these steps is nowDate (the last date requested, reused by onRestart), the two
 * JSON lists the adapters display, and the dialog field that the delayed runnable closes.
 */
package com.hk.zalrovel.face.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.util.TimeUtils;
import com.hk.zalrovel.face.view.adapter.GroupAdapter;
import com.hk.zalrovel.face.view.dialog.ToastDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.pili.uiarch.widget.AlphaButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupActivity extends BaseActivity
        implements CalendarView.OnCalendarSelectListener {

    //标题
    private TextView titleView;

    //返回键
    private ImageView btn_back;

    //未完成的课程无数据展示
    private LinearLayout unfinished_no_data;

    //已完成的课程无数据展示
    private LinearLayout finished_no_data;

    //已完成的课程列表
    private RecyclerView finished_recycler;

    //未完成的课程列表
    private RecyclerView unfinished_recycler;

    //日历控件
    private CalendarView calendarView;

    //控件日历控件的左上角的日期
    private TextView time;

    //今日共多少个课程
    private TextView count;

    //回到今日
    private AlphaButton back_today;

    //自定义的加载框
    private KProgressHUD hud;

    //当前查询的日期
    private String nowDate = TimeUtils.getCurrentTime();

    //适配器
    private GroupAdapter unfinished_adapter;

    /**
     * Each adapter is built over one of the two lists below, and initData clears and refills those
     * same list objects, so the lists are never reassigned.
     */
    private GroupAdapter finished_adapter;

    //已完成的课程数据集合
    private List<JSONObject> finished_datas = new ArrayList<>();

    //未完成的课程数据集合
    private List<JSONObject> unfinished_datas = new ArrayList<>();

    //提示对话框
    private Dialog dialog;

    /**
     * Runs the setup in a fixed order: the views come first, then the month's calendar marks, then
     * today's lists; initChange is not called here, so the initView listeners apply until a date
     * is selected or the activity restarts.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every findViewById there looks in this
        // layout.
        setContentView(R.layout.activity_group);
        // initCalendarData and initData both write into views (time, count, the recyclers) that
        // only exist once initView has assigned them.
        initView();
        //初始化日历数据
        initCalendarData(calendarView.getCurYear(), calendarView.getCurMonth());
        //首次进入进行数据初始化
        initData(TimeUtils.getCurrentTime());
    }

    //初始化控件
    private void initView() {
        // Binds the views, attaches each adapter to its list, prepares the loading indicator and
        // registers every click and select listener.
        titleView = findViewById(R.id.titleView);
        btn_back = findViewById(R.id.btn_back);
        unfinished_no_data = findViewById(R.id.unfinished_no_data);
        finished_no_data = findViewById(R.id.finished_no_data);
        finished_recycler = findViewById(R.id.finished_recycler);
        unfinished_recycler = findViewById(R.id.unfinished_recycler);
        calendarView = findViewById(R.id.calendarView);
        time = findViewById(R.id.time);
        count = findViewById(R.id.count);
        back_today = findViewById(R.id.back_today);
        titleView.setText("课程表");
        // Each RecyclerView needs a layout manager to lay out its items; both use a vertical
        // LinearLayoutManager.
        finished_recycler.setLayoutManager(new LinearLayoutManager(this));
        unfinished_recycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapters receive the field lists themselves, which initData later fills in place.
        finished_adapter = new GroupAdapter(this, finished_datas);
        unfinished_adapter = new GroupAdapter(this, unfinished_datas);
        finished_recycler.setAdapter(finished_adapter);
        unfinished_recycler.setAdapter(unfinished_adapter);
        //初始化自定义加载框
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        // The indicator is configured once here; initData shows it before each schedule request
        // and hides it afterwards.
        hud.setDimAmount(0.5f);
        hud.setLabel("正在查询");
        //日历选择监听的注册
        calendarView.setOnCalendarSelectListener(this);
        //返回监听
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow behaves like the system back key.
                onBackPressed();
            }
        });
        //回到今日的按钮监听
        back_today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the calendar back to the current date.
                calendarView.scrollToCurrent();
            }
        });
        //未完成的选项点击监听事件
        unfinished_adapter.setOnItemClickListener(new GroupAdapter.OnItemClickListener() {
            @Override
            public void onItem(List<JSONObject> datas, int position) {
                // If the item has no checkinStatisticsVO object, getJSONObject throws, the catch
                // below only prints the stack trace, and the tap does nothing.
                try {
                    // optInt returns 0 when noCheckinNum is absent, so a missing count is treated
                    // the same as every student already checked in.
                    if (datas.get(position).getJSONObject("checkinStatisticsVO").optInt("noCheckinNum") == 0) {
                        ToastDialog toastDialog = new ToastDialog(GroupActivity.this);
                        toastDialog.setContent("该课次所有学员均已完成签到，无需重复签到");
                        dialog = toastDialog.getDialog();
                        dialog.show();
                        // After 2000 ms the runnable dismisses whatever dialog the field holds at
                        // that moment, which is the most recent one if several taps happened in
                        // between.
                        new Handler().postDelayed(runnable, 2000);
                    } else {
                        // The activity is started only when DensityUtils.isFastClick() returns
                        // true for this tap.
                        if (DensityUtils.isFastClick()) {
                            Intent intent = new Intent(GroupActivity.this, GroupFaceActivity.class);
                            // These extras are the inputs for GroupFaceActivity; the JSON key
                            // "weekday" is sent under the extra name "weekDay", and optString puts
                            // an empty string for any missing key.
                            intent.putExtra("classScheduleId", datas.get(position).optInt("classScheduleId"));
                            intent.putExtra("className", datas.get(position).optString("className"));
                            intent.putExtra("startTime", datas.get(position).optString("startTime"));
                            intent.putExtra("endTime", datas.get(position).optString("endTime"));
                            intent.putExtra("weekDay", datas.get(position).optString("weekday"));
                            intent.putExtra("localDate", datas.get(position).optString("localDate"));
                            intent.putExtra("teacherName", datas.get(position).optString("teacherName"));
                            intent.putExtra("teacherPhotoUrl", datas.get(position).optString("teacherPhotoUrl"));
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        //已完成的课程点击事件的监听
        finished_adapter.setOnItemClickListener(new GroupAdapter.OnItemClickListener() {
            @Override
            public void onItem(List<JSONObject> datas, int position) {
                // Same flow as the unfinished listener: a refusal dialog when noCheckinNum is 0,
                // otherwise GroupFaceActivity opens with the same extras.
                try {
                    if (datas.get(position).getJSONObject("checkinStatisticsVO").optInt("noCheckinNum") == 0) {
                        ToastDialog toastDialog = new ToastDialog(GroupActivity.this);
                        toastDialog.setContent("该课次所有学员均已完成签到，无需重复签到");
                        dialog = toastDialog.getDialog();
                        dialog.show();
                        new Handler().postDelayed(runnable, 2000);
                    } else {
                        if (DensityUtils.isFastClick()) {
                            Intent intent = new Intent(GroupActivity.this, GroupFaceActivity.class);
                            intent.putExtra("classScheduleId", datas.get(position).optInt("classScheduleId"));
                            intent.putExtra("className", datas.get(position).optString("className"));
                            intent.putExtra("startTime", datas.get(position).optString("startTime"));
                            intent.putExtra("endTime", datas.get(position).optString("endTime"));
                            intent.putExtra("weekDay", datas.get(position).optString("weekday"));
                            intent.putExtra("localDate", datas.get(position).optString("localDate"));
                            intent.putExtra("teacherName", datas.get(position).optString("teacherName"));
                            intent.putExtra("teacherPhotoUrl", datas.get(position).optString("teacherPhotoUrl"));
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //初始化日历数据
    private void initCalendarData(final int year,final int month) {
        // This label always shows the calendar's current day, not the year and month passed in;
        // onCalendarSelect sets the selected date after this call.
        time.setText(calendarView.getCurYear() + "." + calendarView.getCurMonth() + "." + calendarView.getCurDay());
        // Requests the class days of the given month; only onSuccess is overridden, so a failed
        // request leaves the existing marks and shows no message.
        HttpUtil.getCourseDate(DensityUtils.getCropId(GroupActivity.this), year, month, new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int code = jsonObject.optInt("code");
                    // Any code other than 200 shows the server's msg text and leaves the calendar
                    // marks unchanged.
                    if (code == 200) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        Map<String, Calendar> map = new HashMap<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each entry must be a yyyy-MM-dd string; a cast or parse failure
                            // jumps to the catch, so setSchemeDate is skipped and none of that
                            // response's days get marked.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            // The same string is parsed three times to extract year, month and day
                            // through TimeUtils.
                            int y = Integer.parseInt(TimeUtils.getYear(sdf.parse((String) jsonArray.get(i))));
                            int m = Integer.parseInt(TimeUtils.getMonth(sdf.parse((String) jsonArray.get(i))));
                            int d = Integer.parseInt(TimeUtils.getDay(sdf.parse((String) jsonArray.get(i))));
                            // The key is the toString of a Calendar for the same year, month and
                            // day, and the value is that day carrying the scheme text "今" in
                            // white, which the calendar uses to mark the day.
                            map.put(getSchemeCalendar(y, m, d, Color.WHITE, "").toString(),
                                    getSchemeCalendar(y, m, d, Color.WHITE, "今"));
                        }
                        // Hands the calendar the scheme map built from this response.
                        calendarView.setSchemeDate(map);
                    } else {
                        Toast.makeText(GroupActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //初始化数据
    private void initData(final String date) {
        // nowDate is stored before the request, so onRestart reloads the last selected date even
        // if this request fails.
        nowDate = date;
        //查询课程列表
        HttpUtil.getScheduleList(date, DensityUtils.getCropId(GroupActivity.this), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                // Runs before the request is sent; the matching hud.dismiss is in onAfter.
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int code = jsonObject.optInt("code");
                    if (code == 200) {
                        // The count label is written before the lists are parsed, so it can update
                        // even when parsing the lists fails below.
                        count.setText("今日共" + jsonObject.getJSONObject("data").optInt("count") + "个课次");
                        // If data or unfinishedList is missing, getJSONArray throws before either
                        // list is cleared, so the previous day's items stay on screen.
                        JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("unfinishedList");
                        // Cleared first so the list holds only this response's items.
                        unfinished_datas.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            unfinished_datas.add(jsonArray.getJSONObject(i));
                        }
                        // With items, the placeholder is hidden and the adapter is given the
                        // refilled list; with none, only the visibility changes and the recycler
                        // is hidden, so its stale rows are not visible.
                        if (unfinished_datas.size() > 0) {
                            unfinished_no_data.setVisibility(View.GONE);
                            unfinished_recycler.setVisibility(View.VISIBLE);
                            unfinished_adapter.setGroupAdapter(unfinished_datas);
                        } else {
                            unfinished_no_data.setVisibility(View.VISIBLE);
                            unfinished_recycler.setVisibility(View.GONE);
                        }
                        // A missing finishedList throws here after the unfinished list has already
                        // been replaced, which leaves the finished list showing the previous date.
                        JSONArray jsonArray_finished = jsonObject.getJSONObject("data").getJSONArray("finishedList");
                        finished_datas.clear();
                        for (int i = 0; i < jsonArray_finished.length(); i++) {
                            finished_datas.add(jsonArray_finished.getJSONObject(i));
                        }
                        if (finished_datas.size() > 0) {
                            finished_no_data.setVisibility(View.GONE);
                            finished_recycler.setVisibility(View.VISIBLE);
                            finished_adapter.setGroupAdapter(finished_datas);
                        } else {
                            finished_no_data.setVisibility(View.VISIBLE);
                            finished_recycler.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(GroupActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                // Network or server failure shows a fixed message and leaves both lists as they
                // were.
                Toast.makeText(GroupActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(@Nullable String s, @Nullable Exception e) {
                // Runs after success and after error, so the indicator shown in onBefore is always
                // closed.
                hud.dismiss();
            }
        });

    }

    /**
     * Builds a calendar day with a scheme colour and text; it is used for the map keys (empty
     * text) and the marked values ("今").
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int color,
                                       String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
        calendar.setScheme(text);
        return calendar;
    }

    /**
     * Permission results are ignored in this screen.
     */
    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {

    }

    /**
     * 用作提示信息框消失的倒计时延时
     */
    private Runnable runnable = new Runnable() {
        // The null check is needed because dialog is only assigned when a dialog is first shown.
        @Override
        public void run() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    /**
     * Dates outside the calendar's range are ignored.
     */
    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }


    @Override
    protected void onRestart() {
        // Coming back from another activity, such as GroupFaceActivity, reloads the lists for the
        // last requested date and recomputes the listeners against the current time, so check-in
        // is refused if the date is no longer today.
        super.onRestart();
        initData(nowDate);
        initChange(nowDate, TimeUtils.getCurrentTime());
    }

    /**
     * 用于监听日期的改变,改变按钮监听事件
     */
    private void initChange(String oldTime, String nowTime) {
        // Both strings are normalised by TimeUtils.getChangeTimeForm before equals, so only the
        // forms it returns are compared; an equal result means the selected date is treated as
        // today.
        if (TimeUtils.getChangeTimeForm(oldTime).equals(TimeUtils.getChangeTimeForm(nowTime))) {
            // Today branch: it installs the same check-in listeners as initView.
            unfinished_adapter.setOnItemClickListener(new GroupAdapter.OnItemClickListener() {
                @Override
                public void onItem(List<JSONObject> datas, int position) {
                    try {
                        if (datas.get(position).getJSONObject("checkinStatisticsVO").optInt("noCheckinNum") == 0) {
                            ToastDialog toastDialog = new ToastDialog(GroupActivity.this);
                            toastDialog.setContent("该课次所有学员均已完成签到，无需重复签到");
                            dialog = toastDialog.getDialog();
                            dialog.show();
                            new Handler().postDelayed(runnable, 2000);
                        } else {
                            if (DensityUtils.isFastClick()) {
                                Intent intent = new Intent(GroupActivity.this, GroupFaceActivity.class);
                                intent.putExtra("classScheduleId", datas.get(position).optInt("classScheduleId"));
                                intent.putExtra("className", datas.get(position).optString("className"));
                                intent.putExtra("startTime", datas.get(position).optString("startTime"));
                                intent.putExtra("endTime", datas.get(position).optString("endTime"));
                                intent.putExtra("localDate", datas.get(position).optString("localDate"));
                                intent.putExtra("weekDay", datas.get(position).optString("weekday"));
                                intent.putExtra("teacherName", datas.get(position).optString("teacherName"));
                                intent.putExtra("teacherPhotoUrl", datas.get(position).optString("teacherPhotoUrl"));
                                startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            finished_adapter.setOnItemClickListener(new GroupAdapter.OnItemClickListener() {
                @Override
                public void onItem(List<JSONObject> datas, int position) {
                    try {
                        if (datas.get(position).getJSONObject("checkinStatisticsVO").optInt("noCheckinNum") == 0) {
                            ToastDialog toastDialog = new ToastDialog(GroupActivity.this);
                            toastDialog.setContent("该课次所有学员均已完成签到，无需重复签到");
                            dialog = toastDialog.getDialog();
                            dialog.show();
                            new Handler().postDelayed(runnable, 2000);
                        } else {
                            if (DensityUtils.isFastClick()) {
                                Intent intent = new Intent(GroupActivity.this, GroupFaceActivity.class);
                                intent.putExtra("classScheduleId", datas.get(position).optInt("classScheduleId"));
                                intent.putExtra("className", datas.get(position).optString("className"));
                                intent.putExtra("startTime", datas.get(position).optString("startTime"));
                                intent.putExtra("endTime", datas.get(position).optString("endTime"));
                                intent.putExtra("localDate", datas.get(position).optString("localDate"));
                                intent.putExtra("weekDay", datas.get(position).optString("weekday"));
                                intent.putExtra("teacherName", datas.get(position).optString("teacherName"));
                                intent.putExtra("teacherPhotoUrl", datas.get(position).optString("teacherPhotoUrl"));
                                startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Other-day branch: every tap shows "非今日课次无法签到" without reading the item, so no JSON
            // lookup and no exception can happen.
            unfinished_adapter.setOnItemClickListener(new GroupAdapter.OnItemClickListener() {
                @Override
                public void onItem(List<JSONObject> datas, int position) {
                    ToastDialog toastDialog = new ToastDialog(GroupActivity.this);
                    toastDialog.setContent("非今日课次无法签到");
                    dialog = toastDialog.getDialog();
                    dialog.show();
                    new Handler().postDelayed(runnable, 2000);
                }
            });
            finished_adapter.setOnItemClickListener(new GroupAdapter.OnItemClickListener() {
                @Override
                public void onItem(List<JSONObject> datas, int position) {
                    ToastDialog toastDialog = new ToastDialog(GroupActivity.this);
                    toastDialog.setContent("非今日课次无法签到");
                    dialog = toastDialog.getDialog();
                    dialog.show();
                    new Handler().postDelayed(runnable, 2000);
                }
            });
        }
    }

    /**
     * 日历选择事件监听
     */
    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        // Loads the selected date's lists, which also stores that date in nowDate for onRestart.
        initData(TimeUtils.getDateTime(calendar.getTimeInMillis()));
        // The listeners are replaced on every selection, based on whether the selected date
        // matches the current time.
        initChange(TimeUtils.getDateTime(calendar.getTimeInMillis()), TimeUtils.getCurrentTime());
        // The class-day marks are fetched again for the selected date's month on every selection,
        // including within the same month.
        initCalendarData(calendar.getYear(),calendar.getMonth());
        // Labels the header with the selected date, after initCalendarData has set it to today.
        time.setText(calendar.getYear() + "." + calendar.getMonth() + "." + calendar.getDay());
    }
}
