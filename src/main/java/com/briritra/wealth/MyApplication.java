/*
 * Holds process-wide session state: login credentials, uid, cookie, a pending push URL and several
 * flags, read and written by other components through plain getters and setters. onCreate restores
 * username, password and uid from SPUtils, resets the flags and seeds the static networkState from
 * NetUtils. It then registers the push agent and a connectivity broadcast receiver. A notification
 * click stores its URL here and opens JumpActivity or Welcome, depending on whether the app is in
 * the foreground.
 */
package com.briritra.wealth;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.briritra.wealth.activity.JumpActivity;
import com.briritra.wealth.activity.Welcome;
import com.briritra.wealth.model.NetworkStateReceiver;
import com.briritra.wealth.util.HttpUtils;
import com.briritra.wealth.util.NetUtils;
import com.briritra.wealth.util.SPUtils;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

public class MyApplication extends Application{
    private final String TAG = "Application123";

    /**
     * Only url gets an initial value of ""; username, password and uid stay null until onCreate
     * loads them, and cookie stays null until setCookie is called.
     */
    private String username, password, uid, cookie,url = "";
    private boolean isLogin, isWXBind;
    private boolean checkUpdate;
    private String code;
    /**
     * These are static so code without an Application reference can read them; WebJSInterfaceImp
     * checks networkState before it shares or saves anything.
     */
    public static boolean networkState;
    public static boolean WXPayState;
    public void setUsername(String username){
        this.username = username;
    }
    public String getUsername(){
        return this.username;
    }

    public void setPassword(String password){
        this.password = password;
    }
    public String getPassword(){
        return this.password;
    }

    public void setUid(String uid){
        this.uid = uid;
    }
    public String getUid(){
        return this.uid;
    }

    public void setCookie(String cookie){
        this.cookie = cookie;
    }
    public String getCookie(){
        return this.cookie;
    }

    public void setUrl(String url){
        this.url = url;
    }
    public String getUrl(){
        return this.url;
    }

    public void setCode(String code){
        this.code = code;
    }
    public String getCode(){
        return this.code;
    }

    public boolean getWXBind(){
        return this.isWXBind;
    }

    public void setWXBind(boolean WXBind){
        this.isWXBind = WXBind;
    }

    public void setLogin(boolean login){
        this.isLogin = login; //是否已经登录的标识
    }
    public boolean getLogin(){
        return this.isLogin;
    }
    public void setCheckUpdate(boolean update){
        this.checkUpdate = update; //是否检测过更新
    }
    public boolean getCheckUpdate(){
        return  this.checkUpdate;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Each value has "" as its default and is cast to String, so these keys must hold strings,
        // and a first run yields empty values.
        username = (String)SPUtils.get(this,"username","");
        password = (String)SPUtils.get(this,"password","");
        uid = (String)SPUtils.get(this,"uid","");
        // An empty uid becomes "0", the value launchApp tests to tell whether a user is known; for
        // example, with no stored uid, uid is "0" and foreground notification clicks open nothing.
        if("".equals(uid)){
            uid = "0";
        }
        // The flags are reset on each process start instead of being restored, so login and update
        // checks always begin from false.
        isLogin = false;
        checkUpdate = false;
        WXPayState = false;
        isWXBind = false;
        // This seeds networkState once at startup; CONNECTIVITY_ACTION broadcasts are later
        // delivered to the NetworkStateReceiver registered below.
        networkState = NetUtils.isNetConnected(this);
        registerUMeng();
        registerReceiver();
    }
    /*注册广播*/
    private void  registerReceiver(){
        //实例化过滤器并设置要过滤的广播
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        //实例化广播监听
        NetworkStateReceiver myReceiver = new NetworkStateReceiver();
        //注册广播
        registerReceiver(myReceiver,intentFilter);
    }
    /*注册umeng*/
    private void registerUMeng(){
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setDebugMode(false);
        //注册推送服务，每次调用register方法都会回调该接口
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {

            }

            @Override
            public void onFailure(String s, String s1) {

            }
        });
        //定义消息点击接口
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler(){
            @Override
            public void launchApp(Context context, UMessage uMessage) {
                // Each click overwrites the url field, so getUrl returns the latest notification's
                // URL even when Welcome is started instead of JumpActivity.
                url =  uMessage.url;
                //根据推送消息中的URL跳转到指定页面
                boolean isRun = HttpUtils.isAppRunningForeground(context);
                Intent intent = new Intent();
                // There are three outcomes: in the foreground with a uid other than "0" and a
                // non-empty url, JumpActivity opens with the url extra; in the foreground
                // otherwise, nothing happens; in the background, Welcome starts with no extra.
                if(isRun){
                    if(!"0".equals(uid)){
                        if(!"".equals(url)){
                            intent.setClass(context, JumpActivity.class);
                            intent.putExtra("url",url);
                            // The context given to the handler need not be an Activity, and
                            // starting an activity from a non-Activity context requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }else{
                    intent.setClass(context, Welcome.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

        };
        //使用自定义的NotificationHandler
        mPushAgent.setNotificationClickHandler(notificationClickHandler);
    }
}
