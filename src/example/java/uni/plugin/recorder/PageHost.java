package uni.plugin.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * What the uni-app runtime and Android do around the module, under Robolectric: the page's Activity and its
 * module, the answers to the module's permission requests, the services that it starts, and a microphone.
 */
public class PageHost {
    public static final int TONE_HZ = 440;
    public static final int TONE_AMPLITUDE = 8000;
    private static final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> microphones = Collections.synchronizedMap(new WeakHashMap<>());

    public final Activity activity;
    public final RecorderNativePlugin plugin;
    public boolean grant;
    private ShadowActivity.PermissionsRequest answered;

    public PageHost(boolean grant) {
        this.grant = grant;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new RecorderNativePlugin();
        plugin.mUniSDKInstance = new UniSDKInstance(activity);
    }

    /** Answers a permission request of the module, or creates a service that it started; false when there was none. */
    @SuppressWarnings("unchecked")
    public boolean serve() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            int[] results = new int[asked.requestedPermissions.length];
            if (grant) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            plugin.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            return true;
        }
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        if (started == null) return false;
        try {
            Class<?> service = Class.forName(started.getComponent().getClassName());
            Robolectric.buildService((Class<? extends Service>) service, started).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    public static short toneSample(long index, int sampleRate) {
        return (short) Math.round(TONE_AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * index / sampleRate));
    }

    /** The microphone of each AudioRecord: a steady tone at real-time pace, from the first read on. */
    public static ShadowAudioRecord.AudioRecordSource tone(AudioRecord record) {
        return microphones.computeIfAbsent(record, PageHost::newTone);
    }

    private static ShadowAudioRecord.AudioRecordSource newTone(AudioRecord record) {
        final int sampleRate = record.getSampleRate();
        final long start = System.nanoTime();
        return new ShadowAudioRecord.AudioRecordSource() {
            private long next;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                int samples = size / 2;
                long due = start + (next + samples) * 1000000000L / sampleRate;
                try {
                    for (long wait; (wait = due - System.nanoTime()) > 0; ) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
                for (int i = 0; i < samples; i++) {
                    short sample = toneSample(next++, sampleRate);
                    data[offset + 2 * i] = (byte) sample;
                    data[offset + 2 * i + 1] = (byte) (sample >> 8);
                }
                return samples * 2;
            }
        };
    }
}
