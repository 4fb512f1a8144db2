package uni.plugin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        /** The next event of this action, past the others. */
        JSONObject next(String action) throws InterruptedException {
            JSONObject event;
            do event = next(); while (!action.equals(event.getString("action")));
            return event;
        }
    }

    PageHost host;
    Activity activity;
    RecorderNativePlugin plugin;

    @Before
    public void createModule() throws Exception {
        setStatic(RecorderNativePlugin.class, "logN", 0L);
        setStatic(RecorderCommands.RecorderCore.class, "cacheDir", null);
        setStatic(RecorderCommands.RecorderCore.class, "filesDir", null);
        RecorderNativePlugin.CurrentRNS = null;
        RecorderNativePlugin.RNS_CreateCall = null;
        RecorderNativePlugin.jsCallOrNull = null;
        RecorderCommands.RecorderCore.storageGranted = 0;
        host = new PageHost(true);
        activity = host.activity;
        plugin = host.plugin;
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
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

    /** The value of a request that succeeded. */
    JSONObject value(String action, String args) throws InterruptedException {
        JSONObject answer = call(action, args);
        assertEquals(answer.getString("message"), "success", answer.getString("status"));
        return answer.getJSONObject("value");
    }

    /** The message of a refused request. */
    String refusal(String action, String args) throws InterruptedException {
        JSONObject answer = call(action, args);
        assertEquals("", answer.getString("status"));
        return answer.getString("message");
    }

    /** Sample i of 16-bit little-endian PCM. */
    static short sample(byte[] pcm, int i) {
        return (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
    }

    /** Android's part: waits for the module's next permission request or started service, and answers it. */
    void serveHost() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (host.serve()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("the module asked nothing of the host");
    }
}
