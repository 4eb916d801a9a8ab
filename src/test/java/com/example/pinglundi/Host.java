/*
 * A JUnit rule that starts the app for each test. before() starts the TaskServer, registers the
 * gallery provider and a receiver that records every SCREEN and TASK broadcast, then shows
 * MainActivity. Robolectric only records the services and activities the app starts. pump() hands
 * those records on: service intents go to a single MainService controller, and activity intents go
 * to one ActivityController per class, with front tracking the visible page. The user-action
 * helpers (login, look, choose, apply, pick) all end with pump, and until() repeats pump while
 * background work finishes.
 */
package com.example.pinglundi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.example.stubs.GalleryProvider;
import com.example.stubs.TaskServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Does the host's part for tests: starts the stand-ins, hands started services and activities on. */
class Host extends ExternalResource {

    Application app;
    TaskServer server;
    /**
     * One controller per activity class, so starting a class again brings back the existing page
     * instead of building a second one. A test may remove an entry so that the next start builds a
     * new page.
     */
    final Map<Class<?>, ActivityController<? extends Activity>> pages = new HashMap<>();
    /**
     * Every intent handed to MainService, in order. Intents kept back by hold are not included
     * until they are started again.
     */
    final List<Intent> sent = new ArrayList<>();
    /**
     * Every broadcast the receiver caught, in arrival order, including broadcasts a test sends
     * itself to a page.
     */
    final List<Intent> heard = new ArrayList<>();
    /**
     * Null until the first start. It is destroyed and cleared when a stop is recorded, so the next
     * start creates a new service.
     */
    ServiceController<MainService> service;
    ActivityController<? extends Activity> front;
    /** A STARTQUERY that pump keeps back in held, as a slow phone answers it late. */
    String hold;
    /**
     * Held intents are never started by pump; a test clears hold and starts them again itself.
     */
    final List<Intent> held = new ArrayList<>();
    /**
     * Grows across service instances, so every onStartCommand gets a new id.
     */
    private int startId = 0;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The storage is marked mounted so that the app's database and files, and shot(), can be
        // written under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TaskServer(app);
        server.start();
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_BROADCAST");
        filter.addAction("android.intent.action.TASK_BROADCAST");
        // Registered on the application context, so broadcasts are recorded whichever page they
        // are meant for and whether or not that page is alive.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // MainActivity goes through show, so it becomes front and is kept in pages like any later
        // page.
        show(new Intent(app, MainActivity.class));
    }

    @Override
    protected void after() {
        // Every page except front is destroyed. Front is then taken through pause, stop and
        // destroy in Android's order, and the get() comparison keeps it from being destroyed
        // twice.
        for (ActivityController<? extends Activity> page : pages.values()) {
            if (page.get() != front.get()) page.destroy();
        }
        front.pause().stop().destroy();
        // Lets work posted during teardown, and any services it starts, run before the server is
        // stopped.
        pump();
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T page(Class<T> cls) {
        // Returns the live activity. It throws if the class was never shown or was removed from
        // pages.
        return (T) pages.get(cls).get();
    }

    /** Runs posted work and hands on each started service and activity, as Android would. */
    void pump() {
        // Runs first so that work posted by a click can start services before the queues are read.
        shadowOf(Looper.getMainLooper()).idle();
        boolean more = true;
        // Repeats until a full round hands on nothing, because a service command or a new page can
        // post work that starts more services or activities.
        while (more) {
            more = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Every started service intent must carry STARTQUERY; with hold null, no intent is
                // held.
                if (intent.getStringExtra("STARTQUERY").equals(hold)) {
                    held.add(intent);
                    continue;
                }
                // The service is created with the first intent, and later intents are extra
                // onStartCommand calls on the same instance.
                if (service == null) service = Robolectric.buildService(MainService.class, intent).create();
                sent.add(intent);
                service.withIntent(intent).startCommand(0, ++startId);
                more = true;
            }
            // A recorded stop is checked once per round, after that round's starts, and destroys
            // the whole service.
            if (shadowOf(app).getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // Intents without a component, such as the gallery pick, are dropped without
                // opening a page, but they still count as work for another round.
                if (intent.getComponent() != null) show(intent);
                more = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Brings a page to front in Android's callback order: pause the old front, create the new page
     * (or restart and resume it), then stop the old front.
     */
    private void show(Intent intent) {
        Class<?> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> page = pages.get(cls);
        // Restarting the page that is already in front does nothing, so it is never paused and
        // stopped by itself.
        if (page == front && page != null) return;
        if (front != null) front.pause();
        if (page == null) {
            // setup() takes a new page through create, start and resume with the starting intent.
            // A page brought back by restart keeps its first intent.
            page = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup();
            pages.put(cls, page);
        } else {
            page.restart().resume();
        }
        if (front != null) front.stop();
        front = page;
    }

    /** Pumps until the condition holds or ten seconds have passed; returns the condition. */
    boolean until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds of wall time. The 50 ms sleeps between pumps give real
        // threads, such as the server's, time to answer.
        long end = System.currentTimeMillis() + 10000;
        pump();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            pump();
        }
        // Checked once more, so the result reflects the state after the last pump even when time
        // ran out.
        return condition.getAsBoolean();
    }

    /** The queries handed to MainService with this STARTQUERY. */
    List<Intent> sent(String query) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : sent) {
            // Calling equals on the query means an intent without STARTQUERY is skipped, not a
            // failure.
            if (query.equals(intent.getStringExtra("STARTQUERY"))) found.add(intent);
        }
        return found;
    }

    /** The messages that MainService sent to the page of this action with this INTMSG. */
    List<Intent> heard(String page, int msg) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : heard) {
            // Matched by action suffix, so "SCREEN" selects SCREEN_BROADCAST and "TASK" selects
            // TASK_BROADCAST. A missing INTMSG reads as 0.
            if (intent.getAction().endsWith(page + "_BROADCAST") && intent.getIntExtra("INTMSG", 0) == msg) found.add(intent);
        }
        return found;
    }

    static String toast() {
        // Only the latest toast is kept, so when one action shows two toasts, only the second can
        // be checked.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in and waits for the task page's WeChat list and the user's WeChat accounts. */
    TaskActivity loginToTasks(String acco, String pswd) throws InterruptedException {
        login(acco, pswd);
        // Waits for three things: the task page in front, a non-empty weixin list, and a 38
        // message whose JSON is longer than two characters, meaning more than an empty object or
        // array.
        if (!until(() -> front.get() instanceof TaskActivity
                && ((ListView) page(TaskActivity.class).findViewById(R.id.weixinlistview)).getCount() > 0
                && heard("TASK", 38).stream().anyMatch(i -> i.getStringExtra("STRJSN").length() > 2))) {
            throw new AssertionError("no task page");
        }
        return page(TaskActivity.class);
    }

    /** Clicks the look icon of a task in one of the task page's lists. */
    void look(int listId, int lookId, int taskId) {
        ListView list = page(TaskActivity.class).findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Map<?, ?>) list.getItemAtPosition(i)).get("taskid").equals(taskId)) {
                // The row view is built fresh from the adapter, so the icon can be clicked without
                // the list being laid out.
                list.getAdapter().getView(i, null, list).findViewById(lookId).performClick();
                pump();
                return;
            }
        }
        // Reached when no row's taskid equals the boxed Integer, including when the row stores the
        // id as another type.
        throw new AssertionError("task " + taskId + " not listed");
    }

    /** Looks at a WeChat task from the task page and waits for the SCREEN page to show it. */
    ScreenActivity openWixi(int taskId) throws InterruptedException {
        // The weixin list is shown before the look icon is clicked in it.
        page(TaskActivity.class).findViewById(R.id.btnweixin).performClick();
        look(R.id.weixinlistview, R.id.weixinlook, taskId);
        if (!until(() -> front.get() instanceof ScreenActivity
                && ((EditText) page(ScreenActivity.class).findViewById(R.id.descr)).getText().length() > 0)) {
            throw new AssertionError("no SCREEN page");
        }
        return page(ScreenActivity.class);
    }

    /** Chooses a WeChat account on the SCREEN page. */
    void choose(String acco) {
        Spinner spinner = page(ScreenActivity.class).findViewById(R.id.seleacco);
        for (int i = 0; i < spinner.getCount(); i++) {
            // If several items match, the last one wins; if none match, the selection is left
            // unchanged.
            if (acco.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        pump();
    }

    /** Opens the SCREEN page's menu, which is how the user applies. */
    void apply() {
        // Applying is reached by calling onMenuOpened directly with feature 0 and a null menu.
        page(ScreenActivity.class).onMenuOpened(0, null);
        pump();
    }

    /** Writes a screenshot of this size into the phone's storage and returns its path. */
    static String shot(String name, int width, int height) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Every shot has the same uniform fill, so size is the only difference between shots.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The user picks the image at this path in the gallery for screenshot n. */
    void pick(int n, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        // The row is inserted into the provider registered in before(), and its URI is returned as
        // the pick result without any picker activity running.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The request code is the slot number, matching code 1, which the first pick button starts
        // its picker with.
        page(ScreenActivity.class).onActivityResult(n, Activity.RESULT_OK, new Intent().setData(uri));
        pump();
    }

    /** Logs in from the start page with the given account and password. */
    void login(String acco, String pswd) {
        // MainActivity must still be in pages; the fields are filled directly, then login is
        // clicked.
        MainActivity main = page(MainActivity.class);
        ((EditText) main.findViewById(R.id.account)).setText(acco);
        ((EditText) main.findViewById(R.id.password)).setText(pswd);
        main.findViewById(R.id.btnlogin).performClick();
        pump();
    }
}
