/*
 * Caches one list row's text and image views so that a recycled row can be refilled without
 * repeated findViewById lookups.
 */
package com.briritra.wealth.entity;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 列表项控件缓存
 */
public class ViewHolderOfAdapter {
    public TextView tvTime, tvTitle, tvInfo;
    public TextView tvFast, tvBest, tvLucky, tvLookMore;
    public TextView tvRedNumber;
    public ImageView imageView;
}
