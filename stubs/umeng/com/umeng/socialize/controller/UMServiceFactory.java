package com.umeng.socialize.controller;

/**
 * Stand-in for the Umeng share SDK's factory, which is not served.
 */
public class UMServiceFactory {
    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}
