package com.hk.zalrovel.face.view.activity;

import android.widget.TextView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

public class MainActivityTest extends AppTest {

    @Test
    public void unboundDeviceShowsLogin() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "登录".equals(((TextView) activity.findViewById(R.id.text_registe)).getText().toString());
            }
        });
    }

    @Test
    public void boundDeviceShowsCompanyName() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView name = activity.findViewById(R.id.text_registe);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "星光幼儿园".equals(name.getText().toString());
            }
        });

    }
}
