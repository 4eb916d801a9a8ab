/*
 * Drives the SCREEN page's screenshot and commit flow from start to finish. setUp logs in, opens
 * weixin task 11, chooses an account and applies, so every test begins on an applied task. The
 * tests feed gallery picks through Host.pick and click commit. They read the outcome from toasts,
 * from the broadcasts Host recorded, from the app's database and from the task page's list. The
 * last test skips the server and sends replies straight to the page as broadcasts, to check how
 * each result code is reported.
 */
package com.example.pinglundi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.data.Database;
import com.example.util.QRCode;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CommitTest {

    @Rule
    public final Host host = new Host();
    /**
     * Set in setUp and never replaced, because no test here leaves the SCREEN page.
     */
    private ScreenActivity screen;

    @Before
    public void setUp() throws Exception {
        host.loginToTasks("zhangsan", "123456");
        screen = host.openWixi(11);
        host.choose("wx_zhang1");
        host.apply();
        // secview turning visible is the sign that the apply was accepted, and the picture buttons
        // are tested only after that point.
        assertTrue(host.until(() -> screen.findViewById(R.id.secview).getVisibility() == View.VISIBLE));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedScreenshotsAreCheckedAndConverted() throws Exception {
        screen.findViewById(R.id.btnimage1).performClick();
        // The pick button must start a picker for result with request code 1. Host.pick later
        // passes this same number back as the request code.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(1, picker.requestCode);

        String first = Host.shot("shot1.png", 480, 800);
        host.pick(1, first);
        assertEquals(first, text(R.id.imagepath1));
        // The 480x800 pick is stored as a JPEG under the app's files path and scaled to 320 pixels
        // wide. Its name carries task 11, 1001, the chosen account and slot 1.
        Bitmap copy = BitmapFactory.decodeFile(QRCode.getBaseFilesPath(screen) + "/wx_11_1001_wx_zhang1_1.jpg");
        assertEquals(320, copy.getWidth());
        // One accepted picture is enough to enable both the next slot's button and commit.
        assertTrue(screen.findViewById(R.id.btnimage2).isEnabled());
        assertTrue(screen.findViewById(R.id.btncommit).isEnabled());

        // Slot 2 is fed three pictures that are all refused: the path already used in slot 1, a
        // zero-byte file, and a square image. Each gets its own toast.
        host.pick(2, first);
        assertEquals("该截图已选过，请选择其它截图", Host.toast());
        File empty = new File(Environment.getExternalStorageDirectory(), "empty.png");
        empty.createNewFile();
        host.pick(2, empty.getPath());
        assertEquals("截图文件无效", Host.toast());
        host.pick(2, Host.shot("square.png", 400, 400));
        // The 400x400 shot is refused with -4 in the toast, while 480x800 and 600x900 shots are
        // accepted.
        assertEquals("截图处理失败[-4]", Host.toast());
        // A refused pick leaves the slot's path empty, so the button for slot 3 stays disabled.
        assertEquals("", text(R.id.imagepath2));
        assertFalse(screen.findViewById(R.id.btnimage3).isEnabled());
    }

    @Test
    public void commitUploadsThenSavesTheVote() throws Exception {
        String first = Host.shot("shot1.png", 480, 800);
        host.pick(1, first);
        host.pick(2, Host.shot("shot2.png", 600, 900));
        screen.findViewById(R.id.btncommit).performClick();
        // until() keeps pumping, so the uploads and the save can move through many service starts
        // within its ten seconds.
        assertTrue(host.until(() -> "提交成功".equals(Host.toast())));

        // Two pictures give two 20001 messages and two 20003 messages. They also give at least two
        // 20002 messages, the first with prog above zero, and the second 20003 message reports
        // prog 100.
        assertEquals(2, host.heard("SCREEN", 20001).size());
        assertTrue(host.heard("SCREEN", 20002).size() >= 2);
        assertTrue(new JSONObject(host.heard("SCREEN", 20002).get(0).getStringExtra("STRJSN")).getInt("prog") > 0);
        assertEquals(2, host.heard("SCREEN", 20003).size());
        assertEquals(100, new JSONObject(host.heard("SCREEN", 20003).get(1).getStringExtra("STRJSN")).getInt("prog"));
        // INTRES 1 on the 45 reply is the accepted case; refusedSaveAndFailedUploadAreTold covers
        // the other codes.
        assertEquals(1, host.heard("SCREEN", 45).get(0).getIntExtra("INTRES", 0));
        // The 43 push to the task page arrives later than the success toast, so the test waits for
        // it.
        assertTrue(host.until(() -> host.heard("TASK", 43).stream().anyMatch(i -> i.getStringExtra("STRJSN").contains("\"size\":2"))));

        assertEquals("", text(R.id.imagepath1));
        // After success the page clears slot 1 and deletes the picked image file from storage.
        assertFalse(new File(first).exists()); // removed from the gallery
        Database dbase = new Database();
        dbase.openDbase(Environment.getExternalStorageDirectory().getAbsolutePath() + "/pinglundi/dbase/");
        // The vote is also written to the local database under the same directory the app uses, so
        // isVoteWeixin returns 1 for task 11 and this account.
        assertEquals(1, dbase.isVoteWeixin(11, "wx_zhang1"));
        dbase.closeDbase();

        ListView list = host.page(TaskActivity.class).findViewById(R.id.weixinlistview);
        boolean counted = false;
        for (int i = 0; i < list.getCount(); i++) {
            // The task row's title now ends with the vote count (1), and the markers show no 加价
            // change for task 11.
            counted |= ((Map<?, ?>) list.getItemAtPosition(i)).get("title").toString().startsWith("投票三号【投票,加价】(1次)");
        }
        assertTrue(counted);
    }

    @Test
    public void refusedSaveAndFailedUploadAreTold() throws Exception {
        // codes[i] must produce tips[i]. Codes 6 and 7 share one message, 987654321 has a message
        // of its own, and 99 gets a different failure text from 0.
        int[] codes = { 0, 2, 3, 4, 5, 6, 7, 987654321, 99 };
        String[] tips = { "提交失败，请稍后再试", "您未用该微信账号申请此任务", "该微信账号已做过此任务", "该任务已不存在",
                "截图未上传完整，请重新提交", "提交的数据有误", "提交的数据有误", "提交超时，请稍后查看结果", "提交失败" };
        for (int i = 0; i < codes.length; i++) {
            Intent reply = new Intent("android.intent.action.SCREEN_BROADCAST");
            reply.putExtra("INTMSG", 45).putExtra("INTRES", codes[i]).putExtra("STRJSN", "{}");
            screen.sendBroadcast(reply);
            // sendBroadcast only queues the intent; pump runs the page's receiver before the toast
            // is read.
            host.pump();
            assertEquals(tips[i], Host.toast());
        }

        // A 20003 message with a negative INTRES counts as a failed upload. progtips shows picture
        // index 0 and the code -4, and commit is enabled again for another try.
        Intent failed = new Intent("android.intent.action.SCREEN_BROADCAST");
        failed.putExtra("INTMSG", 20003).putExtra("INTRES", -4).putExtra("STRJSN", "{}");
        screen.sendBroadcast(failed);
        host.pump();
        assertEquals("截图上传失败，请重新提交", Host.toast());
        assertEquals("截图[0]上传失败(-4)", text(R.id.progtips));
        assertTrue(screen.findViewById(R.id.btncommit).isEnabled());
    }
}
