package uni.plugin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.alibaba.fastjson.JSONObject;
import com.zensavia.xindongpai.R;

import org.junit.Test;

public class NotifyServiceTest extends ModuleTestBase {
    @Test
    public void startsTheForegroundServiceWithTheNotificationAndClosesIt() throws Exception {
        Answers answers = send("androidNotifyService", "{title:'录音中',content:'请勿关闭'}");
        serveHost();
        RecorderNativePlugin.RecNotifyService service = RecorderNativePlugin.CurrentRNS;
        JSONObject answer = answers.next();
        assertEquals(answer.toJSONString(), "success", answer.getString("status"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("录音中", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("请勿关闭", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());

        assertEquals("success", call("androidNotifyService", "{close:true}").getString("status"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesWithoutATitle() throws Exception {
        assertEquals("未提供录音通知服务标题", call("androidNotifyService", "{content:'x'}").getString("message"));
    }
}
