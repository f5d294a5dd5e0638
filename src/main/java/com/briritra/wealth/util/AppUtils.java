/*
 * Holds a context and an activity. One helper checks by package name whether an app is installed;
 * the other downloads the first share image and saves it as a JPEG on external storage.
 */
package com.briritra.wealth.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 第三方应用和分享图片工具类
 */
public class AppUtils {
    private Context mContext;
    private Activity mActivity;

    public AppUtils(Context context, Activity activity) {
        this.mContext = context;
        this.mActivity = activity;
    }

    /*是否安装了该包名的应用*/
    public boolean getAppExist(String packageName) {
        try {
            // Only whether the lookup succeeds matters. NameNotFoundException means the package is
            // absent.
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /*将第一张分享图片保存为wealth/1.jpg*/
    public void saveSharePicture(String imgurl) {
        // Takes the first "|"-separated URL, so "a.jpg|b.jpg" downloads a.jpg. The download runs
        // synchronously on the calling thread.
        Bitmap bitmap = HttpUtils.getPicture(imgurl.split("\\|")[0]);
        File dir = new File(Environment.getExternalStorageDirectory() + "/wealth/");
        // Returns without writing if the download failed, or if the folder is missing and cannot
        // be created. mkdir creates only this one level.
        if (bitmap == null || (!dir.exists() && !dir.mkdir())) {
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(new File(dir, "1.jpg"));
            // Quality is 80 of 100, and every call overwrites the same 1.jpg.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
