/*
 * Plays 16-bit mono PCM, sent as Base64 through request handlers, on an Android AudioTrack, and
 * keeps a registry of players by generated id. create parses the options, builds and starts a
 * player and registers it. writeBase64 decodes input and queues it through writePcm. A loop
 * submitted in start drains the queue in writeBufferSize blocks, applies volume, and writes to the
 * track and optionally a debug file. Writers and that loop share the chunk queue and its counters
 * under the chunks monitor, while pause, resume and release coordinate with the loop through
 * paused, released and wait/notify on lock; start must run before writes, and release ends the
 * loop.
 */
package uni.plugin.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.alibaba.fastjson.JSONObject;

import uni.plugin.recorder.RecorderCommands.RecorderCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PcmPlayer {

    private AudioTrack audioTrack;
    /**
     * Registry of live players keyed by playerId. create adds a player only after start succeeds,
     * destroy removes players, and the request handlers look players up here.
     */
    private static final ConcurrentHashMap<String, PcmPlayer> players = new ConcurrentHashMap<>();
    /**
     * FIFO of queued input arrays. writePcm appends whole arrays and readPcm consumes from index
     * 0, with chunkOffset marking how much of the head array is already taken. All access happens
     * while holding the chunks monitor.
     */
    private final ArrayList<byte[]> chunks = new ArrayList<>();
    /**
     * Bytes still queued: the total length of chunks minus chunkOffset.
     */
    private int bufferedBytes = 0;
    private int chunkOffset = 0;
    /**
     * Basis of the reported duration, which clearBuffer without keepDuration reduces. inputBytes
     * is never reduced, so it gives absolute input positions such as inputOffset.
     */
    private long totalWrittenBytes = 0L;
    private long inputBytes = 0L;
    /**
     * Bytes handed to audioTrack.write, reported as the current time.
     */
    private long playedBytes = 0L;
    /**
     * Time of the last block written to the track. 0 means nothing has been written since the last
     * pause, resume, clear, suspend or play end, which disables the suspend and end checks until
     * the next write.
     */
    private long lastWriteTime = 0L;
    private long lastDebugWriteTime = 0L;

    /**
     * Monitor used only for the loop's wait while paused and for the notifyAll in wakeWriter.
     */
    private final byte[] lock = new byte[0];
    private FileOutputStream debugOutput;

    public String playerId;
    public boolean realtime;
    public int maxDelayMs;
    public int timeUpdateInterval;
    public int sampleRate;
    public int writeBufferSize;
    public File debugFile; // 调试时将pcm写入到这个文件
    private volatile boolean paused;
    private volatile boolean released;
    private double volume;

    private long lastTimeReportTime = 0L;

    /**
     * Static counter giving each player a distinct "Player[n]" id; create constructs players while
     * holding the players monitor.
     */
    private static int nextPlayerNumber = 0;

    public static int playerCount() {
        return players.size();
    }

    public PcmPlayer(final int sampleRate, final boolean realtime, final int maxDelayMs, final int timeUpdateInterval) {
        this.playerId = "Player[" + (++nextPlayerNumber) + "]";

        this.sampleRate = sampleRate;
        this.realtime = realtime;
        this.maxDelayMs = maxDelayMs;
        this.timeUpdateInterval = timeUpdateInterval;

        this.paused = true;
        this.released = false;
        this.volume = 1.0d;

        // Block size used both for the AudioTrack buffer and for each read the loop takes from the
        // queue.
        this.writeBufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
    }

    /**
     * Shared handler for the per-player control commands. It looks the player up by the "player"
     * argument, rejects a missing or unknown one, runs the action, and resolves with an object
     * that only setVolume fills. Here only resume failures become a rejection carrying the
     * exception message.
     */
    private static void dispatchControl(final String action, final RecorderCommands.Request request) {
        request.runSafely(new RecorderCommands.Task() {
            @Override
            public void run() {
                final String playerId = request.args.getString("player");
                final PcmPlayer player = playerId == null ? null : players.get(playerId);
                if (player == null) {
                    request.reject("", "播放器" + playerId + "不存在");
                    return;
                }
                final JSONObject response = new JSONObject();

                if ("clearInput".equals(action)) {
                    player.clearBuffer(request.args.getBooleanValue("keepDuration"));
                } else if ("pause".equals(action)) {
                    player.pause();
                } else if ("setVolume".equals(action)) {
                    double volume = request.args.getDoubleValue("volume"); // null时是0
                    // setVolume clamps negatives to 0, so the response carries the value actually
                    // applied: -0.5 comes back as 0.
                    volume = player.setVolume(volume);
                    response.put("volume", volume);
                } else if ("resume".equals(action)) {
                    try {
                        player.resume();
                    } catch (final Exception e) {
                        request.reject("", "继续播放失败：" + e.getMessage());
                        return;
                    }
                    RecorderLog.logInfo("pcmPlayer resume OK", player.playerId + " " + RecorderCore.describeState());
                }
                request.resolve(response);
            }
        });
    }

    public static void create(final RecorderCommands.Request request) {
        request.runSafely(new RecorderCommands.Task() {
            @Override
            public void run() {
                // Holding the players monitor serialises creation with destroy, so id assignment
                // and registry updates don't interleave.
                synchronized (players) {
                    final JSONObject setSpeakerOff = request.args.getJSONObject("setSpeakerOff");
                    if (setSpeakerOff != null) {
                        // The route request is passed as 1 or -1 flags. A missing or empty
                        // "headset" value counts as true; otherwise it is read as a boolean.
                        final int off = setSpeakerOff.getBooleanValue("off") ? 1 : -1;
                        final String useTag = setSpeakerOff.getString("headset");
                        final boolean headset = useTag == null || useTag.length() == 0 || setSpeakerOff.getBooleanValue("headset");
                        RecorderCore.setRouteState("pcmPlayer", off, headset ? 1 : -1);
                    }

                    final int sampleRate;
                    final int sampleRateInput = request.args.getIntValue("sampleRate");
                    // 0 or absent means 16000 Hz; anything under 1000, negatives included, is
                    // rejected.
                    sampleRate = sampleRateInput == 0 ? 16000 : sampleRateInput;
                    if (sampleRate < 1000) {
                        request.reject("", "播放采样率" + sampleRate + "太低");
                        return;
                    }

                    final boolean realtime;
                    final int maxDelay;
                    // "realtime" may be an options object or a plain flag. As an object it enables
                    // realtime, and maxDelay defaults to 300 ms when absent or not positive. If
                    // reading it as an object throws, the value is read as a boolean and the delay
                    // stays 300. Without the key, realtime is on with 300 ms.
                    if (request.args.containsKey("realtime")) {
                        int maxDelay2 = 300;
                        boolean realtime2 = true;
                        try {
                            final JSONObject realtimeOptions = request.args.getJSONObject("realtime");
                            maxDelay2 = realtimeOptions.getIntValue("maxDelay");
                            if (maxDelay2 <= 0) {
                                maxDelay2 = 300;
                            }
                        } catch (final Exception e) {
                            realtime2 = request.args.getBooleanValue("realtime");
                        }
                        realtime = realtime2;
                        maxDelay = maxDelay2;
                    } else {
                        realtime = true;
                        maxDelay = 300;
                    }

                    // 0 or absent turns off time events, because reportTime returns early when
                    // this is not positive.
                    final int timeUpdateInterval = request.args.getIntValue("timeUpdateInterval");

                    File debugFile = null;
                    final String debugFilePath = request.args.getString("debug_writeToFile");
                    if (debugFilePath != null && debugFilePath.length() > 0) {
                        try {
                            debugFile = RecorderCore.resolveFile(request, debugFilePath);
                        } catch (final Exception e) {
                            request.reject("", "debug_writeToFile参数无效：" + e.getMessage());
                            return;
                        }
                    }

                    final PcmPlayer player = new PcmPlayer(sampleRate, realtime, maxDelay, timeUpdateInterval);
                    player.debugFile = debugFile;
                    // start opens the track, the optional debug file and the loop. On failure the
                    // half-built player is released and never registered. A release error is only
                    // logged, so the original failure is what gets rejected.
                    try {
                        player.start();
                    } catch (final Exception e) {
                        try {
                            player.release();
                        } catch (final Exception e2) {
                            final StringWriter sw = new StringWriter();
                            final PrintWriter pw = new PrintWriter(sw);
                            e2.printStackTrace(pw);
                            String stackTrace = sw.toString();
                            RecorderLog.logError("pcmPlayer_create", "创建异常时销毁出错：" + stackTrace);
                        }
                        request.reject("创建播放器失败：", e.getMessage());
                        return;
                    }

                    players.put(player.playerId, player);

                    RecorderLog.logInfo("pcmPlayer_create OK", player.playerId + " sampleRate:" + sampleRate + " realtime:" + realtime + (realtime ? " maxDelay:" + maxDelay : "") + (debugFile == null ? "" : (" debug_writeToFile:" + debugFile.getAbsolutePath())) + " " + RecorderCore.describeState());

                    final JSONObject response = new JSONObject();
                    response.put("player", player.playerId);
                    if (debugFile != null) {
                        response.put("debug_writeToFile", debugFile.getAbsolutePath());
                    }
                    response.put("writeBufferSize", player.writeBufferSize);
                    request.resolve(response);
                }
            }
        });
    }

    public static void clearInput(final RecorderCommands.Request request) {
        dispatchControl("clearInput", request);
    }

    public static void destroy(final RecorderCommands.Request request) {
        request.runSafely(new RecorderCommands.Task() {
            @Override
            public void run() {
                synchronized (players) {
                    // With all set, every registered player is released and the map emptied;
                    // otherwise a single id is removed. An unknown id is still resolved, with only
                    // the log message differing, and notDestroyCount reports how many players
                    // remain.
                    final boolean all = request.args.getBooleanValue("all");
                    final String playerId = request.args.getString("player");
                    String message;

                    if (all) {
                        message = "播放器全部已销毁(" + players.size() + "个)";
                        for (final Map.Entry<String, PcmPlayer> entry : players.entrySet()) {
                            entry.getValue().release();
                        }
                        players.clear();
                    } else {
                        final PcmPlayer player = playerId == null ? null : players.get(playerId);
                        if (player != null) {
                            players.remove(playerId);
                            player.release();
                            message = "播放器" + playerId + "已销毁";
                        } else {
                            message = "播放器" + playerId + "不存在";
                        }
                    }

                    RecorderLog.logInfo("pcmPlayer_destroy", message + "，剩" + players.size() + "个播放器");

                    final JSONObject response = new JSONObject();
                    response.put("notDestroyCount", players.size());
                    request.resolve(response);
                }
            }
        });
    }

    public static void pause(final RecorderCommands.Request request) {
        dispatchControl("pause", request);
    }

    public static void resume(final RecorderCommands.Request request) {
        dispatchControl("resume", request);
    }

    public static void setVolume(final RecorderCommands.Request request) {
        dispatchControl("setVolume", request);
    }

    /**
     * Runs directly, not through runSafely, so an exception from writePcm, such as the one for a
     * released player, reaches the caller. A null string is rejected. An empty string is accepted
     * as a zero-length write that returns the current buffer size. A decode failure or an odd byte
     * count keeps its error message and is rejected.
     */
    public static void writeBase64(final RecorderCommands.Request request) {
        final String playerId = request.args.getString("player");
        final String pcmDataBase64 = request.args.getString("pcmDataBase64");
        byte[] pcmData = new byte[0];
        String message = "pcm内容Base64不能为null";
        if (pcmDataBase64 == null) {
            // ignore
        } else if (pcmDataBase64.length() > 0) {
            try {
                message = "pcm内容Base64解码失败";
                pcmData = android.util.Base64.decode(pcmDataBase64, android.util.Base64.DEFAULT);
                if (pcmData.length % 2 != 0) {
                    message = "pcm的二进制长度必须是2的整数倍";
                } else {
                    message = "";
                }
            } catch (final Exception e) {
            }
        } else {
            message = "";
        }

        if (message.length() > 0) {
            request.reject("", message);
        } else {
            final PcmPlayer player = playerId == null ? null : players.get(playerId);
            if (player == null) {
                request.reject("", "播放器" + playerId + "不存在");
            } else {
                final int bufferSize = player.writePcm(pcmData);
                final JSONObject response = new JSONObject();
                response.put("bufferSize", bufferSize);
                response.put("bufferMs", player.bytesToMs(bufferSize));
                request.resolve(response);
            }
        }
    }

    /**
     * Queues one input array and returns the queued size in bytes. In realtime mode, input is
     * dropped while paused, and an overlong backlog is trimmed before appending. The discard event
     * is built inside the chunks lock but posted after it, while playSuspend is posted inside.
     */
    private synchronized int writePcm(final byte[] pcmData) {
        checkNotReleased();
        if (pcmData.length == 0) {
            return bufferedBytes;
        }
        if (pcmData.length % 2 > 0) {
            throw new RuntimeException("input的pcm长度" + pcmData.length + "不是偶数");
        }

        final JSONObject maxDelayDiscard;
        final int bufferSize;
        synchronized (chunks) { // 上层写入pcm和播放线程读并消费pcm，这两个线程并发，因此需加锁
            if (realtime) {
                if (paused) { // 不具备实时的条件
                    return bufferedBytes;
                } else {
                    final long currentDelay = bytesToMs(bufferedBytes);
                    // Trimming starts above 1.33 × maxDelay and keeps about 0.66 × maxDelay. With
                    // maxDelay 300 at 16000 Hz the threshold is 399 ms. A 500 ms backlog of 16000
                    // bytes keeps msToBytes(198) = 6336 bytes and drops 9664 bytes, reported as
                    // 4832 samples and 302 ms.
                    if (currentDelay > maxDelayMs * 1.33) {
                        // 超出最大延迟时丢弃最早的数据，只保留maxDelay * 0.66的时长
                        final int keepBufferSize = (int) msToBytes((int) (maxDelayMs * 0.66d));

                        int discardLen = bufferedBytes - keepBufferSize;
                        maxDelayDiscard = new JSONObject();
                        maxDelayDiscard.put("discardLen", discardLen / 2);
                        maxDelayDiscard.put("discardMs", bytesToMs(discardLen));
                        maxDelayDiscard.put("delayMs", currentDelay);
                        // Sample index, within all input ever written, of the oldest byte still
                        // queued, which is where the dropped span starts.
                        maxDelayDiscard.put("inputOffset", (inputBytes - bufferedBytes) / 2L);
                        // The returned copy is ignored; reading is just how bytes are dropped from
                        // the head of the queue. The chunks lock is re-entered, which Java
                        // monitors allow.
                        readPcm(discardLen);
                    } else {
                        maxDelayDiscard = null;
                    }
                }
            } else {
                maxDelayDiscard = null;
            }

            chunks.add(pcmData);

            // bufferSize captures the queued size under the lock, before the loop can change it.
            bufferSize = bufferedBytes += pcmData.length;
            totalWrittenBytes += pcmData.length;
            inputBytes += pcmData.length;

            if (!paused) {
                // If the loop has not written to the track for over 3 seconds while input keeps
                // arriving, playback is treated as interrupted. The player pauses itself, which in
                // realtime mode also clears the queue, and a playSuspend event carries what
                // remains queued.
                if (lastWriteTime > 0) {
                    if (System.currentTimeMillis() - lastWriteTime > 3000L) {
                        pause();
                        RecorderLog.logInfo("PcmPlayer播放未知中断", playerId + " 播放已自动暂停");
                        lastWriteTime = 0;
                        reportTime(true);
                        final JSONObject playSuspend = new JSONObject();
                        playSuspend.put("message", "播放未知中断");
                        playSuspend.put("bufferSize", bufferedBytes);
                        playSuspend.put("bufferMs", bytesToMs(bufferedBytes));
                        postEvent("playSuspend", playSuspend);
                    }
                }
            }
        }

        // Buffer figures are added after the append, so they include this input.
        if (maxDelayDiscard != null) {
            maxDelayDiscard.put("bufferSize", bufferedBytes);
            maxDelayDiscard.put("bufferMs", bytesToMs(bufferedBytes));
            postEvent("maxDelayDiscard", maxDelayDiscard);
        }

        reportTime(false);

        return bufferSize;
    }

    /**
     * No upper bound: values above 1 amplify, and the loop clips the result to the 16-bit range.
     */
    public final synchronized double setVolume(final double volume) {
        return this.volume = Math.max(0, volume);
    }

    /**
     * Posts a "time" event either immediately or once about one interval has passed. The 0.95
     * factor allows 5% early: with an interval of 1000 ms, an event goes out once more than 950 ms
     * have passed since the last one.
     */
    private void reportTime(final boolean immediate) {
        if (timeUpdateInterval <= 0) {
            return;
        }
        boolean report = immediate;
        final long current = System.currentTimeMillis();
        if (!report) {
            // 误差5%
            if (current - lastTimeReportTime > timeUpdateInterval * 0.95d) {
                report = true;
            }
        }

        if (report) {
            this.lastTimeReportTime = current;
            final JSONObject timeInfo = new JSONObject();
            timeInfo.put("current", bytesToMs(playedBytes));
            timeInfo.put("duration", bytesToMs(totalWrittenBytes));
            timeInfo.put("bufferSize", bufferedBytes);
            timeInfo.put("bufferMs", bytesToMs(bufferedBytes));
            timeInfo.put("volume", volume);
            postEvent("time", timeInfo);
        }
    }

    /**
     * Drops everything queued. Without keepDuration the dropped bytes also leave the duration:
     * after writing 64000 bytes at 16000 Hz with 32000 still queued, duration goes from 2000 to
     * 1000 ms. Does nothing when there is no track, before start or after release.
     */
    public final synchronized void clearBuffer(final boolean keepDuration) {
        if (audioTrack == null) {
            return;
        }

        synchronized (chunks) {
            chunks.clear();
            if (!keepDuration) {
                totalWrittenBytes -= bufferedBytes;
            }
            bufferedBytes = 0;
            chunkOffset = 0;
            lastWriteTime = 0L;
        }
        reportTime(true);
    }

    private void onPlayEnd() {
        // Zeroing lastWriteTime stops the loop from seeing the idle condition again until another
        // block is written, so one drain produces one playEnd.
        lastWriteTime = 0L;
        reportTime(true);
        postEvent("playEnd", null);
    }

    /**
     * Must run once before any write, because checkNotReleased rejects writes until audioTrack
     * exists. A FileNotFoundException from the debug file propagates after the track is already
     * playing, and create then releases the player.
     */
    public final synchronized void start() throws FileNotFoundException {
        this.audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                this.sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                writeBufferSize,
                AudioTrack.MODE_STREAM
        );
        this.audioTrack.play();

        paused = false;

        if (debugFile != null) {
            final File dir = debugFile.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            debugOutput = new FileOutputStream(debugFile);
        }

        RecorderScheduler.execute(new Runnable() {
            @Override
            public void run() {
                // Idle thresholds are derived from one write block. If writeBufferSize were 1280
                // bytes at 16000 Hz, that block is 40 ms. A partial tail would then be flushed
                // after more than 40 ms without a track write, and playEnd would fire after more
                // than 120 ms.
                final long noMoreInputPlayEnd = bytesToMs(writeBufferSize) * 3;

                while (true) {
                    try {
                        if (released) {
                            break;
                        }

                        // While paused, the loop blocks here until resume or release calls
                        // wakeWriter. released is checked again afterwards because release also
                        // wakes the loop.
                        synchronized (lock) {
                            if (paused && !released) {
                                lock.wait();
                            }
                        }

                        if (released) {
                            break; // 等待期间已被销毁
                        }

                        // Returns null unless a full block is queued, so short input waits for
                        // more data or for the tail flush below.
                        byte[] pcmData = readPcm(writeBufferSize);
                        if (pcmData == null && bufferedBytes > 0 && lastWriteTime > 0 && System.currentTimeMillis() - lastWriteTime > noMoreInputPlayEnd / 3) {
                            pcmData = readPcm(bufferedBytes); // 输入已停，播放不足一个缓冲区的尾部
                        }
                        if (pcmData == null) {
                            if (lastWriteTime > 0) {
                                if (System.currentTimeMillis() - lastWriteTime > noMoreInputPlayEnd) {
                                    onPlayEnd();
                                }
                            }
                            RecorderScheduler.sleep(1);
                            continue;
                        }

                        // Pads the debug file with zero bytes for gaps of at least 5 ms since the
                        // last block, capped at 1000 ms, so the file keeps the timing of playback
                        // gaps. msToBytes keeps the padding an even length.
                        if (debugOutput != null) {
                            if (lastDebugWriteTime > 0) {
                                long silenceTime = Math.min(1000L, System.currentTimeMillis() - lastDebugWriteTime);
                                if (silenceTime >= 5) {
                                    final int silenceSize = (int) msToBytes(silenceTime);
                                    final byte[] silence = new byte[silenceSize];
                                    debugOutput.write(silence, 0, silenceSize);
                                }
                            }
                        }

                        // Read once so one block uses a single value even if setVolume runs
                        // meanwhile. The block is a fresh array from readPcm, so scaling it in
                        // place leaves the queued input untouched.
                        final double currentVolume = volume;
                        if (currentVolume != 1) {
                            int int16;
                            int newInt16;
                            for (int i = 0; i < pcmData.length; i += 2) {
                                // Decodes a little-endian sample, and the shift pair sign-extends
                                // it: bytes 0x00 0x80 give 0x8000 and then -32768.
                                int16 = (pcmData[i] & 0xff) | ((pcmData[i + 1] & 0xff) << 8);
                                int16 = int16 << 16 >> 16;
                                newInt16 = (int) (int16 * currentVolume);
                                // Only amplification can leave the 16-bit range. For example,
                                // -32768 at volume 2 gives -65536, which is clipped back to
                                // -32768. Scaling by 0 to 1 cannot overflow.
                                if (currentVolume > 1) {
                                    if (newInt16 > 32767) {
                                        newInt16 = 32767;
                                    } else if (newInt16 < -32768) {
                                        newInt16 = -32768;
                                    }
                                }
                                pcmData[i] = (byte) (newInt16 & 0xff);
                                pcmData[i + 1] = (byte) ((newInt16 >> 8) & 0xff);
                            }
                        }

                        final int actualWritten = audioTrack.write(pcmData, 0, pcmData.length);

                        // Counts the whole block even if write reported fewer bytes; only the
                        // debug file uses actualWritten.
                        playedBytes += pcmData.length;
                        lastWriteTime = System.currentTimeMillis();
                        lastDebugWriteTime = lastWriteTime;

                        reportTime(false);

                        if (debugOutput != null) {
                            if (actualWritten > 0) {
                                debugOutput.write(pcmData, 0, actualWritten);
                            }
                        }
                    } catch (final Exception e) {
                        // Errors raised while paused are skipped quietly, and all others are
                        // logged. Either way the loop keeps running and ends only through the
                        // released check.
                        try {
                            if (paused) {
                                continue;
                            }

                            RecorderLog.logError("PcmPlayer", playerId + " 写入pcm异常：" + e.toString());
                        } catch (final Exception e2) {
                        }
                    }
                }
            }
        });
    }

    private void checkNotReleased() {
        // Also fails before start, when no track exists yet.
        if (released || audioTrack == null) {
            throw new RuntimeException("播放器已被销毁");
        }
    }

    private void wakeWriter() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * A second call returns at once. onPlayEnd runs before released is set because postEvent does
     * nothing once released, so listeners still receive playEnd. Setting released and waking the
     * loop lets it exit. The track and debug file are then closed, and close errors are ignored.
     */
    public final synchronized void release() {
        if (released) {
            return;
        }
        onPlayEnd();

        released = true;
        wakeWriter();
        paused = true;

        if (audioTrack != null) {
            try {
                audioTrack.release();
            } catch (final Exception e) {
            }
            audioTrack = null;
        }

        if (debugOutput != null) {
            try {
                debugOutput.close();
            } catch (final Exception e) {
            }
            debugOutput = null;
        }
    }

    /**
     * Clearing lastWriteTime keeps a stale timestamp from triggering the suspend or end checks
     * after resuming. Realtime players drop the queue and its duration, so resumed playback starts
     * from new input. Other players keep the queue and only report the time.
     */
    public final synchronized void pause() {
        paused = true;
        lastWriteTime = 0;
        if (audioTrack == null) return;
        audioTrack.pause();
        if (realtime) {
            clearBuffer(false);
        } else {
            reportTime(true);
        }
    }

    /**
     * Throws for a released or unstarted player, which dispatchControl turns into a rejection.
     * wakeWriter runs after paused is cleared, so the woken loop does not go straight back to
     * waiting.
     */
    public final synchronized void resume() {
        checkNotReleased();

        audioTrack.play();

        paused = false;
        lastWriteTime = 0;
        reportTime(true);

        wakeWriter();
    }

    /**
     * Fills the passed object itself with action, type and player, then sends it. Nothing is sent
     * after release or when no JS callback is set, and send errors are ignored.
     */
    private void postEvent(final String type, JSONObject additionInfo) {
        if (released) {
            return;
        }
        final JSONObject event;
        if (additionInfo == null) {
            event = new JSONObject();
        } else {
            event = additionInfo;
        }
        event.put("action", "onPcmPlayerEvent");
        event.put("type", type);
        event.put("player", playerId);
        if (RecorderNativePlugin.jsCallOrNull != null) {
            try {
                RecorderNativePlugin.jsCallOrNull.invokeAndKeepAlive(event);
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Copies exactly bufferSize bytes from the head of the queue. If fewer are queued it returns
     * null and leaves the queue untouched. Example: with chunks of 1000 and 1000 bytes and offset
     * 0, reading 1500 removes the first chunk, sets chunkOffset to 500 in the second, and leaves
     * 500 bytes queued.
     */
    private byte[] readPcm(final int bufferSize) {
        synchronized (chunks) {
            if (bufferedBytes < bufferSize) {
                return null;
            }

            final byte[] pcmData = new byte[bufferSize];

            int len = 0;
            while (chunks.size() > 0) {
                final byte[] block = chunks.get(0);
                final int remain = block.length - chunkOffset;
                final int needLen = bufferSize - len;
                final int useLen = Math.min(remain, needLen);

                System.arraycopy(block, chunkOffset, pcmData, len, useLen);

                if (useLen == remain) { // 当前块被获取完
                    chunks.remove(0);
                    chunkOffset = 0;
                } else {
                    chunkOffset += useLen;
                }
                bufferedBytes -= useLen;

                len += useLen;
                if (len >= bufferSize) {
                    break;
                }
            }
            return pcmData;
        }
    }

    /**
     * Two bytes per mono 16-bit sample, rounded to whole milliseconds: at 16000 Hz, 32000 bytes is
     * 1000 ms.
     */
    private long bytesToMs(final long bytes) {
        return Math.round(bytes * 1d / 2 / sampleRate * 1000);
    }

    /**
     * Rounds up to an even count so a sample is never split: 10 ms at 11025 Hz is 220.5, which
     * rounds to 221 and is bumped to 222.
     */
    private long msToBytes(final long ms) {
        long bytes = Math.round(ms * 2d / 1000 * sampleRate);
        if (bytes % 2 > 0) {
            bytes++;
        }
        return bytes;
    }
}
