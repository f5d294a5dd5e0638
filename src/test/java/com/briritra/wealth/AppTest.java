package com.briritra.wealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.briritra.wealth.util.HttpUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/** Helpers for driving the app as its own classes join it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String API = "http://api.wealth.example/index.php?s=/Appi/index/";
    protected AppServer server;

    /** The server stand-in, with the app's fixed URLs pointed at it through the JVM's proxy setting. */
    @Before
    public void startServer() throws Exception {
        server = AppServer.start(0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected volatile boolean pictureAsked;

    /** Points the app's URLs at another server, which answers every request with this text, and pictures with 404. */
    protected void everyReplyIs(String text) throws IOException {
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, text.length());
            exchange.getResponseBody().write(text.getBytes());
            exchange.close();
        });
        other.createContext("/img/", exchange -> {
            pictureAsked = true;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        other.start();
        System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
    }

    /** The last text the server "sent" by SMS to the phone. */
    protected String sms(String phone, String what) {
        Matcher m = Pattern.compile("SMS to " + phone + ": " + what + "(\\d+)").matcher(server.log());
        String last = null;
        while (m.find()) {
            last = m.group(1);
        }
        return last;
    }

    /** Signs a phone user up on the server; returns its reply (cookiekey, uinfo.id). */
    protected JSONObject signUp(String phone, String password) throws Exception {
        HttpUtils.requestByPost(API + "getSmsVcode/key/k/vcode/v", "mob=" + phone);
        return new JSONObject(HttpUtils.requestByPost(API + "register/key/k/vcode/v",
                "username=" + phone + "&password=" + password + "&vcode=" + sms(phone, "您的验证码是") + "&puid="));
    }

    protected static String uid(JSONObject user) throws Exception {
        return user.getJSONObject("uinfo").getString("id");
    }

    /** The bridge that the activity's WebView gives its pages as "android". */
    protected static WebJSInterfaceImp bridge(Activity activity, int webViewId) {
        return (WebJSInterfaceImp) shadowOf((WebView) activity.findViewById(webViewId)).getJavascriptInterface("android");
    }
    protected MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (the app's work runs on its own threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity the app starts, waited for. */
    protected Intent nextStarted() {
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected Intent nextStarted(Class<? extends Activity> expected) {
        Intent intent = nextStarted();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
