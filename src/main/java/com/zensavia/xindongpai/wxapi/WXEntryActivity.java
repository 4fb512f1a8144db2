/*
 * Subclass of AbsWXCallbackActivity that adds no behavior of its own.
 */
package com.zensavia.xindongpai.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
