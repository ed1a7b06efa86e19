/*
 * Launcher screen that switches three fragments with a tab bar. Each fragment is created once with
 * the activity; on a tab tap it is added the first time and shown later, while the others are
 * hidden. This keeps a fragment's state between switches. Before inflating, it puts the Category
 * menus into its own intent, and it exposes the gallery fragment's next-page fetch.
 */
package yjk.youjuku;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;

import yjk.youjuku.Fragment.DecorateStrategy;
import yjk.youjuku.Fragment.DecorateVideo;
import yjk.youjuku.Fragment.PhotoGallery;
import yjk.youjuku.Manager.ActivityManager;
import yjk.youjuku.Manager.List_PhotoInfo;

/**
 * The launcher: a three-tab bar (图库 / 攻略 / 视频) over the gallery, article and video fragments.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Index i of m_tabIds and of m_fragments name the same tab, so both arrays must keep the same
     * length and order.
     */
    private int[] m_tabIds = {R.id.tabGallery, R.id.tabStrategy, R.id.tabVideo};
    private Fragment[] m_fragments = {new PhotoGallery(), new DecorateStrategy(), new DecorateVideo()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PhotoGallery reads the menus from this activity's intent
        if (getIntent().getSerializableExtra("category") == null) {
            getIntent().putExtra("category", new Category(getResources()));
        }
        setContentView(R.layout.activity_main);
        ActivityManager.getInstance().addActivity(this);
        for (int id : m_tabIds) {
            findViewById(id).setOnClickListener(this);
        }
        ShowTab(0);
        PushAgent.getInstance(this).onAppStart();
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < m_tabIds.length; i++) {
            if (v.getId() == m_tabIds[i]) {
                ShowTab(i);
            }
        }
    }

    private void ShowTab(int index) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (int i = 0; i < m_fragments.length; i++) {
            findViewById(m_tabIds[i]).setSelected(i == index);
            // Example: ShowTab(1) after ShowTab(0) adds fragment 1 because it is not yet added. It
            // hides fragment 0, which is added, and leaves fragment 2 alone because it was never
            // added.
            if (i == index && !m_fragments[i].isAdded()) {
                ft.add(R.id.maincontent, m_fragments[i]);
            } else if (i == index) {
                ft.show(m_fragments[i]);
            } else if (m_fragments[i].isAdded()) {
                ft.hide(m_fragments[i]);
            }
        }
        ft.commit();
        // Applies the commit at once, so the chosen fragment's views exist when ShowTab returns
        // rather than on a later main-loop pass.
        getFragmentManager().executePendingTransactions();
    }

    public ArrayList<List_PhotoInfo> GetNexPageCategoryPhotoListInMainThread() {
        // Relies on index 0 holding the PhotoGallery built above; the cast fails if the array
        // order changes.
        return ((PhotoGallery) m_fragments[0]).GetNexPageCategoryPhotoListInMainThread();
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
}
