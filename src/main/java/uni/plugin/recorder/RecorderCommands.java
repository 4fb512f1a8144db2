package uni.plugin.recorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"unused", "StatementWithEmptyBody", "ResultOfMethodCallIgnored", "ThrowFromFinallyBlock"})
public final class RecorderCommands {

    // Source of the system services (audio, notification, package manager) and of the external or
    // internal storage roots used by resolveFile.
    public Context context;
    // Every runtime permission prompt goes through this; it runs exactly one of the granted or
    // denied runnables it is given.
    public PermissionRequester permissions;
    // Filled once by getDeviceTypeName: "DeviceType_<int>" keys map AudioDeviceInfo TYPE_
    // constants to their names without the prefix, plus a "DeviceType" entry and one more entry
    // keyed by that entry's value.
    private static final ConcurrentHashMap<String, String> typeNameCache = new ConcurrentHashMap<>();

    // Encoded input for decodeString; element 0 is the key, the rest are one encoded byte each.
    private static final int[] lookupKeyCodes = new int[]{8, 111, 11, 27, 47, 61, 15, 6, 5, 6, 3, 41, 38, 6, 3};

    // Produces source.length - 1 bytes. Each byte is the next source element XORed with the key in
    // source[0] and with a chain value built from the previous output byte and (i % 10 + 1), so
    // the bytes must be decoded strictly in order. The bytes are then read as UTF-8.
    static String decodeString(final int[] source) {
        final int n = source.length - 1;
        final byte[] dst = new byte[n];
        final int x = source[0];
        int cl = 0;
        int i = 0;
        while (i < n) {
            int value = cl ^ source[i + 1] ^ x;
            // The chain value for the next byte depends on this output byte, so changing one
            // element alters every later byte.
            cl = (i % 10 + 1) ^ value;
            dst[i] = (byte) value;
            ++i;
        }
        return new String(dst, Charset.forName("utf-8"));
    }

    public RecorderCommands(Context appContext, PermissionRequester permReq)
    {
        context = appContext;
        permissions = permReq;
    }

    // Static description sent back to JS; bundleIds holds a single "allow all" entry and bundleId
    // comes from RecorderNativePlugin.PackageName.
    public static JSONObject getPluginInfo()
    {
        JSONObject result = new JSONObject();
        result.put("info", "RecorderNativePlugin/LM:2025-03-30");
        result.put("distInfo", "standard");
        result.put("bundleId", RecorderNativePlugin.PackageName);
        result.put("bundleIds", new String[] {"allow all"});
        return result;
    }

    // Exactly one of granted or denied is expected to run for each request.
    public interface PermissionRequester { void request(String[] permissions, final Runnable granted, final Runnable denied); }
    public interface StatusReporter { void onStatus(String tag, String message); void onError(String tag, String message); }
    // In this file a non-null val means success for permission callbacks, and err carries a
    // failure for the others.
    public interface Callback<T, V> { T onResult(V val, Exception err); }
    public interface Task { void run(); }

    // One JS call. It holds the parsed action and args, plus a result object that is delivered to
    // the callback at most once.
    public static final class Request
    {
        public RecorderCommands plugin;
        public UniJSCallback callback;
        public JSONObject args;
        JSONObject result;
        String action;
        private boolean responded = false;

        public Request(RecorderCommands p, JSONObject data, UniJSCallback cb) {
            plugin = p;
            // A missing "args" object becomes an empty one, so commands can call getters without
            // checking for null.
            args = data.getJSONObject("args");
            if (args == null) args = new JSONObject();
            this.action = data.getString("action");
            if (this.action == null) this.action = "";
            callback = cb;
            // status starts as "" and only resolve sets "success", so a rejected or failed request
            // reaches JS with status "" and a non-empty message.
            result = new JSONObject();
            result.put("status", "");
            result.put("message", "");
            result.put("action", this.action);
        }

        /**
         * Marks success, stores value under "value" and delivers the shared result object.
         */
        public final void resolve(Object value)
        {
            result.put("status", "success");
            result.put("value", value);
            respond(false);
        }

        /**
         * The message is the brief prefix followed directly by the detail, for example a "copy
         * failed:" prefix plus "source path empty". status is left as "".
         */
        public final void reject(String brief, String err) {
            result.put("message", brief + err);
            respond(false);
        }

        /**
         * The callback is cleared after its first invoke, so a later resolve or reject never
         * reaches JS again. It only logs the duplicate, noting whether it came from the exception
         * path.
         */
        final void respond(boolean fromException) {
            if (callback != null) { callback.invoke(result); callback = null; }
            if (responded) RecorderLog.logError("request", action + "重复回调 " + fromException);
            responded = true;
        }

        /**
         * Runs the task on RecorderScheduler. An uncaught exception becomes a reply whose message
         * names the action, and failures while reporting it are swallowed so the scheduler thread
         * is not disturbed.
         */
        public final void runSafely(final Task task)
        {
            RecorderScheduler.post(() -> {
                try { task.run(); }
                catch (Exception ex) {
                    try
                    {
                        RecorderLog.logError("request", "request." + action + "执行出错: " + ex.toString());
                        result.put("message", "request." + action + "执行出错: " + ex.getMessage());
                        respond(true);
                    }
                    catch (Exception ignored) { }
                }
            });
        }
    }

    // One instance per started recording; the static fields hold the current session, the shared
    // audio routing state, and the sequence counters used by all commands.
    public static final class RecorderCore
    {
        /**
         * The session whose recorder is open, or null. Start, stop, keepAlive and release read and
         * write it under LOCK.
         */
        static RecorderCore current;
        /**
         * Bumped by every start and stop; a pending start compares its captured value to detect
         * that a newer start or a stop arrived while the permission prompt was open.
         */
        private static long sessionSeq = 0;
        /**
         * notifySeq orders notification open and close calls; deviceChangeCount debounces device
         * change events.
         */
        static long notifySeq = 0, deviceChangeCount = 0;
        /**
         * 1 once the storage permission was granted in this process, so later requests skip the
         * prompt.
         */
        static int storageGranted = 0;
        /**
         * Monitor guarding current, the recorder and the static routing state.
         */
        final static byte[] LOCK = new byte[0];
        final static byte[] EMPTY_BYTES = new byte[0];
        private RecorderCommands plugin;
        private boolean recording, aecEnabled, voiceCallMode;
        /**
         * sessionId grows with every initAudioRecord so older readers stop; sampleRate is the
         * native capture rate; audioSource is the requested source and activeSource the one
         * actually opened; timeoutTask is the scheduler id; totalBytes, chunkCount and durationMs
         * are statistics for logs.
         */
        private int sessionId, sampleRate = 0, audioSource = 0, activeSource = 0, timeoutTask = 0, totalBytes, chunkCount, durationMs;
        private long startTime;
        private Thread readerThread;
        private AudioRecord audioRecord;

