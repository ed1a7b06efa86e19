/*
 * Shows an article page in a WebView, taking the URL from the "AticleUrl" extra. Links containing
 * the site host stay in the WebView, and any other link goes to an external app through an
 * ACTION_VIEW intent. The on-screen back button and the hardware back key step back through
 * WebView history first and only then leave. The close icon destroys the WebView and finishes.
 * m_view is assigned only inside GetArticleFromUrl, which onCreate calls when the extra is
 * present; the lifecycle and key handlers all use that field.
 */
package yjk.youjuku;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import yjk.youjuku.Manager.ActivityManager;

public class StrategyArticleView extends Activity {
	private WebView m_view;
	private ImageView m_closeview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strategy_article_view);
		ActivityManager.getInstance().addActivity(this);
		
		findViewById(R.id.articleret).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps back one page in the WebView; only from the first page does it close the
				// screen.
				if(m_view.canGoBack())
					m_view.goBack();
				else
					finish();
				
			}
		});
		
		m_closeview = (ImageView) findViewById(R.id.closewebview);
		m_closeview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The WebView is destroyed before finish(), so leaving through this icon does not
				// keep the page's resources.
				m_view.destroy();
				finish();
			}
		});
		
		if(getIntent().getExtras().containsKey("AticleUrl"))
		{
			// The extra is read as Serializable and turned into a String with toString.
			GetArticleFromUrl(getIntent().getExtras().getSerializable("AticleUrl").toString());
		}
		
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Restarts the WebView timers and media that onPause paused.
	    m_view.onResume();
	    MobclickAgent.onResume(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_strategy_article_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		m_view.onPause();//暂停页面中的视频和动画，不重新加载，保留阅读位置
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public boolean GetArticleFromUrl(String Url)
	{
		m_view = (WebView)findViewById(R.id.webviewarticle);
		// Clearing history and cache makes the requested article the start of navigation, so
		// canGoBack is false on it.
		m_view.clearHistory();
		m_view.clearCache(true);
		m_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		m_view.getSettings().setJavaScriptEnabled(true);
		m_view.setWebViewClient(new WebViewClient(){  
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
            	// Links on the site stay in the WebView; all others open in an external app
            	if(url.contains("m.decor-site.example"))
            	{
            		view.loadUrl(url);
            	}
            	else
            	{
            		Intent intent = new Intent();
            		intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {//没有能打开这个链接的应用
                        System.out.println(ex.toString());
                    }
            	}
				// Returning true stops the WebView's own navigation; the in-site branch has
				// already called loadUrl itself.
				return true;     
            }  
        }); 
		m_view.loadUrl(Url);
		return true;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Only the first down event of the back key is handled, so holding the key does not
         // rewind several pages.
         if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                   && event.getRepeatCount() == 0) {
             if (m_view.canGoBack()) {
            	 m_view.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
     }

}
