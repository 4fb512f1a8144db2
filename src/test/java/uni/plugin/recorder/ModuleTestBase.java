package uni.plugin.recorder;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Joins the module as the uni-app runtime does: a page Activity, a new module, request() with the page's object. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    /** What the module hands back to the page through one callback, in order. */
    static final class Answers implements UniJSCallback {
        final LinkedBlockingQueue<JSONObject> got = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object data) {
            got.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add((JSONObject) data);
        }

        JSONObject next() throws InterruptedException {
            JSONObject answer = got.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer came", answer);
            return answer;
        }
    }

    Activity activity;
    RecorderNativePlugin plugin;
    private ShadowActivity.PermissionsRequest answered;

    @Before
    public void createModule() {
        RecorderNativePlugin.CurrentRNS = null;
        RecorderNativePlugin.RNS_CreateCall = null;
        RecorderNativePlugin.jsCallOrNull = null;
        RecorderCommands.RecorderCore.storageGranted = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new RecorderNativePlugin();
        plugin.mUniSDKInstance = new UniSDKInstance(activity);
    }

    Answers send(String action, String args) {
        JSONObject page = new JSONObject();
        page.put("action", action);
        if (args != null) page.put("args", JSON.parseObject(args));
        Answers answers = new Answers();
        plugin.request(page, answers);
        return answers;
    }

    JSONObject call(String action, String args) throws InterruptedException {
        return send(action, args).next();
    }

    static <T> T await(Supplier<T> poll) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            T value = poll.get();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("waited in vain");
    }

    /** Android's part: answers the module's next permission request, granted or refused. */
    void answerPermission(boolean granted) throws InterruptedException {
        ShadowActivity.PermissionsRequest asked = await(() -> {
            ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
            return last == answered ? null : last;
        });
        answered = asked;
        if (granted) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, granted ? 0 : -1);
        plugin.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** Android's part: creates the service that the module started. */
    RecorderNativePlugin.RecNotifyService createStartedService() throws InterruptedException {
        Intent started = await(() -> shadowOf(activity.getApplication()).getNextStartedService());
        return Robolectric.buildService(RecorderNativePlugin.RecNotifyService.class, started).create().get();
    }
}
