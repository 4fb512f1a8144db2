/*
 * Subclass of AbsWXPayCallbackActivity that adds no behavior of its own.
 */
package com.zensavia.xindongpai.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
