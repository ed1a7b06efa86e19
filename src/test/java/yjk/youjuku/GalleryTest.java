/*
 * Drives the gallery tab through its UI against the test server. It covers the first page's order
 * and image, the room, style and order menus, paging by pulling up, refreshing by pulling down,
 * failure toasts while the server is refused, and deleting selected photos in edit mode. The
 * numbers assume a server set of 50 photos with IDs 50 down to 1 in newest-first order, 8 of them
 * with CategoryId 2 and 7 with StyleId 1.
 */
package yjk.youjuku;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import yjk.youjuku.Fragment.PhotoGallery;
import yjk.youjuku.Manager.List_PhotoInfo;
import yjk.youjuku.Manager.PhotoGridViewAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GalleryTest extends AppTest {
    /**
     * Reads the item behind grid position pos; valid only once the gallery has set an adapter.
     */
    List_PhotoInfo Photo(int pos) {
        return (List_PhotoInfo) m_grid.getAdapter().getItem(pos);
    }

    int Count() {
        // Returns 0 before the first adapter exists, so Await conditions can poll it from launch
        // without a null dereference.
        return m_grid.getAdapter() == null ? 0 : m_grid.getAdapter().getCount();
    }

    PullToRefreshGridView Ptr() {
        return (PullToRefreshGridView) m_main.findViewById(R.id.pull_refresh_grid);
    }

    PhotoGallery Gallery() {
        // The gallery is the fragment in the main content area, which holds tab 0 from launch.
        return (PhotoGallery) m_main.getFragmentManager().findFragmentById(R.id.maincontent);
    }

    /** Taps the box, then the menu row with that name; returns the menu list. */
    ListView Pick(int box, String name) {
        m_main.findViewById(box).performClick();
        // Reads the fragment's popup field directly, so the box tap above must have opened it.
        ListView menu = (ListView) Gallery().m_popupWindow.getContentView().findViewById(R.id.listView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (name.equals(((TextView) row.findViewById(R.id.accountLongClickTextView)).getText().toString())) {
                // Every row whose text matches is clicked, and the scan goes on after a match.
                menu.performItemClick(row, i, i);
            }
        }
        return menu;
    }

    @Test
    public void launcherShowsFilterBoxesAndFirstPage() throws Exception {
        assertEquals("房间", ((CheckBox) m_main.findViewById(R.id.cbxRoom)).getText().toString());
        assertEquals("风格", ((CheckBox) m_main.findViewById(R.id.cbxStyle)).getText().toString());
        assertEquals("排序", ((CheckBox) m_main.findViewById(R.id.cbxOrder)).getText().toString());
        Await(() -> Count() == 20);
        for (int i = 0; i < 20; i++) {
            // Newest first means IDs 50 down to 31 on the first page of 20.
            assertEquals(50 - i, Photo(i).Id);
        }
        // HasPhoto rules out the placeholder, so this waits for a real bitmap in the first cell.
        Await(() -> m_grid.getChildCount() > 0 && HasPhoto((ImageView) m_grid.getChildAt(0).findViewById(R.id.photo_item)));
    }

    @Test
    public void roomStyleAndOrderFiltersReloadTheGrid() throws Exception {
        Await(() -> Count() == 20);
        ListView menu = Pick(R.id.cbxRoom, "卧室");
        assertEquals("卧室", ((CheckBox) m_main.findViewById(R.id.cbxRoom)).getText().toString());
        assertFalse(Gallery().m_popupWindow.isShowing());
        Await(() -> Count() == 8);
        for (int i = 0; i < 8; i++) {
            // Every photo of the filtered list must carry CategoryId 2, the ID this test expects
            // behind 卧室.
            assertEquals(2, Photo(i).CategoryId);
        }
        m_main.findViewById(R.id.cbxRoom).performClick();
        assertTrue(Gallery().m_popupWindow.isShowing());
        // Reopening the menu must show the current choice highlighted: the picked row, index 2,
        // has a white background.
        TextView picked = (TextView) menu.getAdapter().getView(2, null, menu).findViewById(R.id.accountLongClickTextView);
        assertEquals(Color.WHITE, ((ColorDrawable) picked.getBackground()).getColor());
        // A second tap closes the menu again so that Pick opens it anew.
        m_main.findViewById(R.id.cbxRoom).performClick();
        Pick(R.id.cbxRoom, "全部");
        Await(() -> Count() == 20);
        Pick(R.id.cbxStyle, "现代");
        Await(() -> Count() == 7 && Photo(0).StyleId == 1 && Photo(6).StyleId == 1);
        Pick(R.id.cbxStyle, "全部");
        Await(() -> Count() == 20);
        Pick(R.id.cbxOrder, "最热");
        // Sort 最热 must put the most-viewed photo, with 100 views, first and keep view counts
        // strictly falling.
        Await(() -> Count() == 20 && Photo(0).ViewCount == 100);
        for (int i = 1; i < 20; i++) {
            assertTrue(Photo(i - 1).ViewCount > Photo(i).ViewCount);
        }
    }

    @Test
    public void pullUpAppendsNextPageAndAFilterStartsAtPageOne() throws Exception {
        Await(() -> Count() == 20);
        // The last item must be on screen before a pull up, because the pull-to-refresh view
        // starts an end pull only from the list's end.
        m_grid.setSelection(19);
        Await(() -> m_grid.getLastVisiblePosition() == 19);
        Pull(Ptr(), true);
        Await(() -> Count() == 40);
        // The second page starts at ID 30, right after the first page's 31.
        assertEquals(30, Photo(20).Id);
        Await(() -> m_grid.getFirstVisiblePosition() <= 20 && m_grid.getLastVisiblePosition() >= 20);
        m_grid.setSelection(39);
        Await(() -> m_grid.getLastVisiblePosition() == 39);
        Pull(Ptr(), true);
        // The third page holds only the 10 remaining photos, so the count stops at 50.
        Await(() -> Count() == 50);
        m_grid.setSelection(0);
        Await(() -> m_grid.getFirstVisiblePosition() == 0);
        Pull(Ptr(), false);
        // A pull down must start a refresh; the count of 50 afterwards shows it neither drops nor
        // duplicates the pages already loaded.
        assertTrue(Ptr().isRefreshing());
        Await(() -> !Ptr().isRefreshing());
        assertEquals(50, Count());
        Pick(R.id.cbxRoom, "卧室");
        // A filter change reloads from page one, so only the 8 matching photos remain instead of
        // being stacked on the old 50.
        Await(() -> Count() == 8);
    }

    @Test
    public void serverDownSaysListFailed() throws Exception {
        Await(() -> Count() == 20);
        Serve(false);
        // Relaunching while refused makes the gallery's first load fail with the toast.
        LaunchApp();
        Await(() -> "获取列表失败".equals(ShadowToast.getTextOfLatestToast()));
        Pick(R.id.cbxRoom, "卧室");
        // A filter chosen while refused fails too, giving the second toast.
        Await(() -> ShadowToast.shownToastCount() == 2);
        Serve(true);
        Pick(R.id.cbxRoom, "全部");
        Await(() -> Count() == 20);
        // Toast counts restart here so the pull failures below are counted from zero.
        ShadowToast.reset();
        Serve(false);
        Pull(Ptr(), false);
        Await(() -> "获取列表失败".equals(ShadowToast.getTextOfLatestToast()) && !Ptr().isRefreshing());
        m_grid.setSelection(19);
        Await(() -> m_grid.getLastVisiblePosition() == 19);
        Pull(Ptr(), true);
        // The pull down and the pull up each fail once, giving two toasts, and each ends its
        // refresh spinner.
        Await(() -> ShadowToast.shownToastCount() == 2 && !Ptr().isRefreshing());
        Serve(true);
        Pull(Ptr(), true);
        Await(() -> Count() == 40);
        // Recovery resumes at page two, so the failed pull up did not advance the page number.
        assertEquals(30, Photo(20).Id);
        Serve(false);
        m_grid.setSelection(39);
        Await(() -> m_grid.getLastVisiblePosition() == 39);
        Pull(Ptr(), true);
        // The pull starts while refused, and the screen is left before its fetch ends.
        assertTrue(Ptr().isRefreshing());
        Leave();
        Settle();
        // Still 2: the failure that lands after the fragments are detached must not show another
        // toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void editSelectionDeletesSelectedPhotos() throws Exception {
        Await(() -> Count() == 20);
        PhotoGridViewAdapter ad = (PhotoGridViewAdapter) m_grid.getAdapter();
        ad.SetEditEable(true);
        ad.AddEditPhoto(Photo(1).Id);
        ad.AddEditPhoto(Photo(3).Id);
        for (int i = 0; i < 5; i++) {
            View mark = ad.getView(i, null, m_grid).findViewById(R.id.collecteditimg);
            // Only positions 1 and 3, the ones marked for editing, show the mark.
            assertEquals(i == 1 || i == 3 ? View.VISIBLE : View.GONE, mark.getVisibility());
        }
        ad.DeleteSelectEditPhotos();
        // Deleting removes exactly IDs 49 and 47, leaving 18 photos with the gaps closed: 50, 48,
        // 46.
        assertEquals(18, Count());
        assertEquals(50, Photo(0).Id);
        assertEquals(48, Photo(1).Id);
        assertEquals(46, Photo(2).Id);
    }
}
