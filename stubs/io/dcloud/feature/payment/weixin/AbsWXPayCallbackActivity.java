// Stand-in for the DCloud uni-app runtime's WeChat payment callback: WeChat Pay is not rebuilt, so it closes at once and reports nothing paid.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
