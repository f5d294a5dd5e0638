/*
 * Makes picture captchas. The shared instance draws a fresh random four-character code onto a
 * bitmap and remembers it, so a screen compares typed input with getCode after showing the latest
 * createBitmap result. Every call to createBitmap replaces the stored code.
 */
package com.briritra.wealth.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 图片验证码
 */
public class CodeUtils {
    private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    private static final int WIDTH = 200, HEIGHT = 80;
    private static CodeUtils codeUtils;

    private final Random random = new Random();
    private String code;

    public static synchronized CodeUtils getInstance() {
        if (codeUtils == null) {
            codeUtils = new CodeUtils();
        }
        return codeUtils;
    }

    /*生成新的4位验证码并画成图片*/
    public Bitmap createBitmap() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(CHARS[random.nextInt(CHARS.length)]);
        }
        code = sb.toString();

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(238, 238, 238));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(50);
        paint.setFakeBoldText(true);
        for (int i = 0; i < code.length(); i++) {
            paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            // Characters sit 45 px apart starting at x = 15, so at 15, 60, 105 and 150 inside the
            // 200 px width, on a baseline that varies between 55 and 69. Each colour channel stays
            // below 150, which keeps the text darker than the 238 grey background.
            canvas.drawText(String.valueOf(code.charAt(i)), 15 + i * 45, 55 + random.nextInt(15), paint);
        }
        //干扰线
        for (int i = 0; i < 3; i++) {
            // The lines reuse the paint, so they take the last character's colour.
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    /*当前显示的验证码*/
    public String getCode() {
        return code;
    }
}
