package uni.plugin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

public class RecordTest extends ModuleTestBase {
    @Test
    public void recordsTheMicrophoneUntilStopped() throws Exception {
        ShadowAudioRecord.setSourceProvider(PageHost::tone);
        Answers events = send("jsCall", null);
        Answers started = send("recordStart", "{}");
        serveHost();
        assertEquals("success", started.next().getString("status"));

        JSONObject record = events.next("onRecord");
        int sampleRate = record.getIntValue("sampleRate");
        byte[] pcm = Base64.decode(record.getString("pcmDataBase64"), Base64.DEFAULT);
        assertEquals(sampleRate / 12 * 2, pcm.length);
        for (int i = 0; i < pcm.length / 2; i++) {
            assertEquals(PageHost.toneSample(i, sampleRate), sample(pcm, i));
        }

        assertEquals("success", call("recordAlive", null).getString("status"));
        assertEquals("success", call("recordStop", null).getString("status"));
        assertEquals("未开始任何录音", refusal("recordStop", null));
        assertEquals("未开始录音", refusal("recordAlive", null));
    }

    @Test
    public void setSpeakerOffTurnsTheSpeakerphoneOffAndOn() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals("success", call("setSpeakerOff", "{off:true}").getString("status"));
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals("success", call("setSpeakerOff", "{off:false}").getString("status"));
        assertTrue(audio.isSpeakerphoneOn());
    }
}
