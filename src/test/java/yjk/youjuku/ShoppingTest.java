/*
 * Robolectric tests of the goods list that the photo viewer opens, and of the goods page reached
 * from it. Each test opens gallery index 3, which is photo 47, and its detail has 47 % 4 = 3
 * goods. It then starts the activity the viewer asked for through StartApp.Start. The cart's
 * header must mirror that detail, and its grid must hold one cell per good.
 */
package yjk.youjuku;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import yjk.stub.StartApp;
import yjk.youjuku.Manager.Detail_PhotoInfo;
import yjk.youjuku.Manager.List_PhotoInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShoppingTest extends AppTest {
    /**
     * Set by OpenViewer and then OpenCart, in that order, within each test.
     */
    ShoppingCart m_cart;
    GridView m_goods;
    Detail_PhotoInfo m_detail;

    /** Opens the fourth gallery photo (three goods) in the viewer and returns its fetched detail. */
    Detail_PhotoInfo OpenViewer() throws Exception {
        Open(TapPhoto(3));
        AwaitShown(3);
        m_detail = Cached((List_PhotoInfo) m_grid.getAdapter().getItem(3));
        return m_detail;
    }

    /** Starts the goods list the viewer asked for and waits for its cells. */
    void OpenCart() throws Exception {
        // Takes the intent from the viewer's queue of started activities, so the cart button or
        // the info menu must be clicked first.
        m_cart = StartApp.Start(ShoppingCart.class, shadowOf(m_view).getNextStartedActivity());
        m_goods = (GridView) m_cart.findViewById(R.id.shopingview);
        // Three cells, one for each of photo 47's three goods.
        Await(() -> m_goods.getAdapter() != null && m_goods.getChildCount() == 3);
    }

    String Text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void cartButtonShowsThePhotoAndItsPricedGoods() throws Exception {
        OpenViewer();
        m_view.findViewById(R.id.shopingcut).performClick();
        OpenCart();
        assertEquals(m_detail.Title, Text(m_cart.getWindow().getDecorView(), R.id.shoppingname));
        assertEquals(m_detail.PhotoSummary, Text(m_cart.getWindow().getDecorView(), R.id.summary));
        assertEquals(Integer.toString(m_detail.CollectCount), Text(m_cart.getWindow().getDecorView(), R.id.collectcount));
        assertEquals(((List_PhotoInfo) m_grid.getAdapter().getItem(3)).CategoryName, Text(m_cart.getWindow().getDecorView(), R.id.txttype));
        assertEquals(m_detail.StyleName, Text(m_cart.getWindow().getDecorView(), R.id.txtstyle));
        for (int k = 0; k < 3; k++) {
            View cell = m_goods.getChildAt(k);
            assertEquals(m_detail.HotShot.get(k).Title, Text(cell, R.id.goodstitle));
            // The server prices good k of photo i at 99 + 10i + k, so photo 47 gives ¥569, ¥570
            // and ¥571.
            assertEquals("¥" + (99 + 470 + k), Text(cell, R.id.goodsprice));
            assertTrue(HasPhoto((ImageView) cell.findViewById(R.id.goodspic)));
        }
    }

    @Test
    public void goodsWhoseImageFailsKeepsItsCell() throws Exception {
        // The path /missing.png matches no route of the content server, which answers 404. It is
        // set on the fetched detail before the cart opens and affects only the first good.
        OpenViewer().HotShot.get(0).ImageUrl = "http://img.app.example/missing.png";
        // The info menu opens the same goods list as the cart button.
        shadowOf(m_view).clickMenuItem(R.id.photoinfo);
        OpenCart();
        assertFalse(HasPhoto((ImageView) m_goods.getChildAt(0).findViewById(R.id.goodspic)));
        assertEquals(m_detail.HotShot.get(0).Title, Text(m_goods.getChildAt(0), R.id.goodstitle));
        assertTrue(HasPhoto((ImageView) m_goods.getChildAt(1).findViewById(R.id.goodspic)));
        assertTrue(HasPhoto((ImageView) m_goods.getChildAt(2).findViewById(R.id.goodspic)));
    }

    @Test
    public void goodsCellAndViewerTagOpenTheGoodsPage() throws Exception {
        OpenViewer();
        m_view.findViewById(R.id.shopingcut).performClick();
        OpenCart();
        // Clicking cell 2 must start CommodityDetail, which loads that good's BuyUrl in its
        // WebView.
        m_goods.performItemClick(m_goods.getChildAt(2), 2, 2);
        CommodityDetail page = StartApp.Start(CommodityDetail.class, shadowOf(m_cart).getNextStartedActivity());
        WebView web = (WebView) page.findViewById(R.id.webviewcommodity);
        assertEquals(m_detail.HotShot.get(2).BuyUrl, shadowOf(web).getLastLoadedUrl());
        // Back in the viewer, a tap shows the tags. The tag whose view tag equals good 2's BuyUrl
        // is clicked and must open the same page.
        Page(3).performClick();
        for (View tag : Tags()) {
            if (m_detail.HotShot.get(2).BuyUrl.equals(tag.getTag())) {
                tag.performClick();
            }
        }
        Intent it = shadowOf(m_view).getNextStartedActivity();
        page = StartApp.Start(CommodityDetail.class, it);
        assertEquals(m_detail.HotShot.get(2).BuyUrl, shadowOf((WebView) page.findViewById(R.id.webviewcommodity)).getLastLoadedUrl());
    }

    @Test
    public void returnButtonClosesTheGoodsList() throws Exception {
        OpenViewer();
        m_view.findViewById(R.id.shopingcut).performClick();
        OpenCart();
        m_cart.findViewById(R.id.shoppingret).performClick();
        assertTrue(m_cart.isFinishing());
    }
}
