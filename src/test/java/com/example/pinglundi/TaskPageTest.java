/*
 * Checks the task page: the order, marks and colours of both lists and how they follow server
 * pushes, switching between lists, the blacklist and applied-task checks on looking at a task, and
 * the back key. Local data is prepared before login, through the app's Database in the directory
 * the app uses and through raw SQL for blacklist rows.
 */
package com.example.pinglundi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.example.data.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskPageTest {

    @Rule
    public final Host host = new Host();
    /**
     * Must be the directory the app opens, or the prepared rows would not be seen.
     */
    private final String dbDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pinglundi/dbase/";

    private List<String> rows(int listId, String key) {
        ListView list = host.page(TaskActivity.class).findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(((Map<?, ?>) list.getItemAtPosition(i)).get(key).toString());
        return rows;
    }

    private void blacklist(String table, int creatorId) {
        Database dbase = new Database();
        // The database is opened and closed through Database first; the raw insert below relies on
        // the file and table being in place.
        dbase.openDbase(dbDir);
        dbase.closeDbase();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dbDir, "pinglundi.db"), null);
        // 1001 is the logged-in user's id here, matching the userid used in the saved votes and
        // the picture names.
        db.execSQL("INSERT INTO " + table + " (userid, creatorid) VALUES (1001, " + creatorId + ")");
        db.close();
    }

    @Test
    public void commentListIsSortedMarkedAndFollowsPushes() throws Exception {
        host.loginToTasks("zhangsan", "123456");
        assertTrue(host.until(() -> rows(R.id.tasklistview, "title").size() == 4));
        // Rows are sorted with the 加价 task first and the 低价 task last; each row's colour is paired
        // by position, red for 加价 and grey for 低价.
        assertEquals(List.of("评论手机[加价]", "评论电脑", "评论相机", "评论书籍[低价]"), rows(R.id.tasklistview, "title"));
        assertEquals(List.of(String.valueOf(Color.RED), String.valueOf(Color.BLACK), String.valueOf(Color.BLACK),
                String.valueOf(Color.GRAY)), rows(R.id.tasklistview, "color"));

        // After the two pushes, one row leaves the list and no remaining row keeps a mark.
        host.server.changeTask(3, "price", 10);
        host.server.changeTask(1, "size", 0);
        assertTrue(host.until(() -> rows(R.id.tasklistview, "title").size() == 3));
        assertEquals(List.of("评论电脑", "评论相机", "评论书籍"), rows(R.id.tasklistview, "title"));
    }

    @Test
    public void weixinListMarksTypesCountsVotesAndFollowsPushes() throws Exception {
        Database dbase = new Database();
        dbase.openDbase(dbDir);
        dbase.saveWeixinVote(new JSONObject().put("taskid", 11).put("userid", 1001).put("wixiacco", "wx_zhang1"));
        dbase.saveWeixinVote(new JSONObject().put("taskid", 14).put("userid", 1001).put("wixiacco", "wx_zhang1"));
        dbase.saveWeixinVote(new JSONObject().put("taskid", 14).put("userid", 1001).put("wixiacco", "wx_zhang2"));
        dbase.closeDbase();

        // the server's list reaches the new task page before the page's load is answered
        host.hold = "load";
        host.login("zhangsan", "123456");
        assertTrue(host.until(() -> host.front.get() instanceof TaskActivity));
        // Counted before the extra query, so the wait sees a new 42 message and not an old one.
        int lists = host.heard("TASK", 42).size();
        host.app.startService(new Intent(host.app, MainService.class).putExtra("STARTQUERY", "getWixiList"));
        assertTrue(host.until(() -> host.heard("TASK", 42).size() > lists));
        host.hold = null;
        host.held.forEach(host.app::startService);
        assertTrue(host.until(() -> host.heard("TASK", 38).stream().anyMatch(i -> i.getStringExtra("STRJSN").length() > 2)));
        host.front.pause().resume(); // shown again once the accounts are known
        host.pump();
        // 16 is full; 14 is grey, done by both verified accounts
        assertEquals(List.of("分享文章【分享】", "投票三号【投票,加价】(1次)", "文章点赞【微信点赞,加价】",
                "关注公众号【微信关注】(2次)", "加好友【无需验证加好友】"), rows(R.id.weixinlistview, "title"));
        // Index 3 is the row done by both verified accounts, (2次), which is marked grey.
        assertEquals(String.valueOf(Color.GRAY), rows(R.id.weixinlistview, "color").get(3));

        // After these pushes two rows leave, and task 11 loses its 加价 mark while keeping its vote
        // count.
        host.server.changeWixi(11, "price", 20);
        host.server.changeWixi(12, "size", 0);
        host.server.changeWixi(13, "apply", 1);
        assertTrue(host.until(() -> rows(R.id.weixinlistview, "title").size() == 3));
        assertEquals(List.of("投票三号【投票】(1次)", "文章点赞【微信点赞,加价】", "关注公众号【微信关注】(2次)"),
                rows(R.id.weixinlistview, "title"));
    }

    @Test
    public void buttonsSwitchLists() throws Exception {
        TaskActivity task = host.loginToTasks("zhangsan", "123456");
        task.findViewById(R.id.btnweixin).performClick();
        assertEquals(View.GONE, task.findViewById(R.id.laytask).getVisibility());
        assertEquals(View.VISIBLE, task.findViewById(R.id.layweixin).getVisibility());
        task.findViewById(R.id.btntask).performClick();
        assertEquals(View.VISIBLE, task.findViewById(R.id.laytask).getVisibility());
        assertEquals(View.GONE, task.findViewById(R.id.layweixin).getVisibility());
    }

    @Test
    public void lookingAtCommentTaskChecksBlackListThenRecordsIt() throws Exception {
        // Only rows from creator 2001 are blocked: looking at task 1 is refused and task 2 is not.
        blacklist("blacktask", 2001);
        host.loginToTasks("zhangsan", "123456");
        host.look(R.id.tasklistview, R.id.tasklook, 1);
        assertEquals("该任务的发布者在您的黑名单中", Host.toast());
        // The refusal happens before any looktask query reaches the service.
        assertTrue(host.sent("looktask").isEmpty());

        host.look(R.id.tasklistview, R.id.tasklook, 2);
        assertEquals(2, host.sent("looktask").get(0).getIntExtra("TASKID", 0));
        assertTrue(host.front.get() instanceof TaskActivity); // the comment page is not in this part
    }

    @Test
    public void lookingAtWeixinTaskChecksBlackListAndApplyThenOpensIt() throws Exception {
        blacklist("blackweixin", 3002);
        TaskActivity task = host.loginToTasks("zhangsan", "123456");
        task.findViewById(R.id.btnweixin).performClick();
        host.look(R.id.weixinlistview, R.id.weixinlook, 12);
        assertEquals("该微信任务的发布者在您的黑名单中", Host.toast());
        assertTrue(host.front.get() instanceof TaskActivity);

        ScreenActivity screen = host.openWixi(11);
        host.choose("wx_zhang1");
        host.apply();
        assertTrue(host.until(() -> screen.findViewById(R.id.secview).getVisibility() == View.VISIBLE));
        // Back after applying returns to the task page while the apply stays in force.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.pump();
        host.look(R.id.weixinlistview, R.id.weixinlook, 14);
        // Looking at a different weixin task is refused while one apply is open, and the page does
        // not change.
        assertEquals("您已申请了其它微信任务，请先完成或放弃", Host.toast());
        assertTrue(host.front.get() instanceof TaskActivity);
    }

    @Test
    public void backKeyPutsTheAppInTheBackground() throws Exception {
        TaskActivity task = host.loginToTasks("zhangsan", "123456");
        task.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.pump();
        // Back on the task page sends the app to the background instead of closing it, which is
        // checked through MainActivity's shadow.
        assertTrue(shadowOf(host.page(MainActivity.class)).isTaskMovedToBack());
    }
}
