/*
 * Calls the methods of WebJSInterfaceImp, the "android" bridge that MainActivity's WebView gives
 * its pages, directly, as page scripts would. Each test then checks what the app does in response:
 * the intents it starts, dialogs, toasts, the clipboard, saved settings and files written under
 * external storage's wealth folder. install registers launcher activities under other package
 * names so the bridge sees those apps as present; tests that need an app missing simply skip it.
 * Later tests cover JumpActivity, push-notification clicks and the connectivity broadcast that
 * turns off the bridge's network work.
 */
package com.briritra.wealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.briritra.wealth.activity.GameFullScreen;
import com.briritra.wealth.activity.JumpActivity;
import com.briritra.wealth.activity.Login;
import com.briritra.wealth.activity.MainActivity;
import com.briritra.wealth.activity.RedPacket;
import com.briritra.wealth.activity.VideoFullScreen;
import com.briritra.wealth.activity.Welcome;
import com.briritra.wealth.util.SPUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WebTest extends AppTest {
    /**
     * Pictures come from the local server through the proxy.
     */
    private static final String IMG = "http://redpacket.example:8080/img/";
    /**
     * Package names that the share and enterWX paths check for.
     */
    private static final String WECHAT = "com.tencent.mm", QQ = "com.tencent.mobileqq";

    private MainActivity main;

    /**
     * Builds a new MainActivity on each call and replaces main, so main always refers to the
     * latest one.
     */
    private WebJSInterfaceImp page() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return bridge(main, R.id.main_webView);
    }

    /** Installs another app, with a launcher activity. */
    private void install(String... packages) {
        // The launcher's class name is made up; only the package has to look installed, since the
        // share and browser tests expect explicitly named activities in these packages, not this
        // launcher.
        for (String name : packages) {
            ComponentName launcher = new ComponentName(name, name + ".Launcher");
            shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        }
    }

    private static File wealth(String name) {
        return new File(Environment.getExternalStorageDirectory() + "/wealth/", name);
    }

    @Test
    public void webFrontLoadsTheSiteWithTheBridgeAndGoesBack() {
        // The site root loads with JavaScript on, and a link on the site loads in the same
        // WebView.
        assertTrue(page() != null);
        WebView web = (WebView) main.findViewById(R.id.main_webView);
        assertEquals("http://api.wealth.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://api.wealth.example/news");
        assertEquals("http://api.wealth.example/news", shadowOf(web).getLastLoadedUrl());
        // History is pushed by hand so that the WebView has a page to go back to. The back key
        // must then call goBack once, return true and keep the activity open.
        shadowOf(web).pushEntryToHistory("http://api.wealth.example/"); // 浏览器内核记下的历史
        shadowOf(web).pushEntryToHistory("http://api.wealth.example/news");
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());
    }

    @Test
    public void pagesOpenTheAppsScreens() {
        WebJSInterfaceImp page = page();
        // redRoom passes its id and title as RedPacket's "id" and "title" extras.
        page.redRoom("7", "群7");
        Intent room = nextStarted(RedPacket.class);
        assertEquals("7", room.getStringExtra("id"));
        assertEquals("群7", room.getStringExtra("title"));
        page.login();
        nextStarted(Login.class);

        // The video must start playing its URI and the screen must finish when playback completes.
        page.video("http://api.wealth.example/a.mp4");
        VideoFullScreen video = start(nextStarted(VideoFullScreen.class));
        VideoView view = (VideoView) video.findViewById(R.id.video_videoView);
        assertEquals("http://api.wealth.example/a.mp4", shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());

        // fullweb with "1" gives a landscape, fullscreen GameFullScreen; with "0" it gives
        // portrait.
        page.fullweb("http://api.wealth.example/game", "1");
        GameFullScreen game = start(nextStarted(GameFullScreen.class));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("http://api.wealth.example/game",
                shadowOf((WebView) game.findViewById(R.id.game_webView)).getLastLoadedUrl());
        page.fullweb("http://api.wealth.example/game", "0");
        game = start(nextStarted(GameFullScreen.class));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
    }

    @Test
    public void alertPasteAndSaveConfig() {
        WebJSInterfaceImp page = page();
        // The dialog shows the message after two tabs, and its confirm button closes it.
        page.alert("余额不足");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("\t\t余额不足", ((TextView) dialog.findViewById(R.id.dialog_tvMessage)).getText().toString());
        TextView ok = (TextView) dialog.findViewById(R.id.dialog_btnPositive);
        assertEquals("确定", ok.getText().toString());
        ok.performClick();
        assertFalse(dialog.isShowing());

        page.pasteInfo("邀请码 8888");
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 8888", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制信息到剪切板成功！", ShadowToast.getTextOfLatestToast());

        // saveConfig spreads its three values: username to the app, password to SPUtils under
        // "password", and the cookie to both the app and CookieManager for the api host.
        page.saveConfig("13800000001", "secret", "PHPSESSID=abc");
        assertEquals("13800000001", app().getUsername());
        assertEquals("secret", SPUtils.get(app(), "password", ""));
        assertEquals("PHPSESSID=abc", app().getCookie());
        assertEquals("PHPSESSID=abc", CookieManager.getInstance().getCookie("http://api.wealth.example/"));
    }

    @Test
    public void systemShareFetchesThePicturesAndHandsThemToTheApp() {
        install(WECHAT, QQ);
        // With both packages installed, mode "0","1" sends ACTION_SEND_MULTIPLE to the timeline
        // activity in the WECHAT package. The picture list is split on "|" and each picture is
        // downloaded into the wealth folder first, so stream 1 is the local group.png.
        // "Kdescription" ends with the link.
        page().toshare("标题", "http://api.wealth.example/s", IMG + "ad.png|" + IMG + "group.png", "描述", "0", "1");
        Intent share = nextStarted();
        assertEquals(new ComponentName(WECHAT, "com.tencent.mm.ui.tools.ShareToTimeLineUI"), share.getComponent());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<Uri> pictures = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(wealth("group.png")), pictures.get(1));
        assertTrue(wealth("ad.png").length() > 0);
        assertTrue(share.getStringExtra("Kdescription").endsWith("http://api.wealth.example/s"));
    }

    @Test
    public void browserShareUsesTheShareUrlOrFallsBackToTheSystemShare() throws Exception {
        install(WECHAT, QQ, "com.UCMobile");
        WebJSInterfaceImp page = page();
        // With com.UCMobile present, mode "1","0" opens it on a share.php URL carrying title,
        // link, image and description, each URL-encoded as UTF-8; the title "标 题" is encoded with
        // its space as "+".
        page.toshare("标 题", "http://api.wealth.example/s?a=1", IMG + "ad.png", "描述", "1", "0");
        Intent uc = nextStarted();
        assertEquals(new ComponentName("com.UCMobile", "com.UCMobile.main.UCMobile"), uc.getComponent());
        assertEquals("http://share.example:8080/appapi/share.php?uc=&y=0&t=" + URLEncoder.encode("标 题", "utf-8")
                + "&u=" + URLEncoder.encode("http://api.wealth.example/s?a=1", "utf-8") + "&i="
                + URLEncoder.encode(IMG + "ad.png", "utf-8") + "&d=" + URLEncoder.encode("描述", "utf-8"), uc.getDataString());

        // 没有QQ浏览器：系统分享到QQ好友
        page.toshare("标题", "http://api.wealth.example/s", IMG + "ad.png", "描述", "2", "2");
        // Without the com.tencent.mtt package, mode "2","2" falls back to the QQ app's
        // JumpActivity.
        assertEquals(new ComponentName(QQ, "com.tencent.mobileqq.activity.JumpActivity"), nextStarted().getComponent());
    }

    @Test
    public void shareToAMissingAppAsksToInstallIt() {
        WebJSInterfaceImp page = page();
        // No apps are installed, so mode "0","0" toasts the WeChat install message, "2","2" toasts
        // the QQ one, and no activity starts.
        page.toshare("标题", "l", IMG + "ad.png", "d", "0", "0");
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        page.toshare("标题", "l", IMG + "ad.png", "d", "2", "2");
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void savePicSavesIntoTheWealthFolderButNotOutsideIt() {
        WebJSInterfaceImp page = page();
        // A name of ".." would point out of the wealth folder; it must show no toast.
        page.savePic(IMG + "..");
        assertNull(ShadowToast.getTextOfLatestToast());
        // A real picture must be saved as wealth/avatar.png, with a success toast and exactly one
        // broadcast carrying that file's Uri.
        page.savePic(IMG + "avatar.png");
        assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(wealth("avatar.png").length() > 0);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals(Uri.fromFile(wealth("avatar.png")), broadcasts.get(0).getData());
    }

    @Test
    public void enterWeChatAndBrowsers() {
        WebJSInterfaceImp page = page();
        // Without WECHAT, enterWX only toasts. enterBrowser "uc" with no browser installed falls
        // back to an implicit ACTION_VIEW.
        page.enterWX();
        assertEquals("请先安装微信...", ShadowToast.getTextOfLatestToast());
        page.enterBrowser("http://api.wealth.example/x", "uc");
        Intent any = nextStarted();
        assertEquals(Intent.ACTION_VIEW, any.getAction());
        assertNull(any.getComponent());

        // Once installed, enterWX launches into the WECHAT package, and "qq" targets
        // com.tencent.mtt's MainActivity with the URL as data.
        install(WECHAT, "com.tencent.mtt");
        page.enterWX();
        assertEquals(WECHAT, nextStarted().getComponent().getPackageName());
        page.enterBrowser("http://api.wealth.example/x", "qq");
        Intent qq = nextStarted();
        assertEquals(new ComponentName("com.tencent.mtt", "com.tencent.mtt.MainActivity"), qq.getComponent());
        assertEquals("http://api.wealth.example/x", qq.getDataString());
    }

    @Test
    public void jumpActivityShowsItsPageAndCloses() {
        // The "url" extra loads in the page, the bridge is offered there too, and the back button
        // finishes the activity.
        JumpActivity jump = Robolectric.buildActivity(JumpActivity.class,
                new Intent().putExtra("url", "http://api.wealth.example/ad")).setup().get();
        assertEquals("http://api.wealth.example/ad", shadowOf((WebView) jump.findViewById(R.id.jump_webView)).getLastLoadedUrl());
        assertTrue(bridge(jump, R.id.jump_webView) != null);
        click(jump, R.id.jump_btnBack);
        assertTrue(jump.isFinishing());
    }

    private void pushClick(String url) {
        // Builds a message with only a url and hands it to the push agent's click handler, as
        // tapping the notification would.
        UMessage message = new UMessage();
        message.url = url;
        PushAgent.getInstance(app()).getNotificationClickHandler().launchApp(app(), message);
    }

    @Test
    public void pushClickInFrontOpensThePage() {
        // With a uid set and the app's process running, a push click opens JumpActivity on the URL
        // right away, and a later MainActivity must not open it again.
        app().setUid("1");
        pushClick("http://api.wealth.example/news/1");
        Intent jump = nextStarted(JumpActivity.class);
        assertEquals("http://api.wealth.example/news/1", jump.getStringExtra("url"));
        start(jump);
        page(); // 之后再进入主界面，不再打开推送的页面
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void pushClickWhileNotRunningStartsTheAppThenOpensThePageOnce() {
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list makes the app look not running, so the click starts Welcome
        // instead. The URL is opened by the first MainActivity after that, and by no later one.
        shadowOf(am).setProcesses(new ArrayList<>());
        pushClick("http://api.wealth.example/news/2");
        nextStarted(Welcome.class);
        page(); // 登录后进入主界面
        Intent jump = nextStarted(JumpActivity.class);
        assertEquals("http://api.wealth.example/news/2", jump.getStringExtra("url"));
        start(jump);
        page();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void networkDownStopsTheBridgesNetworkJobs() {
        install(WECHAT, QQ);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, the connectivity broadcast sets MyApplication.networkState to
        // false.
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MyApplication.networkState);

        WebJSInterfaceImp page = page();
        // With the network down, sharing and saving must start nothing, write no file and send no
        // request, so the server log stays empty.
        page.toshare("标题", "l", IMG + "ad.png", "d", "0", "0");
        page.savePic(IMG + "avatar.png");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertFalse(wealth("avatar.png").exists());
        assertEquals(0, server.log().length());
    }
}
