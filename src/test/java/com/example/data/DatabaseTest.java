package com.example.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final String dir = RuntimeEnvironment.getApplication().getCacheDir() + "/pinglundi/dbase/";
    private final Database dbase = new Database();

    @Before
    public void setUp() {
        dbase.openDbase(dir);
    }

    @After
    public void tearDown() {
        dbase.closeDbase();
    }

    private void vote(int taskId, int userId, String acco) throws Exception {
        dbase.saveWeixinVote(new JSONObject().put("taskid", taskId).put("userid", userId).put("wixiacco", acco).put("price", 24));
    }

    @Test
    public void votesAreCountedPerTaskAccountDayAndLink() throws Exception {
        vote(11, 1001, "wx_zhang1");
        vote(11, 1001, "wx_zhang2");
        vote(14, 1001, "wx_zhang1");
        dbase.saveWeixinTask(11, "投票三号", "http://mp.weixin.qq.com/s/vote11", 0);
        dbase.saveWeixinTask(14, "关注", "http://www.example.com/follow14", 0);

        assertEquals(1, dbase.isVoteWeixin(11, "wx_zhang1"));
        assertEquals(0, dbase.isVoteWeixin(12, "wx_zhang1"));
        assertEquals(2, dbase.readWeixinVote(1001, 11).length());
        assertEquals(0, dbase.readWeixinVote(1002, 11).length());

        long now = System.currentTimeMillis() / 1000;
        assertEquals(1, dbase.readWeixinVoteMax("wx_zhang1", "http://mp.weixin.qq.com/", now - 60, now + 60));
        assertEquals(0, dbase.readWeixinVoteMax("wx_zhang1", "http://mp.weixin.qq.com/", now - 7200, now - 3600));
        assertEquals(0, dbase.readWeixinVoteMax("wx_zhang3", "http://mp.weixin.qq.com/", now - 60, now + 60));
    }

    @Test
    public void blackListsAreSeparate() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "pinglundi.db"), null);
        db.execSQL("INSERT INTO blacktask (userid, creatorid) VALUES (1001, 2001)");
        db.execSQL("INSERT INTO blackweixin (userid, creatorid) VALUES (1001, 3002)");
        db.close();

        assertTrue(dbase.isBlackTask(1001, 2001));
        assertFalse(dbase.isBlackTask(1002, 2001));
        assertFalse(dbase.isBlackWeixin(1001, 2001));
        assertTrue(dbase.isBlackWeixin(1001, 3002));
    }
}