        @SuppressWarnings("unchecked")
        public static void startRecording(final Request request)
        {
            // Incremented on the calling thread before anything is posted, so a stop or start
            // issued right after this call already invalidates this start.
            sessionSeq++;
            final long seq = sessionSeq;
            request.runSafely(() -> {
                // Any previous session is released before the permission prompt, so two recorders
                // are never open at once.
                releaseCurrent();
                final Callback<Object, Object> requestPermissionCallback = (permGranted, permissionError) -> {
                    // A null value is the denied path of requestRecordPermission.
                    if (permGranted == null) {
                        request.reject("", "没有录音权限");
                    } else {
                        // The actual open runs on the scheduler under LOCK, and through runSafely,
                        // so an unexpected exception still produces a reply.
                        request.runSafely(() -> {
                            synchronized (LOCK) {
                                // A stop or another start during the prompt changed sessionSeq, so
                                // this start is rejected instead of reopening the microphone.
                                if (seq != sessionSeq) {
                                    RecorderLog.logError("开始录音", "打开录音过程中被中断");
                                    request.reject("", "打开录音过程中被中断");
                                    return;
                                }
                                startRecordingLocked(request);
                            }
                        });
                    }
                    return null;
                };

                requestRecordPermission(request, requestPermissionCallback);
            });
        }

        /**
         * The caller must hold LOCK. It builds the new core, applies the speaker and headset
         * overrides from args, opens the recorder, replies, and then starts the timeout and the
         * reader.
         */
        static void startRecordingLocked(final Request request)
        {
            RecorderCore core = new RecorderCore();
            Callback<Object, Object> cb = (v, err) -> {
                if (err != null) { request.reject("", err.getMessage()); } else { request.resolve(new JSONObject()); }
                return null;
            };
            // Published as current before the recorder is opened, so release paths and
            // updateRouting see this session while it initializes.
            current = core;
            core.plugin = request.plugin;
            JSONObject setSpk = request.args.getJSONObject("setSpeakerOff");
            int speaker, headset;
            if (setSpk != null) {
                // The overrides are three-valued: 1 for true, -1 for false, 0 when no
                // setSpeakerOff object was passed.
                speaker = setSpk.getBooleanValue("off") ? 1 : -1;
                boolean headsetOn = setSpk.getBooleanValue("headset");
                String headsetMode = setSpk.getString("headset");
                // A missing or empty "headset" counts as true. For example {"off":true} gives
                // speaker 1 and headset 1, and {"off":false,"headset":false} gives -1 and -1.
                if (headsetMode == null || headsetMode.length() == 0) headsetOn = true;
                headset = headsetOn ? 1 : -1;
            } else {
                headset = 0;
                speaker = 0;
            }
            // routeReason and the overrides only show up in describeState and are applied by
            // initAudioRecord; speakerState is reset until the route is set.
            RecorderCore.routeReason = speaker != 0 ? "recSet" : "recReset";
            RecorderCore.speakerOverride = speaker;
            RecorderCore.headsetOverride = headset;
            RecorderCore.speakerState = -1;
            String android_audioSource = request.args.getString("android_audioSource");
            boolean aec = request.args.getBooleanValue("appNativePlugin_AEC_Enable");
            // The native capture rate defaults to 44100 when it is absent, zero or negative.
            core.sampleRate = request.args.getIntValue("appNativePlugin_sampleRate");
            if (core.sampleRate <= 0) core.sampleRate = 44100;
            // The requested rate defaults to 16000 and is only written to the log; capture uses
            // core.sampleRate.
            int sampleRate = request.args.getIntValue("sampleRate");
            if (sampleRate == 0) sampleRate = 16000;
            try {
                // The source is VOICE_COMMUNICATION when AEC is on and DEFAULT when it is off. A
                // non-empty android_audioSource replaces either one with its parsed int, and a
                // non-numeric value throws NumberFormatException, which is rejected below.
                int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                if (!aec) audioSource = MediaRecorder.AudioSource.DEFAULT;
                if (android_audioSource != null && android_audioSource.length() > 0) audioSource = Integer.parseInt(android_audioSource);
                core.audioSource = audioSource;
                core.aecEnabled = aec;
                core.initAudioRecord();
            } catch (Exception ex) {
                cb.onResult(null, ex);
                return;
            }
            // JS receives success before recording is set and before the first chunk is read.
            cb.onResult(null, null);
            // recording must be true before startReadThread, because the posted reader returns at
            // once when it is false.
            core.recording = true;
            core.startTimeout();
            RecorderLog.logInfo("开始录音", "开始录音 SampleRate[req:" + sampleRate + " native:" + core.audioRecord.getSampleRate() + "] " + describeState());
            core.startTime = System.currentTimeMillis();
            core.startReadThread();
        }

        /**
         * Only stores the overrides; they take effect on the next updateRouting or
         * initAudioRecord.
         */
        public static void setRouteState(String reason, int speaker, int headset) {
            RecorderCore.speakerOverride = speaker;
            RecorderCore.headsetOverride = headset;
            RecorderCore.routeReason = reason;
        }

        /**
         * The reader runs on a scheduler thread. It captures sessionId now, so a re-init before
         * the post runs makes this reader exit immediately.
         */
        private void startReadThread()
        {
            final int session = sessionId;
            RecorderScheduler.post(new Runnable() {
                @Override
                public void run() {
                    if (!recording || session != sessionId) return;
                    // A reader left from an earlier post of this core is interrupted, which ends
                    // its loop on the next check.
                    if (readerThread != null) readerThread.interrupt();
                    readerThread = Thread.currentThread();
                    try {
                        readLoop(RecorderCore.this);
                    } catch (Exception ex) {
                        if (session != sessionId) return;
                        RecorderLog.logError("录音实时处理", "录音中途出现异常:" + ex.toString());
                    }
                    // The reader field is cleared only if no newer session has replaced it in the
                    // meantime.
                    if (session == sessionId) readerThread = null;
                }
            });
        }

        /**
         * Blocks on AudioRecord.read and forwards each filled block until recording stops, the
         * session changes or the thread is interrupted.
         */
        static void readLoop(RecorderCore core)
        {
            boolean shownInfo = false;
            // The buffer holds about 1/12 s of 16-bit mono audio, for example 44100 / 12 * 2 =
            // 7350 bytes or 16000 / 12 * 2 = 2666 bytes. idealBufLen is always even, so the
            // padding adds 0.
            int session = core.sessionId, sampleRate = core.audioRecord.getSampleRate(), idealBufLen = sampleRate / 12 * 2, bufLen = idealBufLen + (idealBufLen % 2);
            byte[] buf = new byte[bufLen];
            while (core.recording && session == core.sessionId && !Thread.currentThread().isInterrupted()) {
                // A read that throws is treated as 0 bytes, which leads to the short sleep below.
                int len = 0; try { len = core.audioRecord.read(buf, 0, bufLen); } catch (Exception ignored) { }
                // Checked again after the blocking read, so data read after a release or re-init
                // is not sent.
                if (!core.recording || session != core.sessionId || Thread.currentThread().isInterrupted()) break;
                // Zero or negative reads back off for 5 ms instead of spinning.
                if (len <= 0) { RecorderScheduler.sleep(5); continue; }
                // Duration uses integer math: at 44100 Hz, rate / 1000 is 44, so 88200 bytes give
                // 88200 / 44 / 2 = 1002 ms.
                core.durationMs = (core.totalBytes += len) / (sampleRate / 1000) / 2;
                // Copied because buf is reused by the next read.
                final byte[] pcmData = new byte[len];
                System.arraycopy(buf, 0, pcmData, 0, len);
                core.chunkCount++;
                // Chunks are sent only while a JS callback is registered. invokeAndKeepAlive keeps
                // that callback usable for the next chunk, and send failures are ignored so
                // capture continues.
                if (RecorderNativePlugin.jsCallOrNull != null) {
                    JSONObject data = new JSONObject();
                    data.put("action", "onRecord");
                    data.put("sampleRate", sampleRate);
                    data.put("pcmDataBase64", Base64.encodeToString(pcmData, Base64.NO_WRAP));
                    try { RecorderNativePlugin.jsCallOrNull.invokeAndKeepAlive(data); } catch (Exception e) { }
                }
                // Only the first chunk of each loop is logged.
                if (!shownInfo) {
                    RecorderLog.logInfo("录音数据回调", "获取到了第一段录音数据：len:" + len + " bufferLen:" + bufLen + " sampleRate:" + sampleRate);
                    shownInfo = true;
                }
            }
        }

