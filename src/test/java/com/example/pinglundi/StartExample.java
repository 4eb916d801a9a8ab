/*
 * Walks by hand through the main flow and prints each step: log in, list both task lists, open
 * task 11 and print its fields, choose an account and apply, pick two screenshots, then commit
 * while printing the upload progress. It ends by printing the size from the pushed task and the
 * weixin list after the vote. It asserts nothing, and until() only returns false on a timeout, so
 * a stall shows as missing output, not as a failure.
 */
package com.example.pinglundi;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, run by hand: mvn -B test -Dtest=StartExample. Robolectric is the phone and Host does
 * the host's part (hands started services and activities on); the stand-in server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static void print(Activity page, String label, int id) {
        System.out.println("  " + label + ": " + ((TextView) page.findViewById(id)).getText());
    }

    /**
     * Prints each row's title in list order; an empty list prints only the heading.
     */
    private static void printList(TaskActivity task, int id, String title) {
        ListView list = task.findViewById(id);
        System.out.println(title);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + ((Map<?, ?>) list.getItemAtPosition(i)).get("title"));
        }
    }

    @Rule
    public final Host host = new Host();

    @Test
    public void run() throws Exception {
        System.out.println("== log in as zhangsan");
        TaskActivity task = host.loginToTasks("zhangsan", "123456");
        printList(task, R.id.tasklistview, "== task page, comment tasks");
        printList(task, R.id.weixinlistview, "== task page, WeChat tasks");

        ScreenActivity screen = host.openWixi(11);
        System.out.println("== SCREEN page, task 11");
        print(screen, "price", R.id.price);
        print(screen, "time slot", R.id.timeslot);
        print(screen, "end", R.id.endtime);
        print(screen, "account", R.id.acco);
        print(screen, "address", R.id.address);
        print(screen, "text to send", R.id.send);
        print(screen, "description", R.id.descr);

        System.out.println("== choose wx_zhang1 and apply from the page menu");
        host.choose("wx_zhang1");
        host.apply();
        host.until(() -> screen.findViewById(R.id.btnimage1).isEnabled());
        System.out.println("  " + Host.toast() + "; countdown started, first picture button enabled");

        System.out.println("== pick two screenshots from the gallery and commit");
        host.pick(1, Host.shot("shot1.png", 520, 800));
        host.pick(2, Host.shot("shot2.png", 560, 800));
        screen.findViewById(R.id.btncommit).performClick();
        // A one-element array lets the lambda remember the last progress text it printed, so each
        // change is printed once.
        String[] progress = { "" };
        host.until(() -> {
            String now = ((TextView) screen.findViewById(R.id.progtips)).getText().toString();
            // Empty text is skipped, so cleared progress is not printed as a step.
            if (!now.equals(progress[0]) && !now.isEmpty()) System.out.println("  " + (progress[0] = now));
            return "提交成功".equals(Host.toast());
        });
        System.out.println("  " + Host.toast());
        host.until(() -> !host.heard("TASK", 43).isEmpty());
        // The latest 43 message is used, because more than one push may have arrived.
        String pushed = host.heard("TASK", 43).get(host.heard("TASK", 43).size() - 1).getStringExtra("STRJSN");
        System.out.println("  the server's task 11 now: " + new org.json.JSONObject(pushed).getInt("size") + " places");
        // task is the same TaskActivity kept in Host's pages since login, so its list reflects the
        // push.
        printList(task, R.id.weixinlistview, "== task page, WeChat tasks after the vote");
    }
}
