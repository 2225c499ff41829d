/*
 * Shows face entries in two five-column grids, one for students and one for staff, and lets the
 * user search them, collapse each section, add a new face and pay for VIP. Where the lists come
 * from depends on the stored "re" preference string: when it is empty, iniLocalData reads at most
 * one row from the local "user" table; otherwise initData, or SearchData for a search, fills the
 * lists from two server requests. stu_datas and sta_datas are the shared lists that the adapters
 * display, and the loaders clear and refill them in place. wxPay records orderId before launching
 * a WeChat pay request, and onGetPayCode later reads it from a PayEvent delivered through
 * EventBus. initView has to run before any loader because it creates the adapters, the progress
 * spinner and the handler that the loaders use.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.common.PayEvent;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.view.adapter.FaceInfoAdapter;
import com.hk.zalrovel.face.view.custom.RefreshLayout;
import com.hk.zalrovel.face.view.custom.ScrollTextView;
import com.hk.zalrovel.face.view.custom.SohanScrollView;
import com.hk.zalrovel.face.view.dialog.DuadDialog;
import com.hk.zalrovel.face.view.dialog.PayDialog;
import com.hk.zalrovel.face.view.dialog.SingleDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.pili.uiarch.decorator.GridSpacingItemDecoration;
import com.pili.uiarch.utils.SharedPrefrenceUtil;
import com.pili.uiarch.widget.AlphaImageButton;
import com.pili.uiarch.widget.AlphaTextView;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 人脸信息界面
 */

public class FaceInfoActivity extends BaseActivity {

    private TextView titleView;
    private AlphaImageButton sta_arrow, sta_arrow2, stu_arrow;
    private AlphaTextView text_pay, title_add;
    private TextView text_search, text_know, stu_no_data, sta_no_data;
    private ImageView btn_back, img_search;
    private ImageButton btn_clear;
    private RecyclerView stu_recycler, sta_recycler;
    private AppCompatEditText edit_search;
    /**
     * True while the matching section is collapsed: a tap sets it, rotates the arrow from 0 to 180
     * degrees and hides the section when the animation ends. openView resets both flags to false.
     */
    private boolean isArrowStu = false, isArrowSta = false;
    private SohanScrollView scroll;
    private RelativeLayout view_member, title_stu, title_sta;
    private LinearLayout view_stu, view_sta, view_tip;
    private ScrollTextView scroll_text;
    private RefreshLayout refresh;
    private KProgressHUD hud;
    /**
     * Created in initView; each executor task posts an empty message to it after it finishes, and
     * the handler then dismisses the spinner and ends the pull-to-refresh.
     */
    private MyHandler myHandler;
    private GridSpacingItemDecoration mGridItemDivider;
    private FaceInfoAdapter sta_adapter, stu_adapter;
    private IWXAPI api;
    /**
     * Set by wxPay from the server's "outTradeNo" just before the pay request is sent, then passed
     * to wxPayOrder in onGetPayCode. It stays null until a wxPay call has succeeded at least once.
     */
    private String orderId;
    /**
     * Assigned in onCreate to the latest created instance and never cleared in this class.
     */
    public static FaceInfoActivity instance;
    /**
     * These exact list objects are handed to the adapters in initView. Every loader calls clear()
     * before adding, so the adapters keep the same references and repeated loads do not pile up
     * duplicates.
     */
    private List<JSONObject> stu_datas = new ArrayList<>();
    private List<JSONObject> sta_datas = new ArrayList<>();
    /**
     * Threshold used by initFace in server mode. With 10 or more entries returned and a VIP level
     * of 0, a pay dialog opens instead of the add screen.
     */
    private static final int MAX_FACE = 10;