        /**
         * Cancels the previous timeout and schedules a new release. keepAlive calls this to push
         * the automatic stop back.
         */
        private void startTimeout()
        {
            RecorderScheduler.cancel(this.timeoutTask);
            this.timeoutTask = RecorderScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        RecorderLog.logError("录音实时处理", "录音超时自动停止：超过30秒未调用alive");
                        // Releases this core under LOCK; release itself checks whether this core
                        // is still current before touching routing.
                        synchronized (LOCK) { release(); }
                    } catch (Exception ex) { }
                }
            });
        }

        /**
         * Checks current without the lock first to skip locking when idle, then reads it again
         * under LOCK.
         */
        static void releaseCurrent()
        {
            if (current != null) {
                synchronized (LOCK) {
                    RecorderCore local = current;
                    if (local != null) local.release();
                }
            }
        }

        /**
         * Clears recording first so the reader loop exits, then cancels the timeout and closes the
         * recorder. Routing is restored only when this core is still current and was recording,
         * and current is cleared only in that case.
         */
        final void release()
        {
            boolean wasRec = recording;
            recording = false;
            RecorderScheduler.cancel(this.timeoutTask);
            releaseAudioRecord();
            if (current == this)
            {
                if (wasRec) try
                {
                    AudioManager audioManager = (AudioManager) plugin.context.getSystemService(Context.AUDIO_SERVICE);
                    Exception caughtException = null;
                    // SCO is stopped first, but its error is held back so the routing restore
                    // still runs; it is then rethrown only to be logged.
                    if (scoStarted)
                    {
                        scoStarted = false;
                        try { audioManager.stopBluetoothSco(); } catch (Exception ex) { caughtException = ex; }
                    }
                    // recording is already false, so updateRouting takes its idle branch and sets
                    // the mode and speakerphone for playback.
                    RecorderCore.updateRouting(RouteReason.REASON_RECORDER_RELEASED, plugin.context, audioManager);
                    if (caughtException != null) throw caughtException;
                }
                catch (Exception ex) { RecorderLog.logError("destroy", "销毁录音时还原回声消除设置异常：" + ex.toString()); }
                current = null;
            }
            // The core drops its plugin reference; it is never reopened after release.
            plugin = null;
        }

        /**
         * Bumps sessionId so running readers stop, closes any open recorder, reads the current
         * route, applies the overrides to SCO, mode and speakerphone, then opens and starts a new
         * AudioRecord. Any failure is rethrown unchanged.
         */
        private void initAudioRecord()
        {
            try {
                this.sessionId = this.sessionId + 1;
                releaseAudioRecord();

                int useAudioSource = this.audioSource;

                AudioManager audioManager = (AudioManager) plugin.context.getSystemService(Context.AUDIO_SERVICE);
                registerDeviceCallback(audioManager);
                int routeType = getRouteType(plugin.context, audioManager);
                int headsetType = routeType;
                boolean disableSpeaker = false;
                // A headset that is present but overridden with -1 is treated as absent for
                // capture, and speakerphone is forced on below.
                if (routeType != HeadsetType.HEADSET_NONE && headsetOverride == -1)
                {
                    headsetType = HeadsetType.HEADSET_NONE;
                    disableSpeaker = true;
                }

                if (headsetType != HeadsetType.HEADSET_NONE)
                {
                    // With a headset in use, VOICE_COMMUNICATION falls back to DEFAULT; any other
                    // explicit source is kept.
                    if (useAudioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION) useAudioSource = MediaRecorder.AudioSource.DEFAULT;
                    if (headsetType == HeadsetType.HEADSET_BLUETOOTH)
                    {
                        try
                        {
                            audioManager.startBluetoothSco();
                            // scoStarted lets release and later re-inits stop SCO only when this
                            // code started it.
                            scoStarted = true;
                        }
                        catch (Exception ex) { RecorderLog.logError("开启录音", "忽略耳机配置异常：" + ex.toString()); }
                    }
                }
                // SCO left over from an earlier bluetooth route is stopped once the effective
                // route is no longer bluetooth.
                if (headsetType != HeadsetType.HEADSET_BLUETOOTH && scoStarted)
                {
                    scoStarted = false;
                    try { audioManager.stopBluetoothSco(); } catch (Exception ignored) { }
                }
                RecorderCore.headsetType = headsetType;
                RecorderCore.headsetSource = routeType;
                this.voiceCallMode = useAudioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                // IN_COMMUNICATION is used when the headset is overridden off, when the source is
                // VOICE_COMMUNICATION, or when there is no headset and off is 1; in every other
                // case the mode is NORMAL.
                if (disableSpeaker || voiceCallMode || (routeType == HeadsetType.HEADSET_NONE && speakerOverride == 1)) audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                else audioManager.setMode(AudioManager.MODE_NORMAL);
                // Example: no headset with off = 1 gives mode IN_COMMUNICATION and speakerphone
                // off (earpiece). No headset with off = 0 or -1 gives speakerphone on. A headset
                // that is not overridden gives speakerphone off.
                boolean useSpeaker = disableSpeaker || (routeType == HeadsetType.HEADSET_NONE && (speakerOverride == 0 || speakerOverride == -1));
                audioManager.setSpeakerphoneOn(useSpeaker);
                // speakerState -1 means speakerphone on and 1 means off, matching describeState.
                RecorderCore.speakerState = useSpeaker ? -1 : 1;

                this.activeSource = useAudioSource;
                // 16-bit mono at the native rate, with the platform minimum buffer size.
                this.audioRecord = new AudioRecord(useAudioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
                audioRecord.startRecording();
                // startRecording can return without entering the recording state, so the state is
                // checked and turned into a failure.
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new Exception("开启录音失败");
            } catch (Throwable t) {
                // Rethrows checked throwables without wrapping, so startRecordingLocked's catch
                // still receives the original exception.
                throw sneakyThrow(t);
            }
        }

        /**
         * Interrupts the reader before stopping, so the loop sees the interrupt and drops the next
         * read. stop and release errors are ignored so the field is always cleared.
         */
        private void releaseAudioRecord()
        {
            if (readerThread != null) { readerThread.interrupt(); readerThread = null; }
            if (audioRecord != null)
            {
                try { audioRecord.stop(); } catch (Exception ignored) { }
                try { audioRecord.release(); } catch (Exception ignored) { }
                audioRecord = null;
            }
        }

        /**
         * Bumping sessionSeq here also cancels a start that is still waiting for its permission
         * reply.
         */
        public static void stopRecording(final Request request)
        {
            sessionSeq++;
            request.runSafely(() -> {
                synchronized (LOCK)
                {
                    if (current == null) { request.reject("", "未开始任何录音"); return; }
                    final String stopError = current.stopInternal();
                    if (stopError != null) {
                        RecorderLog.logError("结束录音", "停止录音失败：" + stopError);
                        request.reject("", "结束录音出错：" + stopError);
                    } else {
                        request.resolve(new JSONObject());
                    }
                }
            });
        }

        /**
         * Always releases; returns an error text only when the core was not recording, otherwise
         * logs the statistics and returns null.
         */
        private String stopInternal()
        {
            boolean wasRecording = recording;
            release();
            if (!wasRecording) return "未开始录音";
            RecorderLog.logInfo("结束录音", "结束录音，已录制" + chunkCount + "段" + durationMs + "ms start到stop：" + (System.currentTimeMillis() - startTime) + "ms " + describeState());
            return null;
        }

        /**
         * Always resolves, with code 1 when granted and 3 when denied.
         */
        public static void requestStoragePermission(final Request request)
        {
            final Callback<Object, Object> callback = (permissionGranted, error) -> {
                final JSONObject result = new JSONObject();
                result.put("code", permissionGranted != null ? 1 : 3);
                request.resolve(result);
                return null;
            };
            // A grant already recorded in this process answers at once without prompting.
            if (storageGranted == 1) { callback.onResult("ok", null); return; }
            request.plugin.permissions.request(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new Runnable() { @Override public void run() {
                markStorageGranted(); callback.onResult("ok", null);
            } }, new Runnable() { @Override public void run() {
                callback.onResult(null, null);
            } });
        }

        static int markStorageGranted()
        {
            storageGranted = 1;
            return 1;
        }

        /**
         * Resolves with a bare int, 1 granted or 3 denied, rather than rejecting on denial. On a
         * grant it logs a hint that depends on whether the notification service instance exists.
         */
        public static void requestRecordPermission(final Request request)
        {
            request.runSafely(() -> {
                RecorderCore.requestRecordPermission(request, (permissionGranted, error) -> {
                    int code;
                    if (permissionGranted != null) {
                        RecorderLog.logInfo("功能提示", RecorderNativePlugin.CurrentRNS == null
                                ? "App如需后台或锁屏录音：需要启用后台录音保活服务（iOS不需要），Android 9开始，锁屏或进入后台一段时间后App可能会被禁止访问麦克风导致录音静音、无法录音（renderjs中H5录音也受影响），请在获取录音权限之后，调用本原生插件的androidNotifyService接口来开启服务"
                                : "后台录音保活服务已打开");
                        RecorderLog.logInfo("请求录音权限", "已获得录音权限");
                        code = 1;
                    } else {
                        RecorderLog.logError("请求录音权限", "无录音权限");
                        code = 3;
                    }
                    request.resolve(code);
                    return null;
                });
            });
        }

        /**
         * Checks current before locking to fail fast, then again under LOCK because a release may
         * run in between.
         */
        public static void keepAlive(final Request request)
        {
            request.runSafely(() -> {
                if (current == null) { request.reject("", "未开始录音"); return; }
                synchronized (LOCK)
                {
                    if (current == null) { request.reject("", "未开始录音"); return; }
                    current.startTimeout();
                    request.resolve(new JSONObject());
                }
            });
        }

        /**
         * Stores the overrides and applies them immediately through updateRouting. A missing or
         * empty "headset" counts as true, like the same option in startRecordingLocked.
         */
        public static void setSpeakerOff(final Request request) {
            request.runSafely(() -> {
                synchronized (RecorderCore.LOCK)
                {
                    boolean off = request.args.getBooleanValue("off");
                    boolean headset = request.args.getBooleanValue("headset");
                    String headsetMode = request.args.getString("headset");
                    if (headsetMode == null || headsetMode.length() == 0) { headsetMode = null; headset = true; }
                    RecorderCore.speakerOverride = off ? 1 : -1;
                    RecorderCore.headsetOverride = headset ? 1 : -1;
                    RecorderCore.routeReason = "setSpeakerOff";
                    // With no context given, updateRouting takes the context from the current
                    // session or from RecorderNativePlugin.
                    RecorderCore.updateRouting(RouteReason.REASON_CONFIGURATION_CHANGED, null, null);
                    String msg = "";
                    if (RecorderCore.headsetSource != HeadsetType.HEADSET_NONE) {
                        if (headsetMode == null) msg = "。连接耳机录音时固定使用耳机播放，使用headset参数可设置扬声器播放";
                        // With a headset detected, the logged state follows the headset flag
                        // instead of off; this only changes the log text.
                        off = headset;
                    }
                    RecorderLog.logInfo("SetSpeakerOff", (off ? "已设为听筒播放" : "已设为扬声器播放") + msg + " " + describeState());
                    request.resolve(new JSONObject());
                }
            });
        }

        /**
         * close:true stops the foreground service notification or cancels it. Otherwise it
         * requires a title, leaves the display step in RecorderNativePlugin.RNS_CreateCall and
         * starts the notification service. Both paths bump notifySeq so only the newest call acts.
         */
        public static void setNotification(final Request request)
        {
            String title = request.args.getString("title");
            String content = request.args.getString("content");
            boolean removeNotify = request.args.getBooleanValue("close");
            if (title == null) title = "";
            if (content == null) content = "";
            if (removeNotify)
            {
                final Callback<Object, Object> removeNotifyCallback = (v, err) -> {
                    if (err != null) { request.reject("", err.getMessage()); }
                    else { request.resolve(new JSONObject()); }
                    return null;
                };
                // Any open or close still queued becomes stale after this increment.
                final long seq = ++notifySeq;
                RecorderScheduler.post(() -> {
                    synchronized (RecorderCore.LOCK)
                    {
                        final NotificationManager nm = (NotificationManager) request.plugin.context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Checked under LOCK, so an open or close issued after this one wins.
                        if (seq != notifySeq) return;
                        try {
                            if (RecorderNativePlugin.CurrentRNS != null)
                            {
                                if (RecorderNativePlugin.CurrentRNS.isForeground)
                                {
                                    RecorderNativePlugin.CurrentRNS.stopForeground(true);
                                    RecorderNativePlugin.CurrentRNS.isForeground = false;
                                }
                            }
                            else nm.cancel(462406115);
                        } catch (Exception ignored) { }
                        // Resolves even if the cancel failed, because those errors are ignored
                        // above.
                        removeNotifyCallback.onResult(nm, null);
                    }
                });
            }
            else
            {
                if (title.length() == 0) { request.reject("", "未提供录音通知服务标题"); return; }
                final RecorderCommands plugin = request.plugin;
                // On success perms holds [permission code, permission message] from
                // showNotificationWithPermission.
                final Callback<Object, Object[]> notifyCallback = (perms, err) -> {
                    if (err != null) { request.reject("", err.getMessage()); }
                    else {
                        JSONObject res = new JSONObject();
                        res.put("notifyPermissionCode", perms[0]);
                        res.put("notifyPermissionMsg", perms[1]);
                        request.resolve(res);
                    }
                    return null;
                };
                final long seq = ++notifySeq;
                // Replies and also clears RNS_CreateCall, so the display step cannot run after a
                // reply was sent.
                final Callback<Object, Object[]> callback = new Callback<Object, Object[]>() {
                    @Override
                    public Object onResult(Object[] o, Exception err) {
                        notifyCallback.onResult(o, err);
                        RecorderNativePlugin.RNS_CreateCall = null;
                        return null;
                    }
                };
                final String title2 = title, content2 = content;
                // The runnable clears itself first so it runs at most once, and it does nothing if
                // a newer open or close came in.
                RecorderNativePlugin.RNS_CreateCall = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            RecorderNativePlugin.RNS_CreateCall = null;
                            if (seq != notifySeq) return;
                            showNotificationWithPermission(seq, plugin, title2, content2, notifyCallback, callback);
                        } catch (Exception ex) {
                            callback.onResult(null, ex);
                        }
                    }
                };
                // The service start is posted and skipped when stale; a start failure is reported
                // through callback.
                RecorderScheduler.post(() -> {
                    if (seq != notifySeq) return;
                    try {
                        RecorderNativePlugin.RecNotifyService.StartService(plugin.context);
                    } catch (Exception ex) { callback.onResult(null, ex); }
                });
            }
        }

        // Asks for the notification permission where needed, then shows the notification and reports the permission state
        static void showNotificationWithPermission(final long seq, final RecorderCommands plugin, final String title, final String content,
                final Callback<Object, Object[]> callback, final Callback<Object, Object[]> finalCallback) throws PackageManager.NameNotFoundException
        {
            Context context = plugin.context;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            ApplicationInfo applicationInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo;
            int targetSdkVersion = applicationInfo.targetSdkVersion;
            final int icon = applicationInfo.icon;
            // Single-element arrays let the denied runnable change the code and message that show
            // reports.
            final int[] permissionCode = {1};
            final String[] permissionMsg = {""};
            final Runnable show = new Runnable() {
                @Override
                public void run() {
                    // A newer open or close makes this display a no-op and leaves the request
                    // unanswered.
                    if (seq != notifySeq) return;
                    try {
                        showForegroundNotice(icon, plugin, title, content);
                        finalCallback.onResult(new Object[] { permissionCode[0], permissionMsg[0] }, null);
                    } catch (Exception ex) {
                        finalCallback.onResult(null, ex);
                    }
                }
            };
            try {
                // The runtime POST_NOTIFICATIONS prompt is used only when both the app target and
                // the device are API 33 or later. Either outcome still shows the notification; a
                // denial only sets code 3.
                if (targetSdkVersion >= Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionMsg[0] = "已获得App的通知权限";
                    plugin.permissions.request(new String[] { "android.permission.POST_NOTIFICATIONS" }, show, new Runnable() {
                        @Override
                        public void run() {
                            permissionCode[0] = 3;
                            permissionMsg[0] = "未获得App的通知权限";
                            show.run();
                        }
                    });
                    return;
                }
                permissionMsg[0] = "系统设置中App的通知已打开";
                // On API 24 and later, notifications disabled in settings are logged and reported
                // as code 3, but the notification is still posted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.areNotificationsEnabled()) {
                    RecorderLog.logError("打开录音通知服务", "系统设置中App的通知未打开(已忽略)");
                    permissionMsg[0] = "系统设置中App的通知未打开";
                    permissionCode[0] = 3;
                }
                show.run();
            } catch (Exception ex) {
                RecorderLog.logError("打开录音通知服务", "请求通知权限异常(已忽略)：" + ex.toString());
                show.run();
            }
        }

        /**
         * Passes "ok" to callback on grant and null on denial; err is always null.
         */
        public static void requestRecordPermission(final Request request, final Callback<Object, Object> callback)
        {
            request.plugin.permissions.request(new String[] { "android.permission.RECORD_AUDIO" }, new Runnable() { @Override public void run() {
                callback.onResult("ok", null);
            } }, new Runnable() { @Override public void run() {
                callback.onResult(null, null);
            } });
        }

        /**
         * Runs on the calling thread. getTotalPss is in KiB, so it is multiplied by 1024 to give
         * bytes; -1 is returned if reading fails.
         */
        public static void getMemoryUsage(final Request request)
        {
            long pss = -1;
            try {
                Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
                Debug.getMemoryInfo(memoryInfo);
                pss = memoryInfo.getTotalPss() * 1024L;
            } catch (Exception ex) { RecorderLog.logError("读取DebugInfo", "获取app内存占用信息异常：" + ex.toString()); }
            JSONObject json = new JSONObject();
            json.put("appMemoryUsage", pss);
            request.resolve(json);
        }

        /**
         * On Android O and later it creates the channel with no sound, lights, vibration or badge.
         * The first call starts the service in the foreground with the fixed id; later calls
         * replace the notification under that id. The returned string is always empty.
         */
        static String showForegroundNotice(int icon, RecorderCommands plugin, String title, String content)
        {
            Context context = plugin.context;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "Rec_462406115";
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    NotificationChannel channel = new NotificationChannel(channelId, "录音状态通知", NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription("录音时的状态通知消息");
                    channel.enableLights(false);
                    channel.enableVibration(false);
                    channel.setShowBadge(false);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    channel.setSound(null, null);
                    notificationManager.createNotificationChannel(channel);
                } catch (Exception ex) { RecorderLog.logError("打开录音通知服务", "创建通知通道异常(已忽略)：" + ex.toString()); }
                builder = new Notification.Builder(context, channelId);
            }
            else {
                builder = new Notification.Builder(context);
                builder.setPriority(Notification.PRIORITY_DEFAULT);
            }
            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            Notification notification = builder.build();
            // isForeground tracks whether startForeground already ran, so updates do not call it
            // again.
            if (RecorderNativePlugin.CurrentRNS.isForeground) notificationManager.notify(462406115, notification);
            else { RecorderNativePlugin.CurrentRNS.startForeground(462406115, notification); RecorderNativePlugin.CurrentRNS.isForeground = true; }
            return "";
        }

        /**
         * Copies in 32 KiB blocks after creating the target's parent folders; an existing target
         * file is overwritten. The equality check compares the raw path strings before they are
         * resolved.
         */
        public static void copyFile(final Request request)
        {
            final String path = request.args.getString("path");
            final String fromPath = request.args.getString("fromPath");
            if (fromPath == null || fromPath.length() == 0) { request.reject("复制文件失败：", "源文件路径不能为空"); return; }
            if (path == null || path.length() == 0) { request.reject("复制文件失败：", "新文件路径不能为空"); return; }
            if (path.equals(fromPath)) { request.reject("复制文件失败：", "新文件路径不能和源文件路径相同"); return; }
            File newFile, sourceFile;
            try {
                newFile = resolveFile(request, path);
                sourceFile = resolveFile(request, fromPath);
                File parent = newFile.getParentFile();
                if (parent != null) parent.mkdirs();
                // The nested finally blocks close the output stream before the input stream on
                // every path.
                FileInputStream fis = new FileInputStream(sourceFile);
                try {
                    FileOutputStream fos = new FileOutputStream(newFile);
                    try {
                        byte[] buf = new byte[32768];
                        int len;
                        while ((len = fis.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                    } finally { fos.close(); }
                } finally { fis.close(); }
            }
            catch (Exception ex) { request.reject("复制文件失败：", ex.getMessage()); return; }

            JSONObject result = new JSONObject();
            result.put("fullPath", newFile.getPath());
            request.resolve(result);
        }

        /**
         * Writes decoded base64 data. With seekOffset it overwrites in place from that offset
         * without truncating; without it, it appends or replaces the file according to append. An
         * empty string writes zero bytes.
         */
        public static void writeFile(final Request request)
        {
            final String path = request.args.getString("path");
            final String dataBase64 = request.args.getString("dataBase64");
            final boolean append = request.args.getBooleanValue("append");
            final String seekOffset = request.args.getString("seekOffset");
            int useSeek = -1;
            if (seekOffset != null && seekOffset.length() > 0) useSeek = Integer.parseInt(seekOffset);
            // The error prefix names the mode: the seek form, the append form, or plain save.
            String errTitle = (useSeek >= 0 ? "SeekOffset" : append ? "追加" : "") + "保存文件失败：";
            if (path == null || path.length() == 0) { request.reject(errTitle, "文件路径不能为空"); return; }
            if (dataBase64 == null) { request.reject(errTitle, "文件内容Base64不能为null"); return;}

            File file;
            byte[] content;
            if (dataBase64.length() == 0) content = EMPTY_BYTES;
            else try { content = Base64.decode(dataBase64, Base64.DEFAULT); } catch (Exception e) { request.reject(errTitle, "文件内容Base64解码失败"); return; }
            try {
                file = resolveFile(request, path);
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();
                if (useSeek >= 0) {
                    RandomAccessFile raf = new RandomAccessFile(file, "rw");
                    try {
                        // The offset is clamped to the file length, so a 100-byte file with
                        // seekOffset 500 is written from byte 100, growing the file without
                        // leaving a gap.
                        raf.seek(Math.min((long) useSeek, raf.length()));
                        raf.write(content);
                    } finally { raf.close(); }
                }
                else {
                    FileOutputStream os = new FileOutputStream(file, append);
                    try { os.write(content); } finally { os.close(); }
                }
            }
            catch (Exception ex) { request.reject(errTitle, ex.getMessage()); return; }

            JSONObject result = new JSONObject();
            result.put("fullPath", file.getPath());
            request.resolve(result);
        }

        /**
         * Reads the whole file, or a chunk when chunkSize > 0, as base64 or UTF-8 text. A missing
         * file resolves with isExists false, empty data and totalSize 0 rather than rejecting.
         */
        public static void readFile(final Request request)
        {
            final String path = request.args.getString("path");
            final String type = request.args.getString("type");
            final int chunkOffset = request.args.getIntValue("chunkOffset");
            final int chunkSize = request.args.getIntValue("chunkSize");
            if (path == null || path.length() == 0) { request.reject("读取文件失败：", "文件路径不能为空"); return; }

            String data = "";
            long totalSize = 0;
            boolean isExists = false;
            File file = null;
            try {
                file = resolveFile(request, path);
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream ms = new ByteArrayOutputStream();
                try {
                    // chunkOffset is used only together with a positive chunkSize.
                    if (chunkSize > 0) fis.skip(chunkOffset);
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = fis.read(buffer)) != -1) {
                        // The last block is trimmed to fit: with chunkSize 40000 the first read
                        // keeps 32768 bytes, the second is cut to 7232, and the loop stops.
                        if (chunkSize > 0 && ms.size() + read > chunkSize) read = chunkSize - ms.size();
                        ms.write(buffer, 0, read);
                        if (chunkSize > 0 && ms.size() >= chunkSize) break;
                    }
                } finally { fis.close(); }
                byte[] bytes = ms.toByteArray();
                if ("text".equals(type)) {
                    // Text mode is refused for chunked reads.
                    if (chunkSize > 0) throw new Exception("分段读取时只支持base64");
                    data = new String(bytes, Charset.forName("utf-8"));
                } else data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                // totalSize is the whole file length, not the chunk length, so callers can page
                // through a file.
                totalSize = file.length();
                isExists = true;
            } catch (FileNotFoundException ex) { }
            catch (Exception ex) { request.reject("读取文件失败：", ex.getMessage()); return; }

            JSONObject result = new JSONObject();
            result.put("data", data);
            result.put("fullPath", file != null ? file.getPath() : "");
            result.put("isExists", isExists);
            result.put("totalSize", totalSize);
            request.resolve(result);
        }

        /**
         * Lists one level. Files report name, size and last-modified millis; every other entry is
         * listed by name under dirs. A missing path or a non-folder gives empty arrays but still
         * resolves.
         */
        public static void listFiles(final Request request)
        {
            final String path = request.args.getString("path");
            // Only null is rejected; an empty path resolves through the store scheme to the files
            // root itself.
            if (path == null) { request.reject("读取文件列表失败：", "路径不能为null"); return; }

            JSONArray files = new JSONArray();
            JSONArray dirs = new JSONArray();
            File dir;
            try {
                dir = resolveFile(request, path);
                File[] arr = dir.listFiles();
                if (arr != null) {
                    for (File f: arr) {
                        if (f.isFile()) {
                            JSONObject item = new JSONObject();
                            files.add(item);
                            item.put("name", f.getName());
                            item.put("size", f.length());
                            item.put("date", f.lastModified());
                        } else {
                            dirs.add(f.getName());
                        }
                    }
                }
            }
            catch (Exception ex) { request.reject("读取文件列表失败：", ex.getMessage()); return; }

            JSONObject result = new JSONObject();
            result.put("files", files);
            result.put("dirs", dirs);
            result.put("fullPath", normalizePath(dir));
            request.resolve(result);
        }

        /**
         * Resolves the path to an absolute one. With pathInfo it adds existence data: a folder
         * reports isExists true, isFile false, size 0 and date 0.
         */
        public static void getPathInfo(final Request request) {
            final String path = request.args.getString("path");
            final boolean pathInfo = request.args.getBooleanValue("pathInfo");
            if (path == null) { request.reject("解析路径成绝对路径失败：", "路径不能为null"); return; }
            File f; JSONObject info;
            try {
                f = resolveFile(request, path);
                info = null;
                if (pathInfo) {
                    boolean isExists = false;
                    boolean isFile = false;
                    long size = 0;
                    long date = 0;

                    if (f.exists()) {
                        isExists = true;
                        if (!f.isDirectory()) {
                            isFile = true;
                            size = f.length();
                            date = f.lastModified();
                        }
                    }
                    info = new JSONObject();
                    info.put("isExists", isExists);
                    info.put("isFile", isFile);
                    info.put("size", size);
                    info.put("date", date);
                }
            }
            catch (Exception ex) { request.reject("解析路径成绝对路径失败：", ex.getMessage()); return; }

            JSONObject result = new JSONObject();
            result.put("fullPath", normalizePath(f));
            if (info != null) result.put("pathInfo", info);
            request.resolve(result);
        }

        /**
         * An existing target file is deleted first and an existing target folder is an error. A
         * false result from renameTo is turned into an exception.
         */
        public static void renameFile(final Request request)
        {
            final String path = request.args.getString("path");
            final String fromPath = request.args.getString("fromPath");
            if (fromPath == null || fromPath.length() == 0) { request.reject("重命名文件失败：", "源文件路径不能为空"); return; }
            if (path == null || path.length() == 0) { request.reject("重命名文件失败：", "新文件路径不能为空"); return; }
            if (path.equals(fromPath)) { request.reject("重命名文件失败：", "新文件路径不能和源文件路径相同"); return; }
            File newFile, sourceFile;
            try {
                newFile = resolveFile(request, path);
                sourceFile = resolveFile(request, fromPath);
                if (newFile.exists()) {
                    if (newFile.isDirectory()) throw new Exception("新文件路径已存在且为文件夹");
                    newFile.delete();
                }
                File parent = newFile.getParentFile();
                if (parent != null) parent.mkdirs();
                if (!sourceFile.renameTo(newFile)) throw new Exception("结果为未成功");
            }
            catch (Exception ex) { request.reject("重命名文件失败：", ex.getMessage()); return; }

            JSONObject result = new JSONObject();
            result.put("fullPath", newFile.getPath());
            request.resolve(result);
        }

        /**
         * A path that does not exist still resolves with success. isDir must match what is on
         * disk, otherwise the request is rejected.
         */
        public static void deleteFile(final Request request)
        {
            final String path = request.args.getString("path");
            final boolean isDir = request.args.getBooleanValue("isDir");
            String errTitle = "删除文件" + (isDir ? "夹" : "") +"失败：";
            if (path == null || path.length() == 0) { request.reject(errTitle, "路径不能为空"); return; }

            File file;
            try {
                file = resolveFile(request, path);
                if (file.exists()) {
                    if (file.isDirectory()) {
                        if (!isDir) { request.reject(errTitle, "此路径为文件夹"); return; }
                        deleteRecursively(file);
                    }
                    else {
                        if (isDir) { request.reject(errTitle, "此路径为文件"); return; }
                        file.delete();
                    }
                }
            } catch (Exception ex) { request.reject(errTitle, ex.getMessage()); return; }

            JSONObject result = new JSONObject();
            result.put("fullPath", normalizePath(file));
            request.resolve(result);
        }

        /**
         * Deletes children depth-first before the folder itself; individual delete results are not
         * checked.
         */
        private static void deleteRecursively(File dir) {
            if (!dir.exists()) return;
            File[] children = dir.listFiles();
            if (children != null) for (File c: children) { if (c.isDirectory()) deleteRecursively(c); else c.delete(); }
            dir.delete();
        }

        /**
         * Returns the detected headset kind and records the input device names in devices. The
         * first call fills the type name cache. On API 23 and later, bluetooth wins: wired then
         * bluetooth gives bluetooth, and bluetooth then USB stays bluetooth. Older devices use the
         * AudioManager flags, again preferring bluetooth.
         */
        private static int getRouteType(Context context, AudioManager audioManager)
        {
            String[] buffer = new String[2];
            getDeviceTypeName(context, 0, buffer);
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                result = HeadsetType.HEADSET_NONE;
                RecorderCore.devices = new HashSet<>();
                for (AudioDeviceInfo audioDeviceInfo : devices)
                {
                    int deviceType = audioDeviceInfo.getType();
                    int type = HeadsetType.HEADSET_NONE;
                    switch (deviceType)
                    {
                        default: break;
                        case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: type = HeadsetType.HEADSET_BLUETOOTH; break;
                        case AudioDeviceInfo.TYPE_USB_HEADSET:
                        case AudioDeviceInfo.TYPE_USB_DEVICE:
                        case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: type = HeadsetType.HEADPHONES; break;
                    }
                    String name = getDeviceTypeName(context, deviceType, null);
                    // Bluetooth, wired and USB devices and the built-in mic are stored by name;
                    // any other type is tagged "Unknown[<type>]" in front of its name.
                    RecorderCore.devices.add((type != HeadsetType.HEADSET_NONE || deviceType == AudioDeviceInfo.TYPE_BUILTIN_MIC) ? name : ("Unknown[" + deviceType + "]" + name));
                    if (type != HeadsetType.HEADSET_NONE && result != HeadsetType.HEADSET_BLUETOOTH) result = type;
                }
            }
            else result = audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn() ? HeadsetType.HEADSET_BLUETOOTH : (audioManager.isWiredHeadsetOn() ? HeadsetType.HEADPHONES : HeadsetType.HEADSET_NONE);
            return result;
        }

        // Fills the type name cache on first use; with an output array, returns the cached entry for the lookup key instead of a device type
        private static String getDeviceTypeName(Context context, int type, String[] output)
        {
            // Double-checked initialization under typeNameCache, so the reflection work runs once
            // per process.
            try {
                if (!typeNameCache.containsKey("DeviceType")) {
                    synchronized (typeNameCache) {
                        if (!typeNameCache.containsKey("DeviceType")) {
                            String methodName = decodeString(lookupKeyCodes);
                            // Calls the public no-argument method on the context whose name comes
                            // from decodeString(lookupKeyCodes); a null result is stored as "-".
                            Method method = context.getClass().getMethod(methodName, (Class<?>[]) null);
                            method.setAccessible(true);
                            String value = (String) method.invoke(context, (Object[]) null);
                            if (value == null) value = "-";
                            if (Build.VERSION.SDK_INT >= 23) {
                                // Maps each int TYPE_ constant of AudioDeviceInfo to its name
                                // without the prefix, so logs show names instead of numbers;
                                // fields that cannot be read are skipped.
                                for (Field field : AudioDeviceInfo.class.getDeclaredFields()) {
                                    if (field.getName().startsWith("TYPE_") && field.getType().isAssignableFrom(int.class)) {
                                        try {
                                            field.setAccessible(true);
                                            typeNameCache.put("DeviceType_" + field.getInt(null), field.getName().substring(5));
                                        } catch (Exception ignored) { }
                                    }
                                }
                            }
                            typeNameCache.put("DeviceType", value);
                            typeNameCache.put(value, decodeString(new int[]{59, 7, 72, 34, 33, 63, 76}));
                        }
                    }
                }
                // With an output array the key is "DeviceType", otherwise "DeviceType_<type>". An
                // unknown type comes back as "@<type>", for example "@999".
                String name = typeNameCache.get("DeviceType" + (output != null ? "" : "_" + type));
                if (name == null) name = "@" + type;
                if (output != null) {
                    output[0] = name;
                    // output[1] receives the cache entry stored under the name just found, or null
                    // if there is none.
                    output[1] = typeNameCache.get(name);
                }
                return name;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * speakerState -1 means speakerphone on and 1 off. speakerOverride and headsetOverride are
         * 1 true, -1 false, 0 unset. headsetType is the effective route after the overrides, and
         * headsetSource is the detected one.
         */
        private static int speakerState = -1, speakerOverride = 0, headsetType = 0, headsetSource = 0, headsetOverride = 0;
        private static String routeReason = "none";
        private static HashSet<String> devices;
        private static boolean scoStarted = false;
        /**
         * Typed as Object and cast only inside the API-level check; non-null once a callback was
         * registered.
         */
        private static Object deviceCallback = null;

        /**
         * Registers at most one device callback per process, only on API 23 and later; additions
         * and removals both lead to onDevicesChanged.
         */
        private static void registerDeviceCallback(AudioManager audioManager)
        {
            if (deviceCallback == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                deviceCallback = new AudioDeviceCallback()
                {
                    @Override
                    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) { onDevicesChanged(true); }
                    @Override
                    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) { onDevicesChanged(false); }
                };
                audioManager.registerAudioDeviceCallback((AudioDeviceCallback) deviceCallback, null);
            }
        }

        /**
         * Debounces bursts of device events: each event posts a refresh, and only the one with the
         * latest id runs it. Exceptions are dropped.
         */
        static void onDevicesChanged(final boolean added)
        {
            final long changeId = ++deviceChangeCount;
            RecorderScheduler.post(new Runnable() {
                @Override
                public void run() {
                    if (changeId != deviceChangeCount) return;
                    try {
                        synchronized (LOCK) { refreshRouting(); }
                    } catch (Exception ex) { }
                }
            });
        }

        static void refreshRouting()
        {
            updateRouting(RouteReason.REASON_MEDIA_ROUTE_CHANGE, null, null);
        }

        /**
         * With no AudioManager it takes the context from the current session or from
         * RecorderNativePlugin and returns if none exists. When idle it only sets the mode and
         * speakerphone. While recording it may reopen the recorder and restart the reader.
         */
        private static void updateRouting(int reason, Context context, AudioManager audioManager) {
            if (audioManager == null) {
                context = current != null && current.plugin != null ? current.plugin.context : RecorderNativePlugin.GetContextOrNull();
                if (context == null) return;
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
            // The previous detected route is read before getRouteType overwrites it, so the two
            // can be compared below.
            int headsetSource = RecorderCore.headsetSource;
            registerDeviceCallback(audioManager);
            int routeType = getRouteType(context, audioManager);
            int headsetType = routeType;
            boolean disableSpeaker = false;
            if (routeType != HeadsetType.HEADSET_NONE && headsetOverride == -1)
            {
                headsetType = HeadsetType.HEADSET_NONE;
                disableSpeaker = true;
            }
            RecorderCore.headsetType = headsetType;
            RecorderCore.headsetSource = routeType;
            RecorderCore active = current;
            if (active == null || !active.recording) {
                // When idle, IN_COMMUNICATION is used only for a headset overridden off or for no
                // headset with off = 1; the voice-call source rule does not apply here.
                boolean speakerDisabled = disableSpeaker || (routeType == HeadsetType.HEADSET_NONE && speakerOverride == 1);
                if (speakerDisabled) audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                else audioManager.setMode(AudioManager.MODE_NORMAL);
                boolean speakerEnable = disableSpeaker
                        || (routeType == HeadsetType.HEADSET_NONE && (speakerOverride == 0 || speakerOverride == -1));
                audioManager.setSpeakerphoneOn(speakerEnable);
                RecorderCore.speakerState = speakerEnable ? -1 : 1;
                return;
            }
            // Configuration changes and releases always reopen. A device change reopens only when
            // the detected kind changed: wired to none (2 to 0) reopens, none to bluetooth (0 to
            // 1) reopens.
            boolean refreshAudio = true;
            if (reason == RouteReason.REASON_MEDIA_ROUTE_CHANGE) {
                refreshAudio = headsetSource != routeType;
                // A bluetooth route that is replaced by another device keeps the running recorder
                if (headsetSource == HeadsetType.HEADSET_BLUETOOTH && routeType != HeadsetType.HEADSET_NONE) refreshAudio = false;
            }
            if (refreshAudio) {
                // initAudioRecord bumps sessionId so the old reader exits, then a new reader is
                // posted for the new session. Its exceptions reach the caller.
                active.initAudioRecord();
                current.startReadThread();
            }
        }

        /**
         * One-line diagnostic of the session, the routing state, the device names and the player
         * count, added to start, stop and speaker logs.
         */
        public static String describeState() {
            return "Rec:" + (current != null) + " UseAEC:" + (current == null ? "-" : (current.voiceCallMode + "(set:" + current.aecEnabled + ")"))
                    + " audioSource:" + (current == null ? "-" : (current.activeSource + "(set:" + current.audioSource + ")"))
                    + " Headset:" + headsetType + "(src:" + headsetSource + ") Speaker:" + (speakerState == -1 ? "true" : "false") + "(off:" + (speakerOverride == -1 ? "false" : (speakerOverride == 1 ? "true" : "null")) + " headset:"
                    + (headsetOverride == -1 ? "false" : (headsetOverride == 1 ? "true" : "null")) + " from:" + routeReason + ") Devices:" + (devices != null ? JSONObject.toJSONString(devices) : "-")
                    + " PcmPlayer:" + PcmPlayer.playerCount();
        }

        /**
         * Computed once from the first request's context; external app folders are preferred, with
         * internal ones as the fallback.
         */
        private static File cacheDir, filesDir;
        public static File resolveFile(final Request request, String path) throws Exception
        {
            path = path.replace('\\', '/');
            String scheme = null;
            int schemeIdx = path.indexOf("://");
            if (schemeIdx != -1) { scheme = path.substring(0, schemeIdx); path = path.substring(schemeIdx + 3); }
            boolean startsWithSlash = path.length() > 0 && path.charAt(0) == '/';
            if (scheme == null) scheme = startsWithSlash ? "file" : "store";
            else scheme = scheme.toLowerCase();
            String errTitle = "路径" + scheme + "://的后一个字符";
            if (scheme.equals("file") && !startsWithSlash) throw new Exception(errTitle + "必须是/");
            if (!scheme.equals("file") && startsWithSlash) throw new Exception(errTitle + "不能是/");

            if (cacheDir == null || filesDir == null)
            {
                Context context = request.plugin.context;
                File cacheDirLocal = context.getExternalCacheDir(), filesDirLocal = context.getExternalFilesDir(null);
                if (cacheDirLocal == null) cacheDirLocal = context.getCacheDir();
                if (filesDirLocal == null) filesDirLocal = context.getFilesDir();
                RecorderCore.cacheDir = cacheDirLocal;
                RecorderCore.filesDir = filesDirLocal;
            }
            if ("store".equals(scheme)) return new File(filesDir, path);
            else if ("__doc".equals(scheme)) return new File(filesDir, "__doc/" + path);
            else if ("cache".equals(scheme)) return new File(cacheDir, path);
            else if ("file".equals(scheme)) return new File(path);
            else throw new Exception("不支持" + scheme + "://路径");
        }

        /**
         * Strips trailing slashes, for example "/data/x/" becomes "/data/x"; a path made only of
         * slashes becomes "".
         */
        private static String normalizePath(File file) {
            String absPath = file.getPath();
            while (absPath.length() > 0 && absPath.charAt(absPath.length() - 1) == '/')
                absPath = absPath.substring(0, absPath.length() - 1);
            return absPath;
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Never returns normally. The RuntimeException return type lets callers write throw
            // sneakyThrow(t), so the compiler treats that branch as ending.
            throw (T) thrown;
        }
    }

    // Route kinds compared by getRouteType, initAudioRecord and updateRouting; only NONE and
    // BLUETOOTH get special handling beyond being non-zero.
    public static final class HeadsetType
    {
        public static final int HEADSET_NONE = 0;
        public static final int HEADSET_BLUETOOTH = 1;
        public static final int HEADPHONES = 2;
    }

    // Only REASON_MEDIA_ROUTE_CHANGE is treated specially by updateRouting; the other two always
    // reopen a running recorder.
    public static final class RouteReason
    {
        public static final int REASON_RECORDER_RELEASED = 1091;
        public static final int REASON_CONFIGURATION_CHANGED = 1092;
        public static final int REASON_MEDIA_ROUTE_CHANGE = 1093;
    }

    
}
