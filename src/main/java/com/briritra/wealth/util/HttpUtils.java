/*
 * Blocking HTTP helpers plus session bookkeeping. POST and GET share open, which sets 5-second
 * connect and read timeouts, and read, which returns the body only for a 200 reply. Every failure
 * becomes "" or a null bitmap instead of an exception, so callers test for empty results. The
 * other helpers copy a login cookie into the WebView cookie store, wipe the saved login from
 * preferences and the application object before opening Login, and report whether this app's
 * process is in the foreground.
 */
package com.briritra.wealth.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.briritra.wealth.MyApplication;
import com.briritra.wealth.activity.Login;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 网络请求工具类
 */
public class HttpUtils {
    private static final String SITE = "http://api.wealth.example/";

    /*POST提交表单，返回服务器结果，失败返回""*/
    public static String requestByPost(String urlPath, String param) {
        try {
            HttpURLConnection conn = open(urlPath);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            // The body is written as UTF-8 bytes. param must already be form-encoded, as Login
            // does with Uri.encode.
            os.write(param.getBytes("UTF-8"));
            os.close();
            return read(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /*GET请求，带上登录cookie，失败返回""*/
    public static String requestByGet(String urlPath, String cookie) {
        try {
            HttpURLConnection conn = open(urlPath);
            // A null or empty cookie sends the request without a Cookie header.
            if (!TextUtils.isEmpty(cookie)) {
                conn.setRequestProperty("Cookie", cookie);
            }
            return read(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /*下载图片，失败返回null*/
    public static Bitmap getPicture(String urlPath) {
        try {
            HttpURLConnection conn = open(urlPath);
            InputStream is = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static HttpURLConnection open(String urlPath) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlPath).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        return conn;
    }

    private static String read(HttpURLConnection conn) throws IOException {
        // Any status other than 200, such as 302 or 500, yields "" instead of the error body, so
        // callers cannot tell it apart from a network failure.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return "";
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine drops line breaks and they are not added back, so a multi-line reply comes back
        // as one joined line.
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        conn.disconnect();
        return sb.toString();
    }

    /*将登录cookie同步给WebView*/
    public static void syncCookie(String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The cookie is set for the site root, so pages loaded from that host send it.
        cookieManager.setCookie(SITE, cookie);
        cookieManager.flush();
    }

    /*清除保存的登录信息，跳转到登录页*/
    public static void clearUserInfo(Activity activity, Context context) {
        SPUtils.put(context, "username", "");
        SPUtils.put(context, "password", "");
        SPUtils.put(context, "uid", "");
        SPUtils.put(context, "weixin", "");
        MyApplication app = (MyApplication) activity.getApplication();
        app.setUsername("");
        app.setPassword("");
        // In memory the uid becomes "0", while preferences get "". The calling activity is left
        // running, so the caller decides whether to finish it.
        app.setUid("0");
        app.setCookie("");
        app.setLogin(false);
        activity.startActivity(new Intent(context, Login.class));
    }

    /*应用是否在前台运行*/
    public static boolean isAppRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, and that counts as not being in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
