package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Umeng analytics SDK, which is not served: events and page times are only logged.
 */
public class MobclickAgent {
    public static void onEvent(Context context, String eventId) {
        System.out.println("统计事件:" + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        System.out.println("统计事件:" + eventId + " " + map);
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
