/*
 * Runs SockThread against an in-process TaskServer under Robolectric. Every Handler message is
 * recorded as (what, arg1, arg2), and the test polls until the expected ones arrive. Each test
 * gets a fresh server in setUp, and tearDown logs out and stops it. Messages posted to the main
 * looper are handled only when until idles that looper, so every check on messages has to go
 * through until. count matches what and arg1 only and ignores arg2.
 */
package com.example.sock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.pinglundi.R;
import com.example.stubs.TaskServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SockThreadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String ip = app.getString(R.string.server_ip);
    private final int port = app.getResources().getInteger(R.integer.server_port);
    private final List<int[]> messages = new ArrayList<>();
    /**
     * SockThread's threads only queue messages on the main looper. handleMessage runs when until
     * idles the looper on the test thread, and that is the only place messages grows.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(new int[] { msg.what, msg.arg1, msg.arg2 });
        }
    };
    private final SockThread sock = new SockThread();
    private TaskServer server;

    @Before
    public void setUp() throws Exception {
        server = new TaskServer(app);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        sock.userLogout();
        server.stop();
    }

    private int count(int what, int arg1) {
        int n = 0;
        for (int[] msg : messages) {
            if (msg[0] == what && msg[1] == arg1) n++;
        }
        return n;
    }

    /**
     * Checks the condition at least once, even when millis is 0. Each round idles the main looper
     * first, so handled messages are counted before the check, and then sleeps 50 ms. A limit of
     * 5000 gives about 100 rounds before it returns false.
     */
    private boolean until(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private void login(String acco, String pswd) {
        assertEquals(1, sock.userLogin(handler, ip, port, acco, pswd, "android-id", new JSONArray()));
    }

    @Test
    public void loginFetchesListsAndKeepsPushes() throws Exception {
        login("zhangsan", "123456");
        assertTrue(until(5000, () -> count(2, 1) == 1 && count(13, 1) == 1 && count(4, 1) == 1
                && count(42, 1) == 1 && count(38, 1) == 1));
        // These values come from the server's data file, as TaskServer answers them for the
        // logged-in user.
        assertEquals(1001, sock.getUser().getInt("userid"));
        assertEquals(2, sock.getVoteMax());
        assertEquals(1, sock.getWixi().getInt("able"));
        assertEquals(4, sock.getTaskView().length());
        assertEquals(6, sock.getWeixinView().length());
        assertEquals(3, sock.getWeixinUser().length());

        // A WeChat change is pushed as 43 while size stays above 0 and as 44 when it reaches 0. A
        // comment task change is pushed as 5 or 6 in the same way. So each size-0 change drops one
        // item from its view: 6 to 5 and 4 to 3.
        server.changeWixi(11, "price", 45);
        server.changeWixi(12, "size", 0);
        server.changeTask(1, "price", 13);
        server.changeTask(2, "size", 0);
        assertTrue(until(5000, () -> count(43, 1) == 1 && count(44, 1) == 1 && count(5, 1) == 1 && count(6, 1) == 1));
        assertEquals(45, sock.getWeixinDetail(11).getInt("price"));
        assertEquals(5, sock.getWeixinView().length());
        assertEquals(13, sock.getTaskDetail(1).getInt("price"));
        assertEquals(3, sock.getTaskView().length());
    }

    @Test
    public void refusedLoginIsReportedWithoutUser() throws Exception {
        login("zhangsan", "wrong");
        assertTrue(until(5000, () -> count(2, 3) == 1));
        assertNull(sock.getUser());
        assertEquals(0, count(13, 1));
    }

    @Test
    public void registerRefusesTakenName() throws Exception {
        // The server keeps registered users in memory while it runs. So the second register of the
        // same name, sent from a new SockThread, is answered with rst 2 as arg1 of 33.
        assertEquals(1, sock.register(handler, ip, port, "zhaoliu", "pw", "赵六", "13800000000", ""));
        assertTrue(until(5000, () -> count(33, 1) == 1));
        SockThread again = new SockThread();
        again.register(handler, ip, port, "zhaoliu", "pw", "赵六", "13800000000", "");
        assertTrue(until(5000, () -> count(33, 2) == 1));
        again.userLogout();
    }

    @Test
    public void reconnectsAfterTheServerDropsAndLogsOut() throws Exception {
        login("zhangsan", "123456");
        assertTrue(until(5000, () -> count(13, 1) == 1));
        // Closes the server side of every connection without stopping the server, so SockThread
        // can connect again.
        server.dropClients();
        // reconnects as an automatic login: connected again and the user fetched again, no new 2
        assertTrue(until(15000, () -> count(10008, 1) == 2 && count(13, 1) == 2));
        // Of the two 10008 connects, exactly one carries arg2 1, so the test tells the reconnect
        // from the first connect by arg2.
        assertEquals(1, messages.stream().filter(m -> m[0] == 10008 && m[1] == 1 && m[2] == 1).count());
        assertEquals(1, count(2, 1));

        sock.userLogout();
        // After logout, sendBeat reports 0.
        assertEquals(0, sock.sendBeat());
    }

    @Test
    public void loginAfterGivingUpConnectsAgain() throws Exception {
        server.stop();
        login("zhangsan", "123456");
        // With no server listening, the login ends after three failed connects, each reported as
        // 10008 with arg1 0.
        assertTrue(until(15000, () -> count(10008, 0) == 3));
        Thread.sleep(500); // the three threads have ended
        // stop closed the sockets, so a new TaskServer binds the same ports again.
        server = new TaskServer(app);
        server.start();
        // The second login has to succeed, so a userLogin after giving up starts connecting anew.
        login("zhangsan", "123456");
        assertTrue(until(5000, () -> count(2, 1) == 1));
    }

    @Test
    public void unansweredCommandTimesOutWhileHeartbeatsGoOn() throws Exception {
        login("zhangsan", "123456");
        assertTrue(until(5000, () -> count(13, 1) == 1));
        sock.getUserInfo(); // the server does not answer 13
        // The test expects the unanswered 13 to end as a message 13 whose arg1 is 987654321, so
        // the wait exceeds the client's timeout.
        assertTrue(until(35000, () -> count(13, 987654321) == 1));
        // beats counts cmd 1 requests, so at least one heartbeat reached the server during that
        // wait.
        assertTrue(server.beats >= 1);
    }
}
