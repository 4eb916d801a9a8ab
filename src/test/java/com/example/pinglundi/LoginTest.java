/*
 * Checks the start page's login: a success opens the task page with four comment tasks, a refused
 * password shows code 3 and a later login still works, an empty field is refused before any
 * service starts, and a stopped server shows the connection toast.
 */
package com.example.pinglundi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void loginOpensTaskPage() throws Exception {
        host.login("zhangsan", "123456");
        assertTrue(host.until(() -> host.front.get() instanceof TaskActivity));
        ListView list = host.page(TaskActivity.class).findViewById(R.id.tasklistview);
        assertTrue(host.until(() -> list.getCount() == 4));
    }

    @Test
    public void refusedPasswordIsToldAndLoginWorksAgain() throws Exception {
        host.login("zhangsan", "wrong");
        assertTrue(host.until(() -> "登录失败[3]".equals(Host.toast())));
        host.login("zhangsan", "123456");
        assertTrue(host.until(() -> host.front.get() instanceof TaskActivity));
    }

    @Test
    public void emptyFieldIsToldAndNothingSent() throws Exception {
        host.login("zhangsan", "");
        assertEquals("请输入账号和密码", Host.toast());
        // Both checks are needed: one shows nothing is waiting in Robolectric's record, the other
        // shows nothing was handed on by pump.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(host.sent.isEmpty());
    }

    @Test
    public void unreachableServerIsTold() throws Exception {
        host.server.stop();
        host.login("zhangsan", "123456");
        assertTrue(host.until(() -> "无法连接服务器".equals(Host.toast())));
        // Started again so that Host.after finds the server running when it stops it.
        host.server.start();
    }
}
