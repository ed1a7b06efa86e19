package com.umeng.message;

import android.content.Context;

/**
 * Stand-in for the Umeng push SDK, which is not served: no push service is reached.
 */
public class PushAgent {
    public static PushAgent getInstance(Context context) {
        return new PushAgent();
    }

    public void onAppStart() {
    }
}
