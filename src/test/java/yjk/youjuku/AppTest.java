package yjk.youjuku;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import yjk.stub.ContentServer;
import yjk.stub.StartApp;
import yjk.youjuku.Manager.Detail_PhotoInfo;
import yjk.youjuku.Manager.List_PhotoInfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app from its launcher against the content server stand-in, as the start command does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static ContentServer s_server;
    MainActivity m_main;
    GridView m_grid;
    PhotoVIew m_view;

    @BeforeClass
    public static void StartServer() throws Exception {
        s_server = StartApp.StartServer();
    }

    @AfterClass
    public static void StopServer() {
        s_server.Stop();
    }

    @Before
    public void LaunchApp() throws Exception {
        m_main = (MainActivity) StartApp.Launch();
        m_grid = ((PullToRefreshGridView) m_main.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
    }

    @After
    public void DestroyLoader() throws Exception {
        // lets the tasks still queued finish here, not in the next test
        Settle();
        Serve(true);
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /** Waits for the app's queued tasks to end, then runs what they posted to the main thread. */
    static void Settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the gallery photo at pos and returns the intent the gallery started. */
    Intent TapPhoto(int pos) throws Exception {
        Await(() -> m_grid.getAdapter() != null && m_grid.getAdapter().getCount() == 20);
        m_grid.performItemClick(null, pos, pos);
        return shadowOf(m_main).getNextStartedActivity();
    }

    PhotoVIew Open(Intent it) {
        m_view = StartApp.Start(PhotoVIew.class, it);
        return m_view;
    }

    /** The pager's page showing position pos, or null. */
    View Page(int pos) {
        ViewPager pager = (ViewPager) m_view.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(pos).equals(pager.getChildAt(i).findViewById(R.id.image).getTag())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    Detail_PhotoInfo Cached(List_PhotoInfo p) {
        return ((DetailInfoCache) m_view.getApplication()).GetDetailInfoCache().get(p.ImageUrl.replaceAll("[^\\w]", ""));
    }

    /** The page at pos is up and its spinner is gone. */
    boolean Ended(int pos) {
        return Page(pos) != null && Page(pos).findViewById(R.id.loading).getVisibility() == View.GONE;
    }

    void AwaitShown(int pos) throws Exception {
        Await(() -> Ended(pos) && HasPhoto((ImageView) Page(pos).findViewById(R.id.image)));
    }

    /** The user leaves the main screen: it pauses and is destroyed, detaching its fragments. */
    void Leave() {
        new Instrumentation().callActivityOnPause(m_main);
        new Instrumentation().callActivityOnDestroy(m_main);
    }

    /** The app reaches the content server (up) or is refused (down). */
    static void Serve(boolean up) {
        System.setProperty("http.proxyPort", up ? Integer.toString(s_server.Port()) : "1");
    }

    ArrayList<ImageView> Tags() {
        RelativeLayout layout = (RelativeLayout) m_view.findViewById(R.id.imageSwitcherlayout);
        ArrayList<ImageView> tags = new ArrayList<ImageView>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getTag() instanceof String) {
                tags.add((ImageView) layout.getChildAt(i));
            }
        }
        return tags;
    }

    static void Await(BooleanSupplier done) throws Exception {
        assertTrue(StartApp.IdleUntil(done));
    }

    /** A loaded photo, not the 16 px placeholder. */
    static boolean HasPhoto(ImageView v) {
        Drawable d = v.getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
                && ((BitmapDrawable) d).getBitmap().getWidth() > 16;
    }

    /** A finger drag on a pull-to-refresh view: down from its top (up=false) or up from its bottom (up=true). */
    static void Pull(View ptr, boolean up) throws Exception {
        float y = up ? 300 : 100, dir = up ? -1 : 1;
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 100; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100, y + dir * (20 + 4 * i), 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 101, MotionEvent.ACTION_UP, 100, y + dir * 420, 0));
    }
}
