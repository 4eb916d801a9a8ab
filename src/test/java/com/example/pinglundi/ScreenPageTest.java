/*
 * Checks what the SCREEN page shows for a weixin task and how it reacts to the user: task fields
 * and price, the account spinner, the copy icons, the back key, and the countdown surviving a
 * departure. back() sends the key straight to onKeyDown and pumps, so the page switch and any
 * pause query are handed on.
 */
package com.example.pinglundi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenPageTest {

    @Rule
    public final Host host = new Host();

    private static String text(ScreenActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static int background(ScreenActivity screen, int id) {
        // Compares the resource the background drawable was built from, which tells an enabled
        // copy icon from a disabled one.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private void back(ScreenActivity screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.pump();
    }

    @Test
    public void showsTheTaskWithTheUsersPrice() throws Exception {
        host.loginToTasks("zhangsan", "123456");
        ScreenActivity screen = host.openWixi(11);
        assertEquals("0.24元", text(screen, R.id.price)); // a vote task at 60% for this user's level
        assertEquals("00:00:00-23:59:59", text(screen, R.id.timeslot));
        assertEquals("无限制", text(screen, R.id.endtime));
        assertEquals("gh_vote11", text(screen, R.id.acco));
        assertEquals("http://mp.weixin.qq.com/s/vote11", text(screen, R.id.address));
        assertEquals("投三号一票", text(screen, R.id.send));
        assertEquals("打开地址给三号投票，截图投票结果", text(screen, R.id.descr));
        assertEquals(R.drawable.copynorm, background(screen, R.id.imgcopyacco));
        assertEquals(R.drawable.copynorm, background(screen, R.id.imgcopysend));

        // Host brings back the same ScreenActivity for the next task, so the old screen reference
        // now shows task 13.
        back(screen);
        host.openWixi(13);
        assertEquals("0.08元", text(screen, R.id.price)); // other types at 40%
        assertEquals("08:00:00-08:00:01", text(screen, R.id.timeslot));
        assertEquals("", text(screen, R.id.acco));
        // An empty account, address or send text leaves its copy icon showing the disabled
        // drawable.
        assertEquals(R.drawable.copydisable, background(screen, R.id.imgcopyacco));
        assertEquals(R.drawable.copydisable, background(screen, R.id.imgcopyaddress));
        assertEquals(R.drawable.copydisable, background(screen, R.id.imgcopysend));

        back(screen);
        host.openWixi(15);
        // The end time is formatted from epoch milliseconds in the default time zone, so the
        // expected text is built with the same pattern.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1700000000000L), text(screen, R.id.endtime));
    }

    @Test
    public void onlyVerifiedAccountsAreOfferedAndDeletedOnesLeave() throws Exception {
        host.loginToTasks("zhangsan", "123456");
        ScreenActivity screen = host.openWixi(11);
        Spinner spinner = screen.findViewById(R.id.seleacco);
        assertEquals(3, spinner.getCount()); // blank, wx_zhang1, wx_zhang2; wx_zhang3 is not verified
        assertEquals(0, spinner.getSelectedItemPosition());

        Intent deleted = new Intent("android.intent.action.SCREEN_BROADCAST");
        // A 40 message with INTRES 1 removes the named account from the spinner; the blank first
        // entry stays.
        deleted.putExtra("INTMSG", 40).putExtra("INTRES", 1).putExtra("STRJSN", "{\"wixiacco\":\"wx_zhang2\"}");
        screen.sendBroadcast(deleted);
        host.pump();
        assertEquals(2, spinner.getCount());
        assertEquals("wx_zhang1", spinner.getItemAtPosition(1));
    }

    @Test
    public void theOnlyVerifiedAccountIsChosenByItself() throws Exception {
        host.loginToTasks("wangwu", "888888");
        ScreenActivity screen = host.openWixi(11);
        Spinner spinner = screen.findViewById(R.id.seleacco);
        // With only one verified account, that account is selected without any choice by the user.
        assertEquals("wx_wang1", spinner.getSelectedItem());
        host.apply();
        assertEquals("您的微信任务功能暂未开通", Host.toast()); // chosen, so the next check speaks
    }

    @Test
    public void copyIconsCopyToTheClipboard() throws Exception {
        host.loginToTasks("zhangsan", "123456");
        ScreenActivity screen = host.openWixi(11);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        screen.findViewById(R.id.imgcopyacco).performClick();
        assertEquals("gh_vote11", clipboard.getText().toString());
        // Account and send text get their own toasts; the address copy is checked only on the
        // clipboard.
        assertEquals("账号已复制", Host.toast());
        screen.findViewById(R.id.imgcopyaddress).performClick();
        assertEquals("http://mp.weixin.qq.com/s/vote11", clipboard.getText().toString());
        screen.findViewById(R.id.imgcopysend).performClick();
        assertEquals("投三号一票", clipboard.getText().toString());
        assertEquals("发送内容已复制", Host.toast());
    }

    @Test
    public void leavingAndComingBackKeepsTheRemainingSeconds() throws Exception {
        host.loginToTasks("zhangsan", "123456");
        ScreenActivity screen = host.openWixi(11);
        host.choose("wx_zhang1");
        host.apply();
        assertTrue(host.until(() -> screen.findViewById(R.id.secview).getVisibility() == View.VISIBLE));
        // Real time passes, so the countdown has run before back sends the pause query that
        // carries LASTSEC.
        Thread.sleep(1500);
        back(screen);
        assertTrue(host.front.get() instanceof TaskActivity);
        List<Intent> pauses = host.sent("pause");
        int left = pauses.get(0).getIntExtra("LASTSEC", 0);
        // The bounds leave room for the 1.5 s sleep and for slow runs.
        assertTrue(left < 900 && left > 890);

        // With the entry removed, openWixi builds a new ScreenActivity, so the applied state and
        // remaining seconds must be restored from outside the page.
        host.pages.remove(ScreenActivity.class).destroy(); // Android may drop the page meanwhile
        Thread.sleep(2000);
        ScreenActivity again = host.openWixi(11);
        assertEquals(View.VISIBLE, again.findViewById(R.id.secview).getVisibility());
        // A disabled spinner that still holds the account shows the rebuilt page came back in the
        // applied state.
        assertFalse(((Spinner) again.findViewById(R.id.seleacco)).isEnabled());
        assertEquals("wx_zhang1", ((Spinner) again.findViewById(R.id.seleacco)).getSelectedItem());
        back(again);
        int later = host.sent("pause").get(1).getIntExtra("LASTSEC", 0);
        // The clock kept running while the page was gone: the 2 s sleep plus overhead puts later 2
        // to 4 seconds below left.
        assertTrue(later <= left - 2 && later >= left - 4);
    }

    @Test
    public void backKeyLeadsToTheTaskPage() throws Exception {
        host.loginToTasks("zhangsan", "123456");
        back(host.openWixi(11));
        assertTrue(host.front.get() instanceof TaskActivity);
    }
}
