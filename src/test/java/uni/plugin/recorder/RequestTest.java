/*
 * Checks a recorder module's answers to getInfo, an unknown action and debugInfo. One test also
 * reads the log events that a jsCall subscription collects, in the order they arrive.
 */
package uni.plugin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class RequestTest extends ModuleTestBase {
    @Test
    public void getInfoAnswersThePluginInfoAndTheFirstLogIsPluginInfo() throws Exception {
        Answers events = send("jsCall", null);
        JSONObject answer = call("getInfo", null);
        assertEquals("success", answer.getString("status"));
        assertEquals("getInfo", answer.getString("action"));
        JSONObject info = answer.getJSONObject("value");
        assertEquals("RecorderNativePlugin/LM:2025-03-30", info.getString("info"));
        assertEquals("standard", info.getString("distInfo"));
        assertEquals("com.zensavia.xindongpai", info.getString("bundleId"));

        // The unknown action is expected to add the second log, tagged request, after the
        // PluginInfo log.
        call("noSuchAction", null);
        JSONObject first = events.next();
        assertEquals("onLog", first.getString("action"));
        assertEquals("PluginInfo", first.getString("tag"));
        // The log text is compared with the whole info object serialized again, so the field order
        // must match too.
        assertEquals(info.toJSONString(), first.getString("message"));
        assertEquals("request", events.next().getString("tag"));
    }

    @Test
    public void anUnknownActionAnswersThatItDoesNotExist() throws Exception {
        // The refusal text is "request." and the action name, followed by a fixed suffix.
        assertEquals("request.noSuchAction不存在", refusal("noSuchAction", null));
    }

    @Test
    public void debugInfoAnswersTheAppMemoryUsage() throws Exception {
        JSONObject answer = call("debugInfo", null);
        assertEquals("success", answer.getString("status"));
        // Memory use varies between runs, so only a non-negative value is required.
        assertTrue(answer.getJSONObject("value").getLongValue("appMemoryUsage") >= 0);
    }
}
