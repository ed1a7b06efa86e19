package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Umeng share service, which is not served: openShare offers the content set
 * before to the system's ACTION_SEND chooser.
 */
public class UMSocialService {
    private String m_content = "";

    public void setShareContent(String content) {
        m_content = content;
    }

    public void openShare(Activity activity, boolean forceLogin) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, m_content);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
