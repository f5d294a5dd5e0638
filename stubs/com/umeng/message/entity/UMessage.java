/* Stand-in for the Umeng push SDK's message: only the pushed URL. */
package com.umeng.message.entity;

public class UMessage {
    public String url;
}
