/*
 * Runs each test in paused looper mode, so nothing posted to the main thread runs until a test
 * idles the looper; waitUntil is how tests let Retrofit callbacks through. startServer and
 * stopServer give every test its own stub server. API_END_POINT and API_MEDIA are static and
 * rewritten in each startServer, so answerHttpErrors lasts only until the next test starts. The
 * static helpers start activities, read the next started intent, lay out list rows, imitate a
 * pull-to-refresh and search view trees.
 */
package com.obralia.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import com.obralia.template.common.Connector;
import com.obralia.template.member.connect.MemberService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Base of the app's tests: each test gets a fresh server stand-in on a free port, and the app's
 * Connector points at it (the Application has already run Config and Connector by then).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {
    /**
     * The stub server running for the current test; subclasses reach it through this field.
     */
    protected StubServer server;

    @Before
    public void startServer() {
        SoLoader.setInTestMode();
        server = new StubServer(Paths.get("stubs/server/seed.json"));
        // Port 0 asks for any free port, and start returns the port it bound, so the endpoints
        // below use that number.
        int port = server.start(0);
        // The trailing slash is needed because Retrofit rejects a base URL that does not end in
        // one. API_MEDIA is built without it.
        Connector.API_END_POINT = "http://127.0.0.1:" + port + "/";
        Connector.API_MEDIA = "http://127.0.0.1:" + port;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** From now on every call of the app gets an HTTP error status (404) with no body that Retrofit parses. */
    public static void answerHttpErrors() {
        Connector.API_END_POINT += "missing/";
    }

    /**
     * Runs the main looper until the condition holds, so that Retrofit's callbacks arrive.
     */
    public static void waitUntil(Callable<Boolean> condition) {
        // Each round drains the main looper, tests the condition, then sleeps 20 ms so network
        // threads can move on. The whole wait gives up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // A null result counts as false.
                if (Boolean.TRUE.equals(condition.call()))
                    return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception thrown by the condition, or an interrupted sleep, fails the test with
            // that exception as the cause.
            throw new AssertionError(e);
        }
        fail("condition not met in 10 s");
    }

    /**
     * Signs in through the app's own v1/login call and keeps the token as the login screens do.
     */
    public static void login(String email, String password) throws Exception {
        MemberService.LoginRequest request = new MemberService.LoginRequest();
        request.setEmail(email);
        request.setPassword(password);
        // execute runs the call synchronously on the test thread, so no looper idling is needed
        // here.
        MemberService.LoginResults results = Connector.getInstance().getRetrofit()
                .create(MemberService.API.class).loginWithEmailPassword(request).execute().body();
        assertEquals("ok", results.getStatus());
        Connector.getInstance().setAccessToken(results.getResults().getAccessToken());
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, post-create, resume and becoming
        // visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the screen started, checked to be of the given class. */
    public static Intent next(Activity from, Class<?> expected) {
        // Robolectric removes the intent it returns from its queue, so the next call sees the
        // following start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycleView);
    }

    /** The row view at an adapter position, after laying the list out on a tall screen. */
    public static View row(RecyclerView list, int position) {
        // The tall 1080 by 20000 layout makes every row bind, because a holder is found only for
        // positions that are laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What a pull on the list does once it lets go: the spinner shows and the refresh listener runs. */
    public static void pull(SwipeRefreshLayout refresh) throws Exception {
        // The listener field is private, so it is read by reflection. setRefreshing(true) shows
        // the spinner but does not call the listener, which is why the listener is called directly
        // next.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view of the type in the tree. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and pre-order: the root itself counts, children are searched in order, and
        // null is returned when no view matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
