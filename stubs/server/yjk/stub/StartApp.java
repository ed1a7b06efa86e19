package yjk.stub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;


import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import yjk.youjuku.Manager.List_PhotoInfo;
import yjk.youjuku.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the app's host here. main() starts the content server stand-in, points the
 * JVM's HTTP proxy at it, and runs start() under Robolectric, which starts the app's launcher intent and
 * prints what the first screen shows. Launch and IdleUntil are the host's part, shared with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static ContentServer StartServer() throws Exception {
        ContentServer server = new ContentServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.Port()));
        return server;
    }

    /** Starts the package's launcher intent, as the phone's launcher does. */
    public static Activity Launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent it = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> cls = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
        return Start(cls, it);
    }

    /** Starts an activity from the intent that the app itself handed to startActivity. */
    public static <T extends Activity> T Start(Class<T> cls, Intent it) {
        ActivityController<T> c = Robolectric.buildActivity(cls, it).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Runs the main looper until the condition holds; false after ten seconds. */
    public static boolean IdleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void start() throws Exception {
        Activity main = Launch();
        GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
        IdleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        System.out.println("== 屏幕内容 ==");
        for (int id : new int[]{R.id.tabGallery, R.id.tabStrategy, R.id.tabVideo}) {
            System.out.println("标签: " + ((TextView) main.findViewById(id)).getText());
        }
        for (int id : new int[]{R.id.cbxRoom, R.id.cbxStyle, R.id.cbxOrder}) {
            System.out.println("筛选: " + ((TextView) main.findViewById(id)).getText());
        }
        ListAdapter ad = grid.getAdapter();
        System.out.println("图库照片数: " + (ad == null ? 0 : ad.getCount()));
        for (int i = 0; ad != null && i < Math.min(5, ad.getCount()); i++) {
            System.out.println("照片" + (i + 1) + ": " + ((List_PhotoInfo) ad.getItem(i)).ImageUrl);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        ContentServer server = StartServer();
        Result r = JUnitCore.runClasses(StartApp.class);
        for (Failure f : r.getFailures()) {
            System.out.println(f.getTrace());
        }
        server.Stop();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
