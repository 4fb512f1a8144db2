/*
 * Sends log lines to RecorderNativePlugin.statusReporter, which writes them to logcat and forwards
 * them to any registered JS callback.
 */
package uni.plugin.recorder;

public final class RecorderLog {
    public static void logInfo(String tag, String message) {
        RecorderNativePlugin.statusReporter.onStatus(tag, message);
    }

    public static void logError(String tag, String message) {
        RecorderNativePlugin.statusReporter.onError(tag, message);
    }
}
