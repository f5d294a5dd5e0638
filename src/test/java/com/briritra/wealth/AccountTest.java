/*
 * Robolectric tests that drive the real account screens and assert on toasts, started intents,
 * preferences and the application object. They cover saved-login handling at start, phone login,
 * sign-up and password reset with picture and SMS codes, and WeChat sign-in, cancel and binding.
 * Accounts are created first with signUp. Two tests then use everyReplyIs to switch every reply to
 * a non-JSON body and check that each flow still ends.
 */
package com.briritra.wealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.briritra.wealth.activity.Login;
import com.briritra.wealth.activity.MainActivity;
import com.briritra.wealth.activity.Register;
import com.briritra.wealth.activity.Retrieve;
import com.briritra.wealth.activity.Welcome;
import com.briritra.wealth.util.CodeUtils;
import com.briritra.wealth.util.HttpUtils;
import com.briritra.wealth.util.SPUtils;
import com.briritra.wealth.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {
    private static final String PHONE = "13800000001";

    /**
     * Saves isShow as false and the uid in preferences, and puts the phone, uid and given password
     * in the application object. It also grants external-storage write permission before Welcome
     * starts.
     */
    private void savedLogin(String uid, String password) {
        SPUtils.put(app(), "isShow", false);
        SPUtils.put(app(), "uid", uid);
        app().setUid(uid);
        app().setUsername(PHONE);
        app().setPassword(password);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Starts a fresh Login, fills both fields and taps the login button. The request finishes on a
     * worker thread, so callers wait with nextStarted or waitUntil.
     */
    private Login login(String phone, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.login_edPhone, phone);
        type(login, R.id.login_edPassword, password);
        click(login, R.id.login_btn);
        return login;
    }

    @Test
    public void savedUserIsLoggedInAtStart() throws Exception {
        // With the correct saved password, Welcome goes straight to MainActivity with a session
        // cookie.
        savedLogin(uid(signUp(PHONE, "secret")), "secret");
        Robolectric.buildActivity(Welcome.class).setup();
        nextStarted(MainActivity.class);
        assertTrue(app().getCookie().startsWith("PHPSESSID="));
    }

    @Test
    public void refusedSavedUserIsForgottenAndLoginOpens() throws Exception {
        // The stored password "changed" differs from the account's "secret", so the saved login
        // must be refused.
        savedLogin(uid(signUp(PHONE, "secret")), "changed");
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        nextStarted(Login.class);
        assertTrue(welcome.isFinishing());
        // These are the values HttpUtils.clearUserInfo writes: "0" in memory and "" in
        // preferences.
        assertEquals("0", app().getUid());
        assertEquals("", SPUtils.get(app(), "uid", ""));
        assertEquals("", SPUtils.get(app(), "password", ""));

        // 返回数据无法解析，也回到登录页
        everyReplyIs("<html>");
        savedLogin("1", "secret");
        Robolectric.buildActivity(Welcome.class).setup();
        nextStarted(Login.class);
    }

    @Test
    public void phoneLoginKeepsTheLoginOrShowsTheServersMessage() throws Exception {
        String uid = uid(signUp(PHONE, "secret"));
        Login wrong = login(PHONE, "nope");
        // The expected text comes from loginByPost's else branch, which shows the server's msg.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());

        Login right = login(PHONE, "secret");
        nextStarted(MainActivity.class);
        assertTrue(right.isFinishing());
        assertEquals(uid, SPUtils.get(app(), "uid", ""));
        assertEquals("secret", SPUtils.get(app(), "password", ""));
    }

    @Test
    public void signUpChecksThePictureCodeUsesTheSmsCodeAndClosesLogin() throws Exception {
        ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
        click(login.get(), R.id.login_tvRegister);
        Intent intent = nextStarted(Register.class);
        Register register = start(intent);
        type(register, R.id.register_edPhone, PHONE);
        String shown = CodeUtils.getInstance().getCode();
        type(register, R.id.register_edImageCode, "wrong");
        click(register, R.id.register_btnCode);
        assertEquals("图片验证码输入错误", ShadowToast.getTextOfLatestToast());
        // A wrong picture code must replace the shown code and send no SMS.
        assertNotEquals(shown, CodeUtils.getInstance().getCode());
        assertNull(sms(PHONE, "您的验证码是"));

        type(register, R.id.register_edImageCode, CodeUtils.getInstance().getCode());
        click(register, R.id.register_btnCode);
        waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        type(register, R.id.register_edConfirmCode, sms(PHONE, "您的验证码是"));
        // "+" and "&" check the form encoding: Login must send them as 1%2B1%26x.
        type(register, R.id.register_edPassword, "1+1&x");
        type(register, R.id.register_edConfirmPassword, "1+1&x");
        click(register, R.id.register_btn);
        nextStarted(MainActivity.class);
        // A result of 1 is what Login.onActivityResult waits for before it closes.
        assertEquals(1, shadowOf(register).getResultCode());
        assertEquals(PHONE, SPUtils.get(app(), "username", ""));
        // Posts the encoded password directly to confirm that the server stored it unchanged.
        JSONObject reply = new JSONObject(HttpUtils.requestByPost(API + "login/key/k/vcode/v", "username=" + PHONE + "&password=1%2B1%26x"));
        assertEquals("1", reply.getString("code"));
        login(PHONE, "1+1&x");
        nextStarted(MainActivity.class);

        // Feeding Register's result code back to the first Login must make it finish.
        shadowOf(login.get()).receiveResult(intent, shadowOf(register).getResultCode(), null);
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void passwordResetSendsANewPasswordThatLogsIn() throws Exception {
        signUp(PHONE, "forgotten");
        click(Robolectric.buildActivity(Login.class).setup().get(), R.id.login_tvForget);
        Retrieve retrieve = start(nextStarted(Retrieve.class));
        type(retrieve, R.id.retrieve_edPhone, PHONE);
        type(retrieve, R.id.retrieve_edImageCode, CodeUtils.getInstance().getCode());
        click(retrieve, R.id.retrieve_btnCode);
        waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        type(retrieve, R.id.retrieve_edConfirmCode, sms(PHONE, "您的验证码是"));
        click(retrieve, R.id.retrieve_btn);
        // Retrieve finishes once the reset succeeds, and the new password arrives by SMS.
        waitUntil(retrieve::isFinishing);

        login(PHONE, sms(PHONE, "您的新密码是"));
        nextStarted(MainActivity.class);
    }

    /**
     * Starts WXEntryActivity with errCode, code and state extras, as a WeChat reply would carry.
     */
    private WXEntryActivity wechatReplies(int errCode, String code, String state) {
        Intent reply = new Intent(app(), WXEntryActivity.class)
                .putExtra("errCode", errCode).putExtra("code", code).putExtra("state", state);
        return Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get();
    }

    @Test
    public void wechatSignInSignsUpThroughWxregAndLoginGoesOn() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app().getPackageManager()).installPackage(wechat);
        ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
        click(login.get(), R.id.login_btnWeChat);
        Intent request = nextStarted();
        // With a WeChat package installed, the outgoing request must target it and carry the state
        // and scope that Login sets.
        assertEquals("com.tencent.mm", request.getPackage());
        assertEquals("wechat_sdk_login", request.getStringExtra("state"));
        assertEquals("snsapi_userinfo", request.getStringExtra("scope"));

        // Pausing Login first means the later resume runs onResume, where the login flag sends it
        // on to MainActivity.
        login.pause();
        WXEntryActivity entry = wechatReplies(0, "c0de", "wechat_sdk_login");
        waitUntil(entry::isFinishing);
        assertTrue(app().getLogin());
        // The weixin preference must hold "wx_" followed by the auth code.
        assertEquals("wx_c0de", SPUtils.get(app(), "weixin", ""));
        login.resume();
        nextStarted(MainActivity.class);
    }

    @Test
    public void cancelledWechatReplySignsNobodyIn() throws Exception {
        // errCode -2 must produce a cancel toast, no login and no stored uid.
        WXEntryActivity entry = wechatReplies(-2, null, "wechat_sdk_login");
        assertEquals("取消授权", ShadowToast.getTextOfLatestToast());
        waitUntil(entry::isFinishing);
        assertFalse(app().getLogin());
        assertEquals("", SPUtils.get(app(), "uid", ""));

        // A non-JSON server reply after a successful auth code must still let WXEntryActivity
        // finish.
        everyReplyIs("<html>");
        waitUntil(wechatReplies(0, "c0de", "wechat_sdk_login")::isFinishing);
    }

    @Test
    public void wechatBindingBindsTheSignedInUser() throws Exception {
        String uid = uid(signUp(PHONE, "secret"));
        login(PHONE, "secret");
        nextStarted(MainActivity.class);
        // State "bind" must bind the signed-in account instead of starting a new login.
        WXEntryActivity entry = wechatReplies(0, "b1nd", "bind");
        waitUntil(entry::isFinishing);
        assertEquals("1", app().getCode());
        assertTrue(app().getWXBind());
        // 绑定后，该微信可登录同一用户
        JSONObject reply = new JSONObject(HttpUtils.requestByPost(API + "login/key/k/vcode/v", "username=wx_b1nd&password=" + uid));
        // Logging in as wx_ plus the bind code, with the uid as password, must return the same
        // uid.
        assertEquals(uid, reply.getJSONObject("uinfo").getString("id"));
    }
}
