/*
 * Stand-in for the Umeng push SDK (an outside push service that can't be had here).
 * It keeps the click handler the app gives it, so that a notification click, the
 * service's part, can be handed to it; it sends and receives no pushes.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;
    private UmengNotificationClickHandler notificationClickHandler;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
    }

    /* No push service here: the device is never registered, so neither callback comes. */
    public void register(IUmengRegisterCallback callback) {
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        this.notificationClickHandler = handler;
    }

    /* The handler that a notification click is delivered to. */
    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    public void onAppStart() {
    }
}
