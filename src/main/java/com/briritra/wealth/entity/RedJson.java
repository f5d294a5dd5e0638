/*
 * Plain holder for one red-packet record, including the fastest, best-luck and lucky-star winners
 * with their amounts.
 */
package com.briritra.wealth.entity;

/**
 * 红包数据
 */
public class RedJson {
    public String time, info, title, id;
    public String fastName, fastMoney;   //手最快
    public String bestName, bestMoney;   //手气最佳
    public String luckyName, luckyMoney; //幸运星
    public String icon, red;             //头像、红包额度
}
