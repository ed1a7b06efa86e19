/*
 * Shows the page whose URL the starting intent carries under "url", in a WebView with JavaScript
 * on. Links open inside that view, and Back walks its history before closing the screen.
 */
package yjk.youjuku;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.umeng.analytics.MobclickAgent;

import yjk.youjuku.Manager.ActivityManager;

/**
 * Shows a goods page in a WebView. The URL comes from the intent extra "url".
 */
public class CommodityDetail extends Activity {
    private WebView m_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commodity_detail);
        // Adds this screen to the process-wide list kept by ActivityManager.
        ActivityManager.getInstance().addActivity(this);
        m_view = (WebView) findViewById(R.id.webviewcommodity);
        m_view.getSettings().setJavaScriptEnabled(true);
        // Without a client of its own, a WebView hands link clicks to an outside browser; a plain
        // WebViewClient keeps navigation in this view.
        m_view.setWebViewClient(new WebViewClient());
        // Throws if the intent has no extras or no "url" entry; toString lets any Serializable
        // value serve as the address.
        m_view.loadUrl(getIntent().getExtras().getSerializable("url").toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while the view has history; otherwise the default handling closes
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && m_view.canGoBack()) {
            m_view.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
