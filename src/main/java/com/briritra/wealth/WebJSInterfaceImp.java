/*
 * Lets page scripts in a WebView trigger native actions through @JavascriptInterface methods:
 * dialogs, clipboard copy, opening in-app screens, saving images, storing login data and sharing
 * through other apps. Each method builds an Intent or calls a utility class, using the mActivity
 * and mContext passed at construction. toshare stores title, link, imgurl and desc in fields
 * before choosing a route, and shareBySystem and nativeMultipleShare read those fields, so toshare
 * must run first. Sharing and image saving do nothing while MyApplication.networkState is false.
 */
package com.briritra.wealth;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.briritra.wealth.activity.GameFullScreen;
import com.briritra.wealth.activity.Login;
import com.briritra.wealth.activity.RedList;
import com.briritra.wealth.activity.RedPacket;
import com.briritra.wealth.activity.VideoFullScreen;
import com.briritra.wealth.util.AppUtils;
import com.briritra.wealth.util.HttpUtils;
import com.briritra.wealth.util.SPUtils;
import com.briritra.wealth.widget.CustomDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class WebJSInterfaceImp {
    private Activity mActivity;
    private Context mContext;
    /**
     * toshare writes these fields; after a browser route they hold URL-encoded values, and on
     * every other route they hold the raw arguments.
     */
    private String title,link,imgurl,desc;

    //第三方应用包名
    private String qqBrowser = "com.tencent.mtt";
    /**
     * These package names serve two purposes: checking installation through AppUtils.getAppExist,
     * and naming the explicit target of share and browser intents.
     */
    private String ucBrowser = "com.UCMobile";
    private String weChat = "com.tencent.mm";
    private String qq = "com.tencent.mobileqq";

    /**
     * These activity class names are paired with qqBrowser and ucBrowser so that a VIEW intent
     * opens that browser's main screen directly.
     */
    private String qqBrowserClass = "com.tencent.mtt.MainActivity";
    private String ucClass = "com.UCMobile.main.UCMobile";
    /**
     * mActivity starts screens with slide transitions and gives access to the Application;
     * mContext is used for dialogs, toasts, system services and some startActivity calls.
     */
    public WebJSInterfaceImp(Activity activity,Context context){
        this.mActivity = activity;
        this.mContext = context;
    }

    /*应用内原生提示框*/
    @JavascriptInterface
    public void alert(String message){
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        // The two leading tabs indent the message; the single button only dismisses the dialog.
        builder.setMessage("\t\t" + message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    /*一键进入红包*/
    @JavascriptInterface
    public void enterRed(){
        Intent intent = new Intent(mContext, RedList.class);
        mActivity.startActivity(intent);
        // overridePendingTransition must come right after startActivity to apply the slide
        // animation to this transition.
        mActivity.overridePendingTransition(R.anim.slide_right,R.anim.slide_left);
    }
    /*视频点击监听，开始全屏播放*/
    @JavascriptInterface
    public void video(String url){
        Intent intent = new Intent(mContext, VideoFullScreen.class);
        // The url is passed through unchanged under the "url" key.
        intent.putExtra("url",url);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_right,R.anim.slide_left);
    }
    /*全屏显示网页*/
    @JavascriptInterface
    public void fullweb(String url,String type){
        Intent intent = new Intent(mContext, GameFullScreen.class);
        intent.putExtra("url",url);
        // Both arguments are passed through as given, under the "url" and "type" keys.
        intent.putExtra("type",type);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_right,R.anim.slide_left);
    }
    /*跳转到登录页*/
    @JavascriptInterface
    public void login(){
        Intent intent = new Intent(mContext, Login.class);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_right,R.anim.slide_left);
    }
    /*复制信息到剪切板*/
    @JavascriptInterface
    public void pasteInfo(String infos){
        //获取剪贴板管理器：
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建普通字符型ClipData
        ClipData clipData = ClipData.newPlainText("simple",infos);
        // 将ClipData内容放到系统剪贴板里。
        cm.setPrimaryClip(clipData);//将ClipData内容放到系统剪贴板里。
        // The toast is shown unconditionally once setPrimaryClip returns.
        Toast.makeText(mContext,"复制信息到剪切板成功！",Toast.LENGTH_SHORT).show();
    }
    /*
    *分享
    * shareTitle：分享标题
    * shareLink:分享链接
    * shareImgUrl:分享图片路径，多张图片用竖线分割
    * shareDesc:分享描述
    * shareInterface:分享方式，0：系统分享，1：UC浏览器分享，其他：QQ浏览器分享
    * shareType:0/微信好友-1/朋友圈-2/QQ好友-3/QQ空间
    * */
    @JavascriptInterface
    public void toshare(String shareTitle,String shareLink,String shareImgUrl,String shareDesc,String shareInterface,String  shareType){
        // The fields are assigned before the network check, so even an offline call replaces the
        // previous share data.
        title =  shareTitle;
        link = shareLink;
        imgurl = shareImgUrl;
        desc = shareDesc;
        // When offline, the call returns silently with no toast.
        if(MyApplication.networkState){
            //判断是否安装微信和QQ
            AppUtils appUtils = new AppUtils(mContext,mActivity);
            boolean isWeChat = appUtils.getAppExist(weChat);
            boolean isQQ = appUtils.getAppExist(qq);
            // Each route first checks that the target app is installed: types "0" and "1" need
            // weChat, and "2" and "3" need qq. For example, shareType "2" without qq shows a toast
            // and stops. Types outside "0" to "3" pass both checks. Route "0" shares directly,
            // while "1" and any other value try a browser and fall back to shareBySystem.
            switch (shareInterface){
                case "0":
                    if(!isWeChat && ("0".equals(shareType) || "1".equals(shareType))){
                        Toast.makeText(mContext,"请先安装微信",Toast.LENGTH_SHORT).show();
                    }else if(!isQQ && ("2".equals(shareType) || "3".equals(shareType))){
                        Toast.makeText(mContext,"请先安装QQ",Toast.LENGTH_SHORT).show();
                    }else{
                        shareBySystem(shareType);
                    }
                    break;
                case "1":
                    if(!isWeChat && ("0".equals(shareType) || "1".equals(shareType))){
                        Toast.makeText(mContext,"请先安装微信",Toast.LENGTH_SHORT).show();
                    }else if(!isQQ && ("2".equals(shareType) || "3".equals(shareType))){
                        Toast.makeText(mContext,"请先安装QQ",Toast.LENGTH_SHORT).show();
                    }else{
                        //判断是否安装UC
                        boolean isUc = appUtils.getAppExist(ucBrowser);
                        if(isUc){
                            try{
                                // The values are encoded so they can sit in query parameters; if
                                // encoding throws partway through, the fields assigned before the
                                // throw stay encoded and the rest keep their raw values.
                                title = URLEncoder.encode(shareTitle,"utf-8");
                                link   =  URLEncoder.encode(shareLink,"utf-8");
                                imgurl = URLEncoder.encode(shareImgUrl,"utf-8");
                                desc   =  URLEncoder.encode(shareDesc,"utf-8");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            // y carries shareType, t the title, u the link, i the image URLs and d
                            // the description; the extra uc= parameter is the only difference from
                            // the URL built on the other browser route.
                            String shareUCUrl  ="http://share.example:8080/appapi/share.php?uc=&y="
                                    + shareType + "&t=" + title + "&u=" + link + "&i=" +
                                    imgurl + "&d=" + desc;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // An explicit class makes the VIEW intent open in ucBrowser instead of
                            // whatever handler the system would choose.
                            intent.setClassName(ucBrowser,ucClass);
                            intent.setData(Uri.parse(shareUCUrl));
                            mContext.startActivity(intent);
                        }else{
                            shareBySystem(shareType);
                        }
                    }
                    break;
                default:
                    if(!isWeChat && ("0".equals(shareType) || "1".equals(shareType))){
                        Toast.makeText(mContext,"请先安装微信",Toast.LENGTH_SHORT).show();
                    }else if(!isQQ && ("2".equals(shareType) || "3".equals(shareType))){
                        Toast.makeText(mContext,"请先安装QQ",Toast.LENGTH_SHORT).show();
                    }else{
                        //判断是否安装QQ浏览器
                        boolean isQQBrowser = appUtils.getAppExist(qqBrowser);
                        if(isQQBrowser){
                            try{
                                title = URLEncoder.encode(shareTitle,"utf-8");
                                link   =  URLEncoder.encode(shareLink,"utf-8");
                                imgurl = URLEncoder.encode(shareImgUrl,"utf-8");
                                desc   =  URLEncoder.encode(shareDesc,"utf-8");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            String shareQQUrl  ="http://share.example:8080/appapi/share.php?&y="
                                    + shareType + "&t=" + title + "&u=" + link + "&i=" +
                                    imgurl + "&d=" + desc;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // This route mirrors the ucBrowser one, targeting qqBrowserClass
                            // instead.
                            intent.setClassName(qqBrowser,qqBrowserClass);
                            intent.setData(Uri.parse(shareQQUrl));
                            mContext.startActivity(intent);
                        }else{
                            shareBySystem(shareType);
                        }
                    }
                    break;
            }
        }
    }
    //分享的方法
    private void shareBySystem(String shareType){
        //分享到朋友圈
        String weixinTimeLine ="com.tencent.mm.ui.tools.ShareToTimeLineUI";
        //分享到朋友
        String weixinFriend ="com.tencent.mm.ui.tools.ShareImgUI";
        //QQ好友
        String qqFriend = "com.tencent.mobileqq.activity.JumpActivity";
        // Types "0" and "1" target two different screens in the weChat package, and "2" targets
        // the qq package.
        switch (shareType){
            case "0"://微信好友
                nativeMultipleShare(weChat,weixinFriend);
                break;
            case "1"://朋友圈
                nativeMultipleShare(weChat,weixinTimeLine);
                break;
            case "2"://QQ好友
                nativeMultipleShare(qq,qqFriend);
                break;
            case "3"://QQ空间
                break;
            default:
                break;
        }
    }
    //一张图片的分享
    private void nativeShare(final String packageNames, final String packageClassName){
        new Thread(new Runnable() {
            @Override
            public void run() {
                //保存图片到本地
                AppUtils appUtils = new AppUtils(mContext,mActivity);
                appUtils.saveSharePicture(imgurl);
                //图片
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                String path = Environment.getExternalStorageDirectory() + "/wealth/";
                File file = new File(path, "1.jpg");
                Uri fileUri = Uri.fromFile(file);
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                ComponentName comp = new ComponentName(packageNames, packageClassName);
                intent.setComponent(comp);
                intent.putExtra("Kdescription",title + "\n☟☟点击查看详情☟☟\r\n" + link);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }).start();
    }
    //多张图片的分享
    private void nativeMultipleShare(final  String packageNames, final String packageClassName){
        // This runs on the caller's thread and downloads each image synchronously before sending
        // the intent.
        if(MyApplication.networkState){
            Bitmap bitMap =  null;
            ArrayList< Uri > imageUris =  new  ArrayList<Uri>();
            // The bar is escaped because split takes a regex, in which | means alternation; for
            // example, "h/a.jpg|h/b.png" yields two URLs, and a value with no bar yields one.
            String imgstr[] = imgurl.split("\\|");
            String path = Environment.getExternalStorageDirectory() + "/wealth/";
            File dir = new File(path);
            //如果不存在则创建文件夹
            boolean dirCreate = true;
            // mkdir creates only the last directory level; if it fails, the method returns without
            // sharing anything.
            if(!dir.exists()){
                dirCreate = dir.mkdir();
            }
            if(!dirCreate){
                return;
            }
            for (String anImgstr : imgstr) {
                // The file name is the text after the last "/"; for example, ".../pic/a.jpg" gives
                // "a.jpg".
                String imageName = anImgstr.substring(anImgstr.lastIndexOf("/") + 1);
                try {
                    URL url = new URL(anImgstr);
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    bitMap = BitmapFactory.decodeStream(is);
                    is.close();
                    // decodeStream returns null when the data is not a decodable image, so that
                    // URL is skipped.
                    if (bitMap == null) {// 不是图片，跳过
                        continue;
                    }
                    File file = new File(path, imageName);
                    // A name that resolves outside dir is skipped; for example, ".." resolves to
                    // the parent of dir, so isInside returns false.
                    if (!isInside(dir, file)) {
                        continue;
                    }
                    //如果不存在则创建文件
                    boolean create = true;
                    if (!file.exists()) {
                        create = file.createNewFile();
                    }
                    // A failed createNewFile abandons the whole share, including images already
                    // saved.
                    if(!create){
                        return;
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    // Every image is re-encoded as JPEG at quality 80 under its original name,
                    // whatever its source format.
                    bitMap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.flush();
                    fos.close();
                    Uri uri =Uri.fromFile(file);
                    imageUris.add(uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The intent is sent even when imageUris is empty, for example if every URL failed to
            // decode.
            ComponentName comp = new ComponentName(packageNames, packageClassName);
            Intent intent = new Intent();
            intent.setComponent(comp);
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            // The text is the title, a fixed line and the link, joined with line breaks.
            intent.putExtra("Kdescription",title + "\n☟☟点击查看详情☟☟\r\n" + link);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            mActivity.startActivity(intent);
            // Only the last decoded bitmap is still referenced here, so only that one is recycled.
            if(bitMap!= null && !bitMap.isRecycled()){
                bitMap.recycle();
            }
            return;
        }
    }
    /*保存图片到相册*/
    @JavascriptInterface
    public void savePic(String url){
        if(MyApplication.networkState){
            // If getPicture yields null, compress throws inside the try below and the failure
            // toast is shown.
            Bitmap bitmap = HttpUtils.getPicture(url);
            // The name is the text after the last "/", as in nativeMultipleShare.
            String imageName = url.substring(url.lastIndexOf("/") + 1);
            String path = Environment.getExternalStorageDirectory() + "/wealth/";
            File dir = new File(path);
            //如果不存在则创建文件夹
            boolean dirCreated = true;
            if(!dir.exists()){
                dirCreated = dir.mkdir();
            }
            if(!dirCreated){
                return;
            }
            File file = new File(path, imageName);

            try {
                // An IOException from resolving canonical paths is caught below and reported as a
                // failed save.
                if(!isInside(dir, file)){
                    return;
                }
                boolean create = true;
                if(!file.exists()){
                    create = file.createNewFile();
                }
                if(!create){
                    return;
                }
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
                Toast.makeText(mContext, "保存成功!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, "保存失败!", Toast.LENGTH_SHORT).show();
                return;
            }
            // 通知图库更新
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(file)));
        }
    }
    //判断文件是否直接位于指定目录下
    private static boolean isInside(File dir, File file) throws IOException {
        // Canonical paths resolve "." and ".." segments, so the comparison uses real locations.
        // The result is true only for a file directly inside dir, not in a subdirectory.
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }
    //进入微信
    @JavascriptInterface
    public void enterWX(){
        AppUtils appUtils = new AppUtils(mContext,mActivity);
        // getLaunchIntentForPackage returns null for a package that is not installed, so
        // installation is checked before the intent is started.
        boolean isWX = appUtils.getAppExist(weChat);
        if(isWX){
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(weChat);
            mActivity.startActivity(intent);
        }else{
            Toast.makeText(mContext,"请先安装微信...",Toast.LENGTH_SHORT).show();
        }
    }
    /*进入红包房间*/
    @JavascriptInterface
    public void redRoom(String id,String title){
        // RedPacket receives the title and id extras as given by the page.
        Intent intent = new Intent(mActivity, RedPacket.class);
        intent.putExtra("title",title);
        intent.putExtra("id", id);
        mContext.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_right,R.anim.slide_left);
    }
    /*保存网页用户名、密码和cookie*/
    @JavascriptInterface
    public void saveConfig(String username,String password,String cookie){
        // Username and password are persisted, so onCreate restores them after a restart; the
        // cookie is kept only in memory and passed to HttpUtils.syncCookie, so it is not restored.
        SPUtils.put(mContext,"username",username);
        SPUtils.put(mContext,"password",password);
        MyApplication app = (MyApplication) mActivity.getApplication();
        app.setUsername(username);
        app.setPassword(password);
        app.setCookie(cookie);
        HttpUtils.syncCookie(cookie);//存入cookie进行同步
    }

    /*
    * 弹出选择第三方浏览器
    * url:链接地址
    * type:类型 qq 和 uc
    * */
    @JavascriptInterface
    public void enterBrowser(String url,String type){
        // When the chosen browser is missing or the type is neither "uc" nor "qq", no class is set
        // and the system resolves the VIEW intent normally; for example, "uc" without ucBrowser
        // installed opens the default handler.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri brUrl = Uri.parse(url);
        intent.setData(brUrl);
        AppUtils appUtils = new AppUtils(mContext,mActivity);
        switch (type){
            case "uc":
                boolean isUC = appUtils.getAppExist(ucBrowser);
                if(isUC){
                    intent.setClassName(ucBrowser, ucClass);
                }
                break;
            case "qq":
                boolean isQQ = appUtils.getAppExist(qqBrowser);
                if(isQQ){
                    intent.setClassName(qqBrowser, qqBrowserClass);
                }
                break;
            default:
                break;
        }
        mActivity.startActivity(intent);
    }
}
