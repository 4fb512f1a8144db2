// Stand-in for the DCloud uni-app runtime's WeChat sign-in callback: WeChat sign-in is not rebuilt, so it closes at once and signs nobody in.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