    /**
     * Order matters here: the view must be inflated before initView looks up its children, and
     * initView must create the adapters, spinner and handler before a loader touches them. The
     * EventBus registration is matched by the unregister in onStop.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faceinfo);

        instance = this;

        EventBus.getDefault().register(this);

        initView();

        // An empty "re" string selects local mode, which reads the SQLite table. Any other value
        // selects server mode. The same check is repeated on refresh, on clearing the search text,
        // and in onRestart.
        if (SharedPrefrenceUtil.getString(this, "re", "").equals("")) {
            iniLocalData();
        } else {
            initData();
        }

        // Called after the load has started. In local mode it returns at once, so the VIP and tip
        // views keep their layout defaults.
        initLayout();
    }

    /**
     * Runs on the main thread because of ThreadMode.MAIN. A success code confirms the order
     * recorded in orderId with the server; any other code shows a payment-failure dialog without
     * contacting the server.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPayCode(PayEvent event) {
        if (event.getErrcode().equals(BaseResp.ErrCode.ERR_OK)) {
            HttpUtil.wxPayOrder(orderId, new StringCallback() {
                @Override
                public void onBefore(BaseRequest request) {
                    hud.show();
                }

                @Override
                public void onSuccess(String s, Call call, Response response) {
                    try {
                        JSONObject res = new JSONObject(s);

                        // The order is treated as paid only when both the response code is 200 and
                        // data.status is 1. Code 200 with any other status shows the failure
                        // dialog. Other codes show the server's msg as a toast.
                        if (res.optInt("code") == 200) {
                            JSONObject data = res.getJSONObject("data");

                            if (data.optInt("status") == 1) {
                                // Stores the whole "data" object as JSON text under "re". This
                                // makes the preference non-empty, so later loads use server mode.
                                SharedPrefrenceUtil.putString(FaceInfoActivity.this, "re",
                                        res.optString("data"));

                                SingleDialog sd = new SingleDialog(FaceInfoActivity.this);
                                sd.setButtonText("确定");
                                sd.setContent("已成功为您续费/升级VIP，有效期至" + data.optString("expireDate"));
                                sd.getDialog().show();

                                // Re-evaluates the VIP-dependent pay link, banner and tip now that
                                // "re" is non-empty.
                                initLayout();
                            } else {
                                SingleDialog sd = new SingleDialog(FaceInfoActivity.this);
                                sd.setButtonText("确定");
                                sd.setContent("支付失败");
                                sd.getDialog().show();
                            }
                        } else {
                            Toast.makeText(FaceInfoActivity.this, res.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    Toast.makeText(FaceInfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAfter(String s, Exception e) {
                    // Closes the spinner that onBefore opened, so it is dismissed after a success
                    // and after an error alike.
                    hud.dismiss();
                }
            });
        } else {
            SingleDialog sd = new SingleDialog(FaceInfoActivity.this);
            sd.setButtonText("确定");
            sd.setContent("支付失败！");
            sd.getDialog().show();
        }
    }

    /**
     * Binds every view, builds both grids with their adapters, and attaches all listeners. It runs
     * once from onCreate.
     */
    private void initView() {
        edit_search = findViewById(R.id.edit_search);
        stu_recycler = findViewById(R.id.stu_recycler);
        sta_recycler = findViewById(R.id.sta_recycler);
        scroll = findViewById(R.id.scroll);
        titleView = findViewById(R.id.titleView);
        title_add = findViewById(R.id.title_add);
        text_pay = findViewById(R.id.text_pay);
        btn_back = findViewById(R.id.btn_back);
        btn_clear = findViewById(R.id.btn_clear);
        img_search = findViewById(R.id.img_search);
        text_search = findViewById(R.id.text_search);
        text_know = findViewById(R.id.text_know);
        scroll_text = findViewById(R.id.scroll_text);
        stu_no_data = findViewById(R.id.stu_no_data);
        sta_no_data = findViewById(R.id.sta_no_data);
        stu_arrow = findViewById(R.id.stu_arrow);
        sta_arrow = findViewById(R.id.sta_arrow);
        sta_arrow2 = findViewById(R.id.sta_arrow2);
        view_member = findViewById(R.id.view_member);
        view_stu = findViewById(R.id.view_stu);
        view_sta = findViewById(R.id.view_sta);
        view_tip = findViewById(R.id.view_tip);
        title_stu = findViewById(R.id.title_stu);
        title_sta = findViewById(R.id.title_sta);
        refresh = findViewById(R.id.refresh);

        titleView.setText("人脸信息");

        // 初始化学生人脸的列表
        stu_recycler.setLayoutManager(new GridLayoutManager(FaceInfoActivity.this, 5));
        // 初始化员工人脸的列表
        sta_recycler.setLayoutManager(new GridLayoutManager(FaceInfoActivity.this, 5));

        // A single decoration instance is shared by both grids. Its span count of 5 matches the
        // GridLayoutManagers, and 10dp is converted to pixels for the current screen density.
        mGridItemDivider = new GridSpacingItemDecoration(5, DensityUtils.dip2px(this, 10), true);
        stu_recycler.addItemDecoration(mGridItemDivider);
        sta_recycler.addItemDecoration(mGridItemDivider);

        // Each adapter receives the shared list object, not a copy made here, so refilling
        // stu_datas or sta_datas changes what the adapter holds.
        stu_adapter = new FaceInfoAdapter(this, stu_datas);
        sta_adapter = new FaceInfoAdapter(this, sta_datas);
        stu_recycler.setAdapter(stu_adapter);
        sta_recycler.setAdapter(sta_adapter);

        // Connects the pull-to-refresh container to the scroll view it wraps, so pulling at the
        // top of the scroll triggers onRefresh below.
        refresh.setScorllView(scroll);

        title_add.setVisibility(View.VISIBLE);
        // The API object is only created here. wxPay registers the app id on it right before each
        // sendReq.
        api = WXAPIFactory.createWXAPI(FaceInfoActivity.this, "YOUR_WX_APP_ID", false);
        // An indeterminate spinner with 50% background dim. Network calls show it; it is dismissed
        // either in an onAfter callback or by MyHandler.
        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setDimAmount(0.5f);
        // Created on the main thread inside onCreate, so its messages are handled on the main
        // thread even though the executor posts them from worker threads.
        myHandler = new MyHandler(FaceInfoActivity.this);

        // Swaps which section header is pinned at the top. When the student section is expanded,
        // the threshold is the student title height plus the student section height plus 10dp. For
        // example, 120px + 800px + 30px at density 3 gives 950px, so scrollY 950 shows the staff
        // header and 949 shows the student header. When the section is collapsed, the threshold is
        // only the title height.
        scroll.setOnScrollChangeListener(new SohanScrollView.OnScrollListener() {
            @Override
            public void onScroll(int scrollY) {
                if (view_stu.getVisibility() == View.VISIBLE) {
                    if (scrollY >= (title_stu.getHeight() + view_stu.getHeight() +
                            DensityUtils.dip2px(FaceInfoActivity.this, 10))) {
                        title_stu.setVisibility(View.GONE);
                        title_sta.setVisibility(View.VISIBLE);
                    } else {
                        title_stu.setVisibility(View.VISIBLE);
                        title_sta.setVisibility(View.GONE);
                    }
                } else {
                    if (scrollY >= title_stu.getHeight()) {
                        title_stu.setVisibility(View.GONE);
                        title_sta.setVisibility(View.VISIBLE);
                    } else {
                        title_stu.setVisibility(View.VISIBLE);
                        title_sta.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Pull-to-refresh reloads with the same mode check as onCreate. In server mode the refresh
        // is ended by MyHandler after the executor task finishes; in local mode iniLocalData ends
        // it directly. onLoadMore does nothing.
        refresh.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (SharedPrefrenceUtil.getString(FaceInfoActivity.this, "re", "").equals("")) {
                    iniLocalData();
                } else {
                    initData();
                }
            }

            @Override
            public void onLoadMore() {
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Each tap builds a new PayDialog, and its pay button starts wxPay.
        text_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayDialog pd = new PayDialog(FaceInfoActivity.this);
                pd.setOnPayClickListener(new PayDialog.OnPayClickListener() {
                    @Override
                    public void onPay() {
                        wxPay();
                    }
                });
                pd.getDialog().show();
            }
        });

        // Toggles the student section. Type 1 hides view_stu when the rotation ends, and type 0
        // shows it again, so the section changes only after the 400 ms animation.
        stu_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isArrowStu) {
                    isArrowStu = false;
                    RotateArrow(180, 0, stu_arrow, 0);
                } else {
                    isArrowStu = true;
                    RotateArrow(0, 180, stu_arrow, 1);
                }
            }
        });

        // Both staff arrows are rotated together and share one flag, so either one can toggle the
        // staff section and they always point the same way. The second listener below repeats this
        // logic for sta_arrow2.
        sta_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isArrowSta) {
                    isArrowSta = false;
                    RotateArrow(180, 0, sta_arrow, 2);
                    RotateArrow(180, 0, sta_arrow2, 2);
                } else {
                    isArrowSta = true;
                    RotateArrow(0, 180, sta_arrow, 3);
                    RotateArrow(0, 180, sta_arrow2, 3);
                }
            }
        });

        sta_arrow2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isArrowSta) {
                    isArrowSta = false;
                    RotateArrow(180, 0, sta_arrow, 2);
                    RotateArrow(180, 0, sta_arrow2, 2);
                } else {
                    isArrowSta = true;
                    RotateArrow(0, 180, sta_arrow, 3);
                    RotateArrow(0, 180, sta_arrow2, 3);
                }
            }
        });

        // Emptying the text runs the TextWatcher below, whose empty-text branch restores the hint
        // and reloads the full lists.
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_search.setText("");
            }
        });

        //给搜索框绑定监听
        edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(FaceInfoActivity.this.getWindow()
                            .peekDecorView().getWindowToken(), 0);

                    openView();

                    if (!SharedPrefrenceUtil.getString(FaceInfoActivity.this, "re", "").equals("")) {
                        SearchData(edit_search.getText().toString());
                    }
                }
                return false;
            }
        });

        // Saving any non-empty "tip" value stops initLayout from showing the tip view again on
        // later visits.
        text_know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefrenceUtil.putString(FaceInfoActivity.this, "tip", "tip");
                view_tip.setVisibility(View.GONE);
            }
        });

        //添加监听器
        edit_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Typing alone never filters the lists; filtering happens only on the search action.
            // Text that is empty or only whitespace resets the placeholder and reloads everything,
            // and any other text just reveals the clear button.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().equals("")) {
                    edit_search.clearFocus();
                    img_search.setVisibility(View.VISIBLE);
                    text_search.setVisibility(View.VISIBLE);
                    btn_clear.setVisibility(View.GONE);

                    if (SharedPrefrenceUtil.getString(FaceInfoActivity.this, "re", "").equals("")) {
                        iniLocalData();
                    } else {
                        initData();
                    }
                } else {
                    btn_clear.setVisibility(View.VISIBLE);
                }
            }
        });

        // Gaining focus hides the search icon and hint text. Losing focus does not bring them
        // back; afterTextChanged restores them only when the text becomes empty.
        edit_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    img_search.setVisibility(View.GONE);
                    text_search.setVisibility(View.GONE);
                }
            }
        });

        // initFace runs only when DensityUtils.isFastClick returns true.
        title_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DensityUtils.isFastClick()) {
                    initFace();
                }
            }
        });

        // Passes the item's "id" as "studentId". Entries built by iniLocalData hold only name and
        // faceImgId, so optInt gives 0 for them.
        stu_adapter.setOnItemClickListener(new FaceInfoAdapter.OnItemClickListener() {
            @Override
            public void onItem(int position, List<JSONObject> list) {
                Intent intent = new Intent(FaceInfoActivity.this, StudentInfoActivity.class);
                intent.putExtra("studentId", list.get(position).optInt("id"));
                startActivity(intent);
            }
        });

        // Staff items pass both "id" and "userId". Like the student case, optInt gives 0 for any
        // key the entry lacks.
        sta_adapter.setOnItemClickListener(new FaceInfoAdapter.OnItemClickListener() {
            @Override
            public void onItem(int position, List<JSONObject> list) {
                Intent intent = new Intent(FaceInfoActivity.this, PersoninfoActivity.class);
                intent.putExtra("id", list.get(position).optInt("id"));
                intent.putExtra("userId", list.get(position).optInt("userId"));
                startActivity(intent);
            }
        });
    }

    /**
     * Server-mode loader. It shows the spinner and submits one task that issues the student and
     * staff list requests. When the task returns, afterExecute posts to MyHandler, which dismisses
     * the spinner and ends the refresh. The list callbacks each update their own section.
     */
    private void initData() {
        hud.show();

        // With a core size of 0, a maximum of Integer.MAX_VALUE and a SynchronousQueue, each
        // submitted task is handed straight to an idle or new thread. Idle threads exit after 60
        // seconds. A new executor is built on every call.
        ThreadPoolExecutor executor = new MyThreadPoolExecutor(0,
                Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // 获取学生人脸列表
                HttpUtil.getStudentList(DensityUtils.getImei(FaceInfoActivity.this),
                        SharedPrefrenceUtil.getString(FaceInfoActivity.this, "token", ""),
                        new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                try {
                                    JSONObject res = new JSONObject(s);

                                    // Code 200 replaces the student list with the returned "data"
                                    // array. An empty array hides the grid and shows the no-data
                                    // text instead.
                                    if (res.optInt("code") == 200) {
                                        JSONArray array = res.getJSONArray("data");
                                        stu_datas.clear();

                                        for (int i = 0; i < array.length(); i++) {
                                            stu_datas.add(array.getJSONObject(i));
                                        }

                                        if (stu_datas.size() > 0) {
                                            stu_adapter.setFaceInfoAdapter(stu_datas);
                                            stu_recycler.setVisibility(View.VISIBLE);
                                            stu_no_data.setVisibility(View.GONE);
                                        } else {
                                            stu_recycler.setVisibility(View.GONE);
                                            stu_no_data.setVisibility(View.VISIBLE);
                                        }
                                    } else if (res.optInt("code") == 10006) {
                                        SingleDialog sd = new SingleDialog(FaceInfoActivity.this);
                                        sd.setContent(res.optString("msg"));
                                        sd.setButtonText("确定");
                                        sd.setOnDialogClickListener(new SingleDialog.OnDialogClickListener() {
                                            @Override
                                            public void onSubmit() {
                                                onBackPressed();
                                            }
                                        });
                                        sd.getDialog().show();
                                    } else {
                                        // Any other code leaves the current list untouched and
                                        // only shows the server's msg.
                                        Toast.makeText(FaceInfoActivity.this,
                                                res.optString("msg"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    // A malformed body or a missing "data" array lands here. It is
                                    // only logged, so the section keeps its previous contents.
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Call call, Response response, Exception e) {
                                Toast.makeText(FaceInfoActivity.this,
                                        "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                            }
                        });

                // 获取员工人脸列表
                HttpUtil.getPersonList(DensityUtils.getImei(FaceInfoActivity.this),
                        SharedPrefrenceUtil.getString(FaceInfoActivity.this, "token", ""),
                        new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                try {
                                    JSONObject res = new JSONObject(s);

                                    // Mirrors the student branch for staff: it clears and refills
                                    // sta_datas and switches between the grid and the no-data
                                    // text.
                                    if (res.optInt("code") == 200) {
                                        JSONArray array = res.getJSONArray("data");
                                        sta_datas.clear();

                                        for (int i = 0; i < array.length(); i++) {
                                            sta_datas.add(array.getJSONObject(i));
                                        }

                                        if (sta_datas.size() > 0) {
                                            sta_adapter.setFaceInfoAdapter(sta_datas);
                                            sta_recycler.setVisibility(View.VISIBLE);
                                            sta_no_data.setVisibility(View.GONE);
                                        } else {
                                            sta_recycler.setVisibility(View.GONE);
                                            sta_no_data.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        Toast.makeText(FaceInfoActivity.this,
                                                res.optString("msg"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Call call, Response response, Exception e) {
                                Toast.makeText(FaceInfoActivity.this,
                                        "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    /**
     * Adjusts the pay link, member banner, scrolling text and tip. It does nothing in local mode.
     * Level 0 shows all three with the underlined "upgrade VIP" text. Level 1 sets the "renew VIP"
     * text but hides all three, and level 2 hides them. Any other level leaves their visibility
     * unchanged.
     */
    private void initLayout() {
        if(SharedPrefrenceUtil.getString(this, "re","").equals("")) {
            return;
        }

        switch (DensityUtils.getVip(this)) {
            case 0:
                setPayText("升级VIP");
                text_pay.setVisibility(View.VISIBLE);
                view_member.setVisibility(View.VISIBLE);
                scroll_text.setVisibility(View.VISIBLE);
                break;
            case 1:
                setPayText("续费VIP");
                text_pay.setVisibility(View.GONE);
                view_member.setVisibility(View.GONE);
                scroll_text.setVisibility(View.GONE);
                break;
            case 2:
                text_pay.setVisibility(View.GONE);
                view_member.setVisibility(View.GONE);
                scroll_text.setVisibility(View.GONE);
                break;
        }

        // The tip is shown only when isBindWX is true and the user has not dismissed it through
        // text_know. When isBindWX is false it is hidden. When it is true and already dismissed,
        // it keeps whatever visibility it had.
        if (DensityUtils.isBindWX(this)) {
            if (SharedPrefrenceUtil.getString(this, "tip","").equals("")) {
                view_tip.setVisibility(View.VISIBLE);
            }
        } else {
            view_tip.setVisibility(View.GONE);
        }
    }

    /**
     * Underlines the entire text, from index 0 up to its length, before putting it on the pay
     * link.
     */
    private void setPayText(String txt) {
        SpannableString span = new SpannableString(txt);
        span.setSpan(new UnderlineSpan(), 0, txt.length(), 0);
        text_pay.setText(span);
    }

    //初始本地人脸列表
    private void iniLocalData() {
        try {
            stu_datas.clear();
            sta_datas.clear();
            // Both lists are cleared first, so a table that is empty or has unmatched values
            // leaves both sections showing their no-data text.
            SQLiteDatabase db_read = MyHelper.getReadableDatabase();

            //从数据库取出用户
            Cursor cursor = db_read.rawQuery("select * from user", null);

            //只取出第一条记录
            if (cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex("type")) == 1) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));

                    if (cursor.getInt(cursor.getColumnIndex("face")) == 1) {
                        stu_datas.add(new JSONObject().put("name", name).put("faceImgId", ""));
                    } else if (cursor.getInt(cursor.getColumnIndex("face")) == 2) {
                        stu_datas.add(new JSONObject().put("name", name).put("faceImgId", "face"));
                    }
                } else if (cursor.getInt(cursor.getColumnIndex("type")) == 2) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));

                    if (cursor.getInt(cursor.getColumnIndex("face")) == 1) {
                        sta_datas.add(new JSONObject().put("name", name).put("faceImgId", ""));
                    } else if (cursor.getInt(cursor.getColumnIndex("face")) == 2) {
                        sta_datas.add(new JSONObject().put("name", name).put("faceImgId", "face"));
                    }
                }
            }
            cursor.close();

            // This visibility update matches the one in the server callbacks: a non-empty list
            // shows the grid, and an empty one shows the placeholder text.
            if (stu_datas.size() > 0) {
                stu_adapter.setFaceInfoAdapter(stu_datas);
                stu_recycler.setVisibility(View.VISIBLE);
                stu_no_data.setVisibility(View.GONE);
            } else {
                stu_recycler.setVisibility(View.GONE);
                stu_no_data.setVisibility(View.VISIBLE);
            }

            if (sta_datas.size() > 0) {
                sta_adapter.setFaceInfoAdapter(sta_datas);
                sta_recycler.setVisibility(View.VISIBLE);
                sta_no_data.setVisibility(View.GONE);
            } else {
                sta_recycler.setVisibility(View.GONE);
                sta_no_data.setVisibility(View.VISIBLE);
            }

            // No executor is involved here, so the refresh is ended directly instead of through
            // MyHandler.
            refresh.completeRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Permission results are not acted on in this screen.
     */
    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {
    }

    //搜索
    private void SearchData(String name) {
        hud.show();

        ThreadPoolExecutor executor = new MyThreadPoolExecutor(0,
                Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // 获取学生人脸列表
                HttpUtil.getStudentList(DensityUtils.getImei(FaceInfoActivity.this),
                        SharedPrefrenceUtil.getString(FaceInfoActivity.this, "token", ""),
                        new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                try {
                                    JSONObject res = new JSONObject(s);

                                    // The full array is fetched and filtered on the device; the
                                    // query is not sent with the request.
                                    if (res.optInt("code") == 200) {
                                        JSONArray array = res.getJSONArray("data");
                                        stu_datas.clear();

                                        for (int i = 0; i < array.length(); i++) {
                                            if (array.getJSONObject(i).optString("name").contains(name)) {
                                                stu_datas.add(array.getJSONObject(i));
                                            }
                                        }

                                        if (stu_datas.size() > 0) {
                                            stu_adapter.setFaceInfoAdapter(stu_datas);
                                            stu_recycler.setVisibility(View.VISIBLE);
                                            stu_no_data.setVisibility(View.GONE);
                                        } else {
                                            stu_recycler.setVisibility(View.GONE);
                                            stu_no_data.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        Toast.makeText(FaceInfoActivity.this,
                                                res.optString("msg"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Call call, Response response, Exception e) {
                                Toast.makeText(FaceInfoActivity.this,
                                        "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                            }
                        });

                // 获取员工人脸列表
                HttpUtil.getPersonList(DensityUtils.getImei(FaceInfoActivity.this),
                        SharedPrefrenceUtil.getString(FaceInfoActivity.this, "token", ""),
                        new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                try {
                                    JSONObject res = new JSONObject(s);

                                    // Staff filtering follows the same substring rule. Neither
                                    // search callback treats code 10006 specially.
                                    if (res.optInt("code") == 200) {
                                        JSONArray array = res.getJSONArray("data");
                                        sta_datas.clear();

                                        for (int i = 0; i < array.length(); i++) {
                                            if (array.getJSONObject(i).optString("name").contains(name)) {
                                                sta_datas.add(array.getJSONObject(i));
                                            }
                                        }

                                        if (sta_datas.size() > 0) {
                                            sta_adapter.setFaceInfoAdapter(sta_datas);
                                            sta_recycler.setVisibility(View.VISIBLE);
                                            sta_no_data.setVisibility(View.GONE);
                                        } else {
                                            sta_recycler.setVisibility(View.GONE);
                                            sta_no_data.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        Toast.makeText(FaceInfoActivity.this,
                                                res.optString("msg"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Call call, Response response, Exception e) {
                                Toast.makeText(FaceInfoActivity.this,
                                        "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    //验证
    private void verification() {
        HttpUtil.getApproval(DensityUtils.getImei(this), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject res = new JSONObject(s);

                    if (res.optInt("code") == 200) {
                        if (res.optString("data").equals("")) {
                            Intent intent = new Intent(FaceInfoActivity.this, ChoiseRegisterAcitivty.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(FaceInfoActivity.this, RegisterResultExamineActivity.class);
                            intent.putExtra("company", res.getJSONObject("data").optString("corpName"));
                            intent.putExtra("approvalId", res.getJSONObject("data").optString("id"));
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        Toast.makeText(FaceInfoActivity.this, res.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(FaceInfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    /**
     * Requests payment parameters for the id from DensityUtils.getCropId and fills a PayReq from
     * data.wx. Most fields use optString and become "" when absent, but timeStamp uses getString,
     * so a missing timeStamp throws into the catch and no request is sent.
     */
    private void wxPay() {
        HttpUtil.wxPay(DensityUtils.getCropId(this), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject res = new JSONObject(s);

                    if (res.optInt("code") == 200) {
                        JSONObject config = res.getJSONObject("data").getJSONObject("wx");

                        api.registerApp("YOUR_WX_APP_ID");

                        PayReq req = new PayReq();

                        req.appId = config.optString("appId");
                        req.partnerId = config.optString("partnerId");
                        req.prepayId = config.optString("prepayId");
                        req.packageValue = config.optString("packageValue");
                        req.nonceStr = config.optString("nonceStr");
                        req.timeStamp = config.getString("timeStamp");
                        req.sign = config.optString("sign");
                        // orderId is assigned before sendReq so that onGetPayCode can confirm this
                        // order once the payment result arrives.
                        orderId = res.getJSONObject("data").optString("outTradeNo");

                        api.sendReq(req);
                    } else {
                        Toast.makeText(FaceInfoActivity.this, res.optString("msg"),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(FaceInfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    //人脸采集
    private void initFace() {
        if(SharedPrefrenceUtil.getString(this, "re","").equals("")) {
            if (stu_datas.size() > 0 || sta_datas.size() > 0) {
                ShowDialog();
            } else {
                Intent intent = new Intent(FaceInfoActivity.this, AddInfoActivity.class);
                startActivity(intent);
            }
        } else {
            HttpUtil.getFlies(DensityUtils.getImei(this), new StringCallback() {
                @Override
                public void onBefore(BaseRequest request) {
                    hud.show();
                }

                @Override
                public void onSuccess(String s, Call call, Response response) {
                    try {
                        JSONObject res = new JSONObject(s);

                        if (res.optInt("code") == 200) {
                            // getJSONArray throws when "data" is missing or not an array; the
                            // catch then logs it and neither dialog nor screen opens.
                            if (res.getJSONArray("data").length() >= MAX_FACE &&
                                    DensityUtils.getVip(FaceInfoActivity.this) == 0) {
                                PayDialog pd = new PayDialog(FaceInfoActivity.this);
                                pd.setOnPayClickListener(new PayDialog.OnPayClickListener() {
                                    @Override
                                    public void onPay() {
                                        wxPay();
                                    }
                                });
                                pd.getDialog().show();
                            } else {
                                Intent intent = new Intent(FaceInfoActivity.this, AddInfoActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            Toast.makeText(FaceInfoActivity.this,
                                    res.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    Toast.makeText(FaceInfoActivity.this,
                            "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAfter(String s, Exception e) {
                    hud.dismiss();
                }
            });
        }
    }

    //未登录弹窗
    private void ShowDialog() {
        DuadDialog dialog = new DuadDialog(this);
        dialog.setContent("您还未登录，只能添加一个成员");
        dialog.setButtonText("登录");
        dialog.setOnDialogClickListener(new DuadDialog.OnDialogClickListener() {
            @Override
            public void onSubmit() {
                verification();
            }
        });
        dialog.getDialog().show();
    }

    //全部展开
    private void openView() {
        isArrowStu = false;
        RotateArrow(180, 0, stu_arrow, 0);
        isArrowSta = false;
        RotateArrow(180, 0, sta_arrow, 2);
        RotateArrow(180, 0, sta_arrow2, 2);
    }

    /**
     * Re-registers with EventBus because onStop unregistered it. Clearing the search text also
     * runs the TextWatcher's empty-text branch, and then the mode check reloads the lists as
     * onCreate does.
     */
    @Override
    protected void onRestart() {
        edit_search.setText("");
        EventBus.getDefault().register(this);

        if (SharedPrefrenceUtil.getString(this, "re", "").equals("")) {
            iniLocalData();
        } else {
            initData();
        }

        super.onRestart();
    }

    //箭头旋转动画
    public void RotateArrow(float fromDegrees, float toDegrees, AlphaImageButton arrow, final int type) {
        float pivotX = arrow.getWidth() / 2f;
        float pivotY = arrow.getHeight() / 2f;
        //初始化Rotate动画
        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
        //设置动画执行的时间
        animation.setDuration(400);
        animation.setFillAfter(true);
        //启动动画，结束后按type展开或收起列表
        arrow.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switch (type) {
                    case 0:
                        view_stu.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        view_stu.setVisibility(View.GONE);
                        break;
                    case 2:
                        view_sta.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        view_sta.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Together with the registrations in onCreate and onRestart, this keeps the PayEvent
     * subscriber registered only while the activity is between start and stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A ThreadPoolExecutor whose only addition is a hook that runs on the worker thread after each
     * task. The hook posts an empty message to myHandler so the cleanup happens on the main
     * thread.
     */
    private class MyThreadPoolExecutor extends ThreadPoolExecutor {

        public MyThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                    TimeUnit unit, BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            myHandler.sendMessage(Message.obtain());
        }
    }

    /**
     * Static and holding only a weak reference, so the handler does not keep the activity strongly
     * reachable. The message content is ignored: every message dismisses the spinner and ends the
     * refresh.
     */
    private static class MyHandler extends Handler {

        private WeakReference<FaceInfoActivity> mWeakReference;

        public MyHandler(FaceInfoActivity faceinfo) {
            mWeakReference = new WeakReference<>(faceinfo);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            FaceInfoActivity faceinfo = mWeakReference.get();

            faceinfo.hud.dismiss();
            faceinfo.refresh.completeRefresh();
        }
    }
}
