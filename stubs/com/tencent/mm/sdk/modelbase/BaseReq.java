/* Stand-in for the WeChat open SDK (an outside sign-in service): a request to the WeChat app. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
