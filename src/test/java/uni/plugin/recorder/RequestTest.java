package uni.plugin.recorder;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class RequestTest extends ModuleTestBase {
    @Test
    public void getInfoAnswersThePluginInfo() throws Exception {
        JSONObject answer = call("getInfo", null);
        assertEquals("success", answer.getString("status"));
        assertEquals("getInfo", answer.getString("action"));
        JSONObject info = answer.getJSONObject("value");
        assertEquals("RecorderNativePlugin/LM:2025-03-30", info.getString("info"));
        assertEquals("standard", info.getString("distInfo"));
        assertEquals("com.zensavia.xindongpai", info.getString("bundleId"));
    }
}
