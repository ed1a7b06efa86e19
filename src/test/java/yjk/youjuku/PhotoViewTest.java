/*
 * Robolectric tests of the photo viewer that a gallery tap opens, run against the content server
 * stub: each test builds the tap intent with TapPhoto, opens the viewer with Open, waits for pages
 * to show or loads to end, then checks the pager position, cached details, tags, menus and saved
 * files. The server lists photos newest first, so gallery index n holds photo id 50 - n. A photo
 * with id i has i % 4 goods, and the ids, tag counts and cart states expected below follow from
 * those two rules.
 */
package yjk.youjuku;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import yjk.stub.StartApp;
import yjk.youjuku.Manager.Detail_PhotoInfo;
import yjk.youjuku.Manager.List_PhotoInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoViewTest extends AppTest {
    /** Where the viewer keeps a file: on the SD card when mounted, else in its cache folder. */
    File Stored(String name) {
        // Only MEDIA_MOUNTED counts as the SD card, so any other state, read-only included, falls
        // back to the viewer's cache folder.
        boolean sd = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        return new File(sd ? Environment.getExternalStorageDirectory() : m_view.getCacheDir(), name);
    }

    /**
     * The cast is unchecked because the extra comes back as a plain Serializable.
     */
    @SuppressWarnings("unchecked")
    ArrayList<List_PhotoInfo> Photos(Intent it) {
        return (ArrayList<List_PhotoInfo>) it.getSerializableExtra("photoList");
    }

    @Test
    public void opensTappedPhotoWithItsDetailAndCart() throws Exception {
        // Index 1 is photo 49 (50 - 1), which has 49 % 4 = 1 good, so the cart button must show.
        Intent it = TapPhoto(1);
        Open(it);
        ViewPager pager = (ViewPager) m_view.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        AwaitShown(1);
        Detail_PhotoInfo d = Cached(Photos(it).get(1));
        assertEquals(49, d.Id);
        assertEquals(Photos(it).get(1).ImageUrl0x0, d.ImageUrl);
        // photo 49 has goods; its neighbour 48 has none, and its detail comes last
        Await(() -> Ended(0) && Ended(2));
        assertEquals(View.VISIBLE, m_view.findViewById(R.id.shopingcut).getVisibility());
        // Index 2 is photo 48 with 48 % 4 = 0 goods, so once the loads end the cart button must
        // hide again.
        pager.setCurrentItem(2);
        Await(() -> Ended(3));
        assertEquals(View.INVISIBLE, m_view.findViewById(R.id.shopingcut).getVisibility());
    }

    @Test
    public void swipingPastTheLastPhotoFetchesTheNextPage() throws Exception {
        // Collects exceptions that reach the default handler on any thread, so a failing next-page
        // fetch off the main thread fails the test rather than going unseen; finally puts the old
        // handler back.
        ArrayList<Throwable> thrown = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            Open(TapPhoto(17));
            AwaitShown(18);
            ViewPager pager = (ViewPager) m_view.findViewById(R.id.viewpager);
            // After Serve(false), swiping to index 19, the last row of the first page of 20, asks
            // for the next page and that request fails; the viewer must survive it.
            Serve(false);
            pager.setCurrentItem(18);
            pager.setCurrentItem(19);
            Await(() -> Ended(19) && Ended(20));
            // With serving back on, moving to index 20 must load the second page: the grid grows
            // to 40 rows and index 21 is photo 50 - 21 = 29.
            Serve(true);
            pager.setCurrentItem(20);
            AwaitShown(21);
            assertTrue(thrown.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        assertEquals(40, m_grid.getAdapter().getCount());
        assertEquals(29, Cached((List_PhotoInfo) m_grid.getAdapter().getItem(21)).Id);
    }

    @Test
    public void tappingThePhotoTogglesBarAndScaledTagsAndATagOpensTheGoodsPage() throws Exception {
        Open(TapPhoto(0));
        AwaitShown(0);
        Page(0).performClick();
        assertTrue(m_view.getActionBar().isShowing());
        ArrayList<ImageView> tags = Tags();
        assertEquals(2, tags.size());
        Detail_PhotoInfo d = Cached((List_PhotoInfo) m_grid.getAdapter().getItem(0));
        for (int k = 0; k < 2; k++) {
            // Expected margins scale hotspot coordinates from image pixels to the shown page:
            // photo 50 is 800x450 with hotspots at X 200 and 400 and Y 225, so on a page 400 wide
            // the first tag sits 100 from the left. The float cast keeps the ratio from being cut
            // by int division.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tags.get(k).getLayoutParams();
            assertEquals((int) (d.HotShot.get(k).X * ((float) Page(0).getWidth() / d.ImageWidth)), lp.leftMargin);
            assertEquals((int) (d.HotShot.get(k).Y * ((float) Page(0).getHeight() / d.ImageHeight)), lp.topMargin);
            assertEquals(View.VISIBLE, tags.get(k).getVisibility());
        }
        // Clicking a tag must start CommodityDetail with that hotspot's BuyUrl as the url extra.
        tags.get(1).performClick();
        Intent goods = shadowOf(m_view).getNextStartedActivity();
        assertEquals(CommodityDetail.class.getName(), goods.getComponent().getClassName());
        assertEquals(d.HotShot.get(1).BuyUrl, goods.getExtras().getSerializable("url"));
        // A second tap on the photo hides the action bar and the tags again.
        Page(0).performClick();
        assertFalse(m_view.getActionBar().isShowing());
        assertEquals(View.INVISIBLE, tags.get(0).getVisibility());
    }

    @Test
    public void collectedPhotoIsSavedAndShownAsCollectedWhenOpenedAgain() throws Exception {
        Intent it = TapPhoto(0);
        Open(it);
        AwaitShown(0);
        // Collecting must write the collect file under Stored; opening the same intent again must
        // then show the collected icon once the bar is shown.
        shadowOf(m_view).clickMenuItem(R.id.photocollection);
        assertTrue(Stored("Yojuku/collectphoto").exists());
        Open(it);
        AwaitShown(0);
        Page(0).performClick();
        assertEquals(R.drawable.photocollected, shadowOf(((TextView) m_view.findViewById(R.id.photocollection)).getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void downloadSavesTheBigImage() throws Exception {
        Open(TapPhoto(0));
        AwaitShown(0);
        shadowOf(m_view).clickMenuItem(R.id.photodownload);
        assertEquals("下载图片中...", ShadowToast.getTextOfLatestToast());
        Await(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        String[] saved = Stored("优居库").list();
        assertEquals(1, saved.length);
        // Exactly one file is expected, so the folder must hold nothing else; its name is yojuku_
        // plus 14 digits and .jpg.
        assertTrue(saved[0].matches("yojuku_\\d{14}\\.jpg"));
    }

    @Test
    public void shareOffersTheContentToASendChooser() throws Exception {
        Open(TapPhoto(0));
        // The share menu goes through UMSocialService, which the stub turns into an ACTION_SEND
        // chooser carrying the content set before.
        shadowOf(m_view).clickMenuItem(R.id.photoshare);
        Intent chooser = shadowOf(m_view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("优居库"));
    }

    @Test
    public void returnButtonsCloseTheViewer() throws Exception {
        Intent it = TapPhoto(0);
        // Each Open starts a fresh viewer, so each return button is checked on its own instance.
        Open(it).findViewById(R.id.photoret).performClick();
        assertTrue(m_view.isFinishing());
        Open(it).findViewById(R.id.retunView).performClick();
        assertTrue(m_view.isFinishing());
    }

    @Test
    public void collectedListOfThreeNeverAsksForANextPage() throws Exception {
        Intent it = TapPhoto(0);
        ArrayList<List_PhotoInfo> three = new ArrayList<List_PhotoInfo>(Photos(it).subList(0, 3));
        // With isViewCollected set and curid 2, the viewer gets only these three photos and starts
        // on the last one. The gallery staying at its first 20 rows shows that no next page was
        // asked for.
        it.putExtra("photoList", three).putExtra("isViewCollected", true).putExtra("curid", 2);
        Open(it);
        ViewPager pager = (ViewPager) m_view.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        AwaitShown(2);
        assertEquals(20, m_grid.getAdapter().getCount());
    }

    @Test
    public void refusedDetailLeavesTheViewerUp() throws Exception {
        Intent it = TapPhoto(0);
        List_PhotoInfo gone = Photos(it).get(0);
        // Id 999 lies beyond the server's 50 photos, so the detail request gets a 404 while the
        // list image URL still loads.
        gone.Id = 999;
        ArrayList<List_PhotoInfo> one = new ArrayList<List_PhotoInfo>();
        one.add(gone);
        Open(it.putExtra("photoList", one).putExtra("isViewCollected", true));
        Await(() -> Ended(0));
        // The cache keeps an entry under the image URL with every non-word character removed, yet
        // Cached finds no detail for the photo.
        assertTrue(((DetailInfoCache) m_view.getApplication()).GetDetailInfoCache().containsKey(gone.ImageUrl.replaceAll("[^\\w]", "")));
        assertNull(Cached(gone));
        assertEquals(View.INVISIBLE, m_view.findViewById(R.id.shopingcut).getVisibility());
        // With no detail, the info and download items must start nothing and leave the viewer
        // open.
        Page(0).performClick();
        shadowOf(m_view).clickMenuItem(R.id.photoinfo);
        shadowOf(m_view).clickMenuItem(R.id.photodownload);
        assertNull(shadowOf(m_view).getNextStartedActivity());
        assertFalse(m_view.isFinishing());
    }
}
