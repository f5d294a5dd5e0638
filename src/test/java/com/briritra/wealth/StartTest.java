/*
 * Covers startup: Welcome asks for storage permission, goes on to the Welcome_ViewPager guide
 * whatever the answer, and the guide's start button opens Login. With the SPUtils "isShow" flag
 * false and the permission already granted, Welcome goes straight to Login. Login itself must
 * refuse a login with an empty field.
 */
package com.briritra.wealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.briritra.wealth.activity.Login;
import com.briritra.wealth.activity.Welcome;
import com.briritra.wealth.activity.Welcome_ViewPager;
import com.briritra.wealth.util.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

    @Test
    public void firstStartAsksForStorageThenShowsTheGuideThenLogin() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // Under Robolectric the permission request also shows up as a started
        // ACTION_REQUEST_PERMISSIONS intent. nextStarted consumes it here, so the next call can
        // see the guide.
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());

        // 拒绝也继续
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        Welcome_ViewPager guide = start(nextStarted(Welcome_ViewPager.class));
        waitUntil(welcome::isFinishing);

        // The start button stays hidden at first and becomes visible after moving to page index 2;
        // clicking it opens Login and finishes the guide.
        View button = guide.findViewById(R.id.guide_btnStart);
        assertEquals(View.GONE, button.getVisibility());
        ((ViewPager) guide.findViewById(R.id.guide_viewPager)).setCurrentItem(2);
        assertEquals(View.VISIBLE, button.getVisibility());
        click(guide, R.id.guide_btnStart);
        nextStarted(Login.class);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void nextStartWithoutSavedLoginOpensLogin() {
        // Turning "isShow" off and granting the permission up front skips both the guide and the
        // request. A uid of "0" shows there is no saved login.
        SPUtils.put(app(), "isShow", false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("0", app().getUid());
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        nextStarted(Login.class);
        waitUntil(welcome::isFinishing);
    }

    @Test
    public void loginRefusesAnEmptyField() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Only the phone is filled in, so the click must show the empty-field toast, start nothing
        // and leave Login open.
        type(login, R.id.login_edPhone, "13800000000");
        click(login, R.id.login_btn);
        assertEquals("手机号和密码不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertFalse(login.isFinishing());
    }
}
