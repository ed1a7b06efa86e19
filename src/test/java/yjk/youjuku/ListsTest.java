/*
 * Tests the article and video tabs. Each list loads 20 rows, appends a final page of 5 on a pull
 * up, keeps its rows on a pull down, and opens the tapped row's page with its URL in an intent
 * extra. It also checks the article page's WebView handling of links, back and close. Lists and
 * their images must survive the fragment's view being remade and the screen being left. A refused
 * page request must leave a list as it was while the next pull still fetches that page.
 */
package yjk.youjuku;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import yjk.stub.StartApp;
import yjk.youjuku.Manager.ArticleListInfo;
import yjk.youjuku.Manager.VideoListInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListsTest extends AppTest {
    PullToRefreshListView m_ptr;
    ListView m_list;

    /** Taps a tab of the main screen and waits for its list's first page. */
    void ShowTab(int tab, int list) throws Exception {
        // The tap goes through MainActivity.onClick, so tab switching is exercised too.
        m_main.findViewById(tab).performClick();
        m_ptr = (PullToRefreshListView) m_main.findViewById(list);
        m_list = m_ptr.getRefreshableView();
        // 20 rows is the first page of either list.
        Await(() -> Rows() != null && Rows().getCount() == 20);
    }

    BaseAdapter Rows() {
        // The list view wraps the fragment's adapter in a HeaderViewListAdapter for its header
        // views, so row counts and items come from the unwrapped adapter.
        return m_list.getAdapter() == null ? null : (BaseAdapter) ((HeaderViewListAdapter) m_list.getAdapter()).getWrappedAdapter();
    }

    /** Pulls up from the list's end and waits until it holds count rows. */
    void PullUp(int count) throws Exception {
        // Uses the wrapped adapter's count, headers included, so the selection reaches the list's
        // end.
        m_list.setSelection(m_list.getAdapter().getCount() - 2);
        Await(() -> m_list.getLastVisiblePosition() >= m_list.getAdapter().getCount() - 2);
        Pull(m_ptr, true);
        // Requires that the pull really started a refresh, so a pull that never took cannot pass
        // just because the count already matches, as in PullUp(20).
        assertTrue(m_ptr.isRefreshing());
        Await(() -> Rows().getCount() == count && !m_ptr.isRefreshing());
    }

    /** Pulls down, then taps row i; returns the intent the list started. */
    Intent PullDownAndTap(int i) throws Exception {
        m_list.setSelection(0);
        // The top counts as reached once the first visible position is no later than the header
        // rows.
        Await(() -> m_list.getFirstVisiblePosition() <= m_list.getHeaderViewsCount());
        Pull(m_ptr, false);
        Await(() -> !m_ptr.isRefreshing());
        // performItemClick takes a list-view position, so the header count is added to the row
        // index.
        m_list.performItemClick(Rows().getView(i, null, m_list), i + m_list.getHeaderViewsCount(), 0);
        return shadowOf(m_main).getNextStartedActivity();
    }

    /** The fragment's view is destroyed and made again, the fragment kept. */
    void Remake(Fragment f) {
        // Detach destroys the fragment's view and attach builds it again; commitNow applies each
        // step at once.
        m_main.getFragmentManager().beginTransaction().detach(f).commitNow();
        m_main.getFragmentManager().beginTransaction().attach(f).commitNow();
    }

    /** The list's on-screen view of row i. */
    View Row(int i) {
        // Child views exist only for visible rows, so the index is shifted by the headers and the
        // first visible position; off-screen rows give null.
        return m_list.getChildAt(m_list.getHeaderViewsCount() + i - m_list.getFirstVisiblePosition());
    }

    String Text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void articlesListPagesAndOpenTheArticle() throws Exception {
        ShowTab(R.id.tabStrategy, R.id.StrategyList);
        ArticleListInfo first = (ArticleListInfo) Rows().getItem(0);
        View row = Row(0);
        assertEquals(first.ArticleTitle, Text(row, R.id.strategyTitle));
        assertEquals(first.FormatPublishTime, Text(row, R.id.strategyTime));
        Await(() -> HasPhoto((ImageView) Row(0).findViewById(R.id.strategyPhoto)));
        // A page of 20 plus a final 5 makes 25.
        PullUp(25);
        // Row 21 lies on the appended page, so tapping it after a refresh shows the refresh kept
        // those rows.
        Intent it = PullDownAndTap(21);
        assertEquals(25, Rows().getCount());
        // The article screen gets the row's ArticleDetailUrl under the extra key AticleUrl.
        assertEquals(StrategyArticleView.class.getName(), it.getComponent().getClassName());
        assertEquals(((ArticleListInfo) Rows().getItem(21)).ArticleDetailUrl, it.getStringExtra("AticleUrl"));
    }

    @Test
    public void videosListShowMonthDayAndVideoMarkAndOpenThePage() throws Exception {
        ShowTab(R.id.tabVideo, R.id.videoList);
        VideoListInfo v16 = (VideoListInfo) Rows().getItem(9);
        assertEquals("装修视频16", v16.VideoTitle);
        // Row 9's time shows month and day only, without zero padding.
        assertEquals("2-7", Text(Rows().getView(9, null, m_list), R.id.videoTime));
        ImageView pic = (ImageView) Row(0).findViewById(R.id.videoPhoto);
        // The picture slot shows the fixed imgvideo mark, while the thumbnail is loaded as the
        // background.
        Await(() -> pic.getDrawable() != null && shadowOf(pic.getDrawable()).getCreatedFromResId() == R.drawable.imgvideo);
        assertTrue(pic.getBackground() instanceof BitmapDrawable);
        PullUp(25);
        Intent it = PullDownAndTap(9);
        assertEquals(25, Rows().getCount());
        // The video row passes its PagePath under the same AticleUrl key the article list uses.
        assertEquals(v16.PagePath, it.getStringExtra("AticleUrl"));
    }

    @Test
    public void articlePageKeepsSiteLinksAndSendsOthersOut() throws Exception {
        ShowTab(R.id.tabStrategy, R.id.StrategyList);
        Intent it = PullDownAndTap(0);
        StrategyArticleView page = StartApp.Start(StrategyArticleView.class, it);
        WebView web = (WebView) page.findViewById(R.id.webviewarticle);
        // The page loads exactly the URL it was started with.
        assertEquals(it.getStringExtra("AticleUrl"), shadowOf(web).getLastLoadedUrl());
        String site = "http://m.decor-site.example/article/3.html", other = "http://other.example/a.html";
        // A link on the article site is loaded in place and reported handled; any other link is
        // sent out as an ACTION_VIEW intent.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, site));
        assertEquals(site, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, other);
        Intent out = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse(other), out.getData());
        // The return button goes back while history exists and finishes the page only when none is
        // left.
        shadowOf(web).setCanGoBack(true);
        page.findViewById(R.id.articleret).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(web).setCanGoBack(false);
        page.findViewById(R.id.articleret).performClick();
        assertTrue(page.isFinishing());
        // From here, starting an activity that nothing resolves fails as on a device. The
        // unopenable link must still be reported handled, so the page must absorb that failure.
        shadowOf(page.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nothing-opens:this"));
        // A fresh page taken through pause and resume must pass both to its WebView without
        // reloading it.
        ActivityController<StrategyArticleView> c = Robolectric.buildActivity(StrategyArticleView.class, it).setup().pause().resume();
        web = (WebView) c.get().findViewById(R.id.webviewarticle);
        assertTrue(shadowOf(web).wasOnPauseCalled() && shadowOf(web).wasOnResumeCalled());
        assertEquals(0, shadowOf(web).getReloadInvocations());
        // The close button both finishes the page and destroys its WebView.
        c.get().findViewById(R.id.closewebview).performClick();
        assertTrue(c.get().isFinishing() && shadowOf(web).wasDestroyCalled());
        c.pause().stop().destroy();
    }

    @Test
    public void listsOutliveTheirViewsAndTheScreen() throws Exception {
        Fragment f = null;
        // For each tab the fragment's view is remade, and showing the tab again must still find 20
        // rows.
        for (int[] tab : new int[][] {{R.id.tabStrategy, R.id.StrategyList}, {R.id.tabVideo, R.id.videoList}}) {
            ShowTab(tab[0], tab[1]);
            f = m_main.getFragmentManager().findFragmentById(R.id.maincontent);
            Remake(f);
            ShowTab(tab[0], tab[1]);
        }
        Await(() -> Row(0).findViewById(R.id.videoPhoto).getBackground() instanceof BitmapDrawable);
        // Clearing the memory cache makes the next row view load its thumbnail afresh instead of
        // from memory.
        ImageLoader.getInstance().clearMemoryCache();
        // This row view is made outside the list and starts its own image load.
        ImageView pic = (ImageView) Rows().getView(0, null, m_list).findViewById(R.id.videoPhoto);
        // f is the video fragment from the loop's last turn. Its view is remade and the screen
        // left while the load is pending, and the load must still reach the detached view.
        Remake(f);
        Leave();
        Await(() -> pic.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void refusedPagesLeaveBothListsAsTheyWere() throws Exception {
        for (int[] tab : new int[][] {{R.id.tabStrategy, R.id.StrategyList}, {R.id.tabVideo, R.id.videoList}}) {
            ShowTab(tab[0], tab[1]);
            Serve(false);
            // Refused, the pull must end with the list still at 20 rows.
            PullUp(20);
            Serve(true);
            // With the server back, the same pull appends the next page's 5 rows, so the failed
            // attempt did not skip it.
            PullUp(25);
        }
    }
}
