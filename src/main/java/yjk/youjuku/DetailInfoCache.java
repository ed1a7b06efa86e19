package yjk.youjuku;

import android.app.Application;

import java.util.HashMap;

import yjk.youjuku.Manager.Detail_PhotoInfo;

/**
 * The application: keeps the photo details fetched so far, by small image URL key, and the main activity.
 */
public class DetailInfoCache extends Application {
    private HashMap<String, Detail_PhotoInfo> m_detailinfocache;
    private MainActivity m_mainActivity;

    public void init() {
        m_detailinfocache = new HashMap<String, Detail_PhotoInfo>();
    }

    public HashMap<String, Detail_PhotoInfo> GetDetailInfoCache() {
        return m_detailinfocache;
    }

    public void SetMainActivti(MainActivity activity) {
        m_mainActivity = activity;
    }

    public MainActivity GetMainActivit() {
        return m_mainActivity;
    }
}
