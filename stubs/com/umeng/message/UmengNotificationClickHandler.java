/* Stand-in for the Umeng push SDK's notification click handler: the app overrides launchApp. */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    public void launchApp(Context context, UMessage uMessage) {
    }
}
