package com.example.pinglundi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void loginOpensTaskPage() throws Exception {
        host.login("zhangsan", "123456");
        assertTrue(host.until(() -> host.front != null && host.front.get() instanceof TaskActivity));
        TaskActivity task = host.page(TaskActivity.class);
        ListView list = task.findViewById(R.id.tasklistview);
        assertTrue(host.until(() -> list.getAdapter().getCount() == 4));
    }
}
