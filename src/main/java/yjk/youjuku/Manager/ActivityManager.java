package yjk.youjuku.Manager;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps every activity the app opens, in the order they were created.
 */
public class ActivityManager {
    private static ActivityManager m_instance;
    private ArrayList<Activity> m_activitys = new ArrayList<Activity>();

    public static synchronized ActivityManager getInstance() {
        if (m_instance == null) {
            m_instance = new ActivityManager();
        }
        return m_instance;
    }

    public void addActivity(Activity activity) {
        m_activitys.add(activity);
    }
}
