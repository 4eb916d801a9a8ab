package com.example.pinglundi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.example.data.Database;
import com.example.util.QRCode;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplyTest {

    @Rule
    public final Host host = new Host();

    private ScreenActivity reopen(ScreenActivity screen, int taskId) throws Exception {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.pump();
        return host.openWixi(taskId);
    }

    private ScreenActivity applied(int taskId) throws Exception {
        ScreenActivity screen = host.openWixi(taskId);
        host.choose("wx_zhang1");
        host.apply();
        assertTrue(host.until(() -> screen.findViewById(R.id.secview).getVisibility() == View.VISIBLE));
        return screen;
    }

    private long scans(String path) {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && ("file://" + path).equals(i.getDataString()))
                .count();
    }

    private void vote(Database dbase, int taskId, String acco, String addr) throws Exception {
        dbase.saveWeixinVote(new JSONObject().put("taskid", taskId).put("userid", 1001).put("wixiacco", acco));
        dbase.saveWeixinTask(taskId, "任务", addr, 0);
    }

    @Test
    public void everyRefusalIsToldBeforeTheRequest() throws Exception {
        Database dbase = new Database();
        dbase.openDbase(Environment.getExternalStorageDirectory().getAbsolutePath() + "/pinglundi/dbase/");
        vote(dbase, 11, "wx_zhang1", "http://www.example.com/other");
        vote(dbase, 101, "wx_zhang2", "http://mp.weixin.qq.com/s/101");
        vote(dbase, 102, "wx_zhang2", "http://mp.weixin.qq.com/s/102");
        dbase.closeDbase();
        host.loginToTasks("zhangsan", "123456");

        ScreenActivity screen = host.openWixi(11);
        host.apply();
        assertEquals("请选择一个微信账号", Host.toast());
        host.choose("wx_zhang1");
        host.apply();
        assertEquals("该微信账号已做过此任务", Host.toast());

        screen = reopen(screen, 14);
        host.choose("wx_zhang2");
        host.apply();
        assertEquals("该微信账号今日同类任务已达上限", Host.toast()); // votemax 2 on mp links today

        screen = reopen(screen, 15);
        host.choose("wx_zhang1");
        host.apply();
        assertEquals("该任务已结束", Host.toast());
        assertEquals(1, host.sent("getWixiList").size());

        ScreenActivity slot = reopen(screen, 13);
        host.apply();
        assertEquals("当前不在任务限定的时间段内", Host.toast());
        assertTrue(host.sent("applyVote").isEmpty());

        host.server.changeWixi(13, "time", "00:00:00-23:59:59");
        assertTrue(host.until(() -> host.heard("SCREEN", 43).size() == 1));
        host.apply();
        assertTrue(host.until(() -> slot.findViewById(R.id.secview).getVisibility() == View.VISIBLE));
        Intent request = host.sent("applyVote").get(0);
        assertEquals(13, request.getIntExtra("WIXIID", 0));
        assertEquals("wx_zhang1", request.getStringExtra("WIXIACCO"));
        assertEquals(1, request.getIntExtra("APPLY", 0));

        host.apply();
        assertEquals("您已申请该任务，请在倒计时内完成", Host.toast());
        assertEquals(1, host.sent("applyVote").size());
    }

    @Test
    public void noVerifiedAccountIsTold() throws Exception {
        host.loginToTasks("lisi", "654321");
        host.openWixi(11);
        host.apply();
        assertEquals("请先添加并验证微信账号", Host.toast());
        assertTrue(host.front.get() instanceof ScreenActivity); // the account page is not in this part
    }

    @Test
    public void acceptedApplyWritesTheQrCodesAndStartsTheCountdown() throws Exception {
        host.loginToTasks("zhangsan", "123456");
        ScreenActivity screen = applied(11);
        String dir = QRCode.getDDWeixinCodePath(screen);
        assertEquals("http://mp.weixin.qq.com/s/vote11", QRCode.decodeImage(dir + "/dd_wx_addr.jpg"));
        assertEquals("weixin://vote/11", QRCode.decodeImage(dir + "/dd_wx_acco.jpg"));
        assertEquals(1, scans(dir + "/dd_wx_addr.jpg"));
        assertEquals(1, scans(dir + "/dd_wx_acco.jpg"));
        assertTrue(screen.findViewById(R.id.btncancel).isEnabled());
        assertTrue(screen.findViewById(R.id.btnimage1).isEnabled());
        assertFalse(screen.findViewById(R.id.seleacco).isEnabled());

        screen.findViewById(R.id.btncancel).performClick();
        assertTrue(host.until(() -> host.heard("TASK", 56).size() == 2));
        screen = reopen(screen, 12);
        host.apply();
        assertTrue(host.until(() -> scans(dir + "/dd_wx_acco.jpg") == 2)); // announced from the UI thread
        assertEquals("二维码已保存到图库", Host.toast());
        assertEquals("share12", QRCode.decodeImage(dir + "/dd_wx_acco.jpg")); // downloaded from the account's URL
    }

    @Test
    public void refusedApplyCodesAreTold() throws Exception {
        host.loginToTasks("zhangsan", "123456");
        ScreenActivity screen = host.openWixi(11);
        String[] tips = { "该微信账号已做过此任务", "该任务已不存在", "该任务申请人数已满", "该微信账号未验证或不属于您" };
        for (int code = 3; code <= 6; code++) {
            Intent reply = new Intent("android.intent.action.SCREEN_BROADCAST");
            reply.putExtra("INTMSG", 56).putExtra("INTRES", code).putExtra("APPLY", 1).putExtra("STRJSN", "{}");
            screen.sendBroadcast(reply);
            host.pump();
            assertEquals(tips[code - 3], Host.toast());
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.secview).getVisibility());
        }
        assertEquals(2, host.sent("getWixiList").size()); // the list is fetched again for 4 and 5
    }

    @Test
    public void cancelGivesUp() throws Exception {
        host.loginToTasks("zhangsan", "123456");
        ScreenActivity screen = applied(11);
        screen.findViewById(R.id.btncancel).performClick();
        assertTrue(host.until(() -> host.heard("TASK", 56).size() == 2));
        assertFalse(host.heard("TASK", 56).get(1).getBooleanExtra("WIXIAPPLY", true));
        assertEquals(0, host.sent("applyVote").get(1).getIntExtra("APPLY", 1));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.secview).getVisibility());
        assertFalse(screen.findViewById(R.id.btnimage1).isEnabled());

        screen = reopen(screen, 14); // no longer applied: another task may be looked at
        assertEquals("关注后截图", ((EditText) screen.findViewById(R.id.descr)).getText().toString());
    }

    @Test
    public void countdownRunningOutGivesUp() throws Exception {
        host.server.changeWixi(11, "tmout", 2);
        host.loginToTasks("zhangsan", "123456");
        ScreenActivity screen = applied(11);
        assertTrue(host.until(() -> host.sent("applyVote").size() == 2));
        assertEquals(0, host.sent("applyVote").get(1).getIntExtra("APPLY", 1));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.secview).getVisibility());
        assertTrue(screen.findViewById(R.id.seleacco).isEnabled());

        assertTrue(host.until(() -> host.heard("SCREEN", 56).size() == 2));
        host.apply(); // a new application counts down from the task's full time again
        assertTrue(host.until(() -> host.heard("SCREEN", 56).size() == 3));
        Thread.sleep(300);
        host.pump();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.secview).getVisibility());
        assertEquals(3, host.sent("applyVote").size());
    }

    @Test
    public void taskFillingUpOrVanishingStopsIt() throws Exception {
        host.loginToTasks("zhangsan", "123456");
        ScreenActivity screen = host.openWixi(14);
        host.server.changeWixi(14, "apply", 5);
        assertTrue(host.until(() -> screen.findViewById(R.id.waittips).getVisibility() == View.VISIBLE));
        assertTrue(host.sent("applyVote").isEmpty());

        ScreenActivity again = reopen(screen, 11);
        host.choose("wx_zhang1");
        host.apply();
        assertTrue(host.until(() -> again.findViewById(R.id.secview).getVisibility() == View.VISIBLE));
        host.server.changeWixi(11, "size", 0);
        assertTrue(host.until(() -> again.findViewById(R.id.secview).getVisibility() == View.INVISIBLE));
        assertEquals(View.VISIBLE, again.findViewById(R.id.waittips).getVisibility());
        assertEquals(0, host.sent("applyVote").get(1).getIntExtra("APPLY", 1));
    }
}
