/*
 * Exposes one JS-callable request method that routes each action string to a handler in
 * RecorderCommands.RecorderCore or PcmPlayer and answers through a RecorderCommands.Request.
 * Static state is shared by all module instances. The last instance to handle a request supplies
 * the Context, and an optional JS callback registered with the jsCall action receives every log
 * line through statusReporter. Runtime permissions go through permissionReq, which stores a
 * continuation in PermissionCall for onRequestPermissionsResult to run once. RecNotifyService
 * records its lifetime in CurrentRNS and reports creation and destruction through the one-shot
 * RNS_CreateCall and RNS_DestroyCall.
 */
package uni.plugin.recorder;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class RecorderNativePlugin extends UniModule {
    /**
     * Outcome of the latest permission dialog. onRequestPermissionsResult sets it just before
     * PermissionCall reads it.
     */
    private boolean HasPermission;
    /**
     * Continuation for a permission dialog that is still open. Only one is held, so a later
     * request replaces an earlier one that is still waiting, and it is cleared after it runs.
     */
    private Runnable PermissionCall;
    /**
     * Set on every request call. GetContextOrNull reads its context, so the Context always comes
     * from the last instance that handled a request.
     */
    private static RecorderNativePlugin __ContextInstance = null;
    /**
     * Filled once from the first request's context and stays empty until then.
     */
    public static String PackageName = "";
    private static final int ReqCode = 441257570;
    /**
     * Holds the live service between its onCreate and its onDestroy or StopService, and is null
     * otherwise. StartService checks it to decide whether a new start is needed.
     */
    public static RecNotifyService CurrentRNS = null;
    /**
     * One-shot callback, cleared after it runs. It runs when the service is created, or right away
     * if StartService finds an instance already live.
     */
    public static Runnable RNS_CreateCall = null;
    /**
     * One-shot callback, cleared after it runs. It runs when the service is destroyed, or right
     * away if StopService finds no live instance.
     */
    public static Runnable RNS_DestroyCall = null;
    /**
     * Registered through the jsCall action. While it is null, log lines go only to logcat.
     */
    public static UniJSCallback jsCallOrNull = null;
    /**
     * Counts log lines posted to JS. Only the first one triggers the plugin info line.
     */
    private static long logN = 0;
    public static RecorderCommands.StatusReporter statusReporter = new RecorderCommands.StatusReporter() {
        // On the very first message, this posts the plugin info before the message itself. The
        // nested onStatus re-enters postLog with logN already at 2, so the recursion stops after
        // one level. Example: a first onError("x","y") sends the PluginInfo status, then the x/y
        // error.
        private void postLog(boolean isError, String tag, String message) {
            if (RecorderNativePlugin.jsCallOrNull != null) {
                RecorderNativePlugin.logN++;
                if (RecorderNativePlugin.logN == 1) {
                    onStatus("PluginInfo", RecorderCommands.getPluginInfo().toJSONString());
                }
                JSONObject json = new JSONObject();
                json.put("action", "onLog");
                json.put("info", "RecorderNativePlugin/LM:2025-03-30");
                json.put("isError", isError);
                json.put("tag", tag);
                json.put("message", message);
                // Delivery failures are dropped so that logging never throws into its caller.
                try {
                    RecorderNativePlugin.jsCallOrNull.invokeAndKeepAlive(json);
                } catch (Exception unused) {
                }
            }
        }

        @Override
        public final void onStatus(String tag, String message) {
            Log.i(tag, message);
            postLog(false, tag, message);
        }

        @Override
        public final void onError(String tag, String message) {
            Log.e(tag, message);
            postLog(true, tag, message);
        }
    };
    private RecorderCommands.PermissionRequester permissionReq = new RecorderCommands.PermissionRequester() {
        @Override
        public final void request(String[] permissions, final Runnable granted, final Runnable denied) {
            Context context = RecorderNativePlugin.this.mUniSDKInstance.getContext();
            // Below Android M, permissions are granted at install time, so that path runs granted
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only the first requested permission is checked
                if (context.checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    granted.run();
                    return;
                }
                // The choice between granted and denied is made only when this runs, after
                // onRequestPermissionsResult has set HasPermission.
                RecorderNativePlugin.this.PermissionCall = new Runnable() {
                    @Override
                    public final void run() {
                        (RecorderNativePlugin.this.HasPermission ? granted : denied).run();
                    }
                };
                // requestPermissions needs an Activity. The answer comes back to
                // onRequestPermissionsResult tagged with ReqCode.
                if (context instanceof Activity) {
                    ((Activity) context).requestPermissions(permissions, RecorderNativePlugin.ReqCode);
                    return;
                }
                // Without an Activity no dialog can be shown, so denied runs at once.
                RecorderNativePlugin.statusReporter.onError("permissionReq", "当前Context不是Activity");
                denied.run();
                return;
            }
            granted.run();
        }
    };

    /**
     * Returns null until some instance has handled a request, or when that instance has no SDK
     * instance.
     */
    public static Context GetContextOrNull() {
        RecorderNativePlugin instance = __ContextInstance;
        if (instance != null && instance.mUniSDKInstance != null) {
            return instance.mUniSDKInstance.getContext();
        }
        return null;
    }

    /**
     * Sends a final "noop" message to the previously registered callback before replacing it, and
     * ignores any exception it throws. Passing null turns off log forwarding to JS.
     */
    private static void SetJsCallOrNull(UniJSCallback callback) {
        if (jsCallOrNull != null) {
            JSONObject json = new JSONObject();
            json.put("action", "noop");
            try {
                jsCallOrNull.invoke(json);
            } catch (Exception unused) {
            }
        }
        jsCallOrNull = callback;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with other request codes, or with no continuation waiting, are ignored.
        if (requestCode == ReqCode && this.PermissionCall != null) {
            // Builds a comma-separated list of the denied permissions, but only whether it is
            // empty is used.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(permissions[i]);
                }
            }
            // Permission counts as granted only if at least one permission came back and none was
            // denied. Example: two permissions with results GRANTED and DENIED leave sb holding
            // the second name, so HasPermission is false. An empty result array also gives false.
            this.HasPermission = permissions.length > 0 && sb.length() == 0;
            this.PermissionCall.run();
            // Cleared after running, so a repeated result with ReqCode triggers nothing.
            this.PermissionCall = null;
        }
    }

    /**
     * The annotation runs this on the UI thread. Every call, jsCall included, first records this
     * instance as the Context source.
     */
    @UniJSMethod(uiThread = true)
    public void request(JSONObject data, UniJSCallback callback) {
        Context context = this.mUniSDKInstance.getContext();
        __ContextInstance = this;
        if (PackageName.length() == 0) {
            PackageName = context.getPackageName();
        }
        // jsCall only registers the log callback and sends no response of its own here.
        if ("jsCall".equals(data.getString("action"))) {
            SetJsCallOrNull(callback);
            return;
        }
        // Each call builds a fresh RecorderCommands bound to the current context and to this
        // instance's permissionReq.
        RecorderCommands.Request request = new RecorderCommands.Request(new RecorderCommands(context, this.permissionReq), data, callback);
        try {
            // A null action makes the string switch throw NullPointerException, and the catch
            // below reports it. Some action names differ from their handlers: moveFile runs
            // renameFile, pcmPlayer_input runs writeBase64, and debugInfo runs getMemoryUsage.
            switch (request.action) {
                case "androidNotifyService":
                    RecorderCommands.RecorderCore.setNotification(request);
                    return;
                case "androidStoragePermission__limited":
                    RecorderCommands.RecorderCore.requestStoragePermission(request);
                    return;
                case "copyFile":
                    RecorderCommands.RecorderCore.copyFile(request);
                    return;
                case "deleteFile":
                    RecorderCommands.RecorderCore.deleteFile(request);
                    return;
                case "debugInfo":
                    RecorderCommands.RecorderCore.getMemoryUsage(request);
                    return;
                case "getInfo":
                    request.resolve(RecorderCommands.getPluginInfo());
                    return;
                case "listPath":
                    RecorderCommands.RecorderCore.listFiles(request);
                    return;
                case "moveFile":
                    RecorderCommands.RecorderCore.renameFile(request);
                    return;
                case "pcmPlayer_clearInput":
                    PcmPlayer.clearInput(request);
                    return;
                case "pcmPlayer_create":
                    PcmPlayer.create(request);
                    return;
                case "pcmPlayer_destroy":
                    PcmPlayer.destroy(request);
                    return;
                case "pcmPlayer_input":
                    PcmPlayer.writeBase64(request);
                    return;
                case "pcmPlayer_pause":
                    PcmPlayer.pause(request);
                    return;
                case "pcmPlayer_resume":
                    PcmPlayer.resume(request);
                    return;
                case "pcmPlayer_setVolume":
                    PcmPlayer.setVolume(request);
                    return;
                case "readFile":
                    RecorderCommands.RecorderCore.readFile(request);
                    return;
                case "recordAlive":
                    RecorderCommands.RecorderCore.keepAlive(request);
                    return;
                case "recordPermission":
                    RecorderCommands.RecorderCore.requestRecordPermission(request);
                    return;
                case "recordStart":
                    RecorderCommands.RecorderCore.startRecording(request);
                    return;
                case "recordStop":
                    RecorderCommands.RecorderCore.stopRecording(request);
                    return;
                case "resolvePath":
                    RecorderCommands.RecorderCore.getPathInfo(request);
                    return;
                case "setSpeakerOff":
                    RecorderCommands.RecorderCore.setSpeakerOff(request);
                    return;
                case "writeFile":
                    RecorderCommands.RecorderCore.writeFile(request);
                    return;
                default:
                    // An unknown action is written to the log and to the response message, then
                    // answered with respond(true), the same call the error path uses.
                    RecorderLog.logError("request", "request." + request.action + "不存在");
                    request.result.put("message", "request." + request.action + "不存在");
                    request.respond(true);
                    return;
            }
        } catch (Exception e) {
            // The log gets e.toString(), which includes the exception type, while the response
            // gets only getMessage(), which can be null and then prints as "null". Failures while
            // responding are swallowed.
            try {
                RecorderLog.logError("request", "request." + request.action + "执行出错: " + e.toString());
                request.result.put("message", "request." + request.action + "执行出错: " + e.getMessage());
                request.respond(true);
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Started service that records its lifetime in CurrentRNS and fires the one-shot create and
     * destroy callbacks. onBind returns null, so the service cannot be bound.
     */
    public static class RecNotifyService extends Service {
        private static final String Tag = "RecNotifyService";
        /**
         * Set by StartService for onCreate's log. isNew marks that Android O or later was
         * detected, and isUseNew marks that startForegroundService returned a component.
         */
        private static boolean isNew = false;
        private static boolean isUseNew = false;
        public boolean isForeground = false;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * With no live instance, it starts one and returns, leaving RNS_CreateCall to onCreate.
         * With a live instance, it runs RNS_CreateCall at once. It throws when startService
         * returns null, which Android does when the service component cannot be found.
         */
        public static void StartService(Context context) throws Exception {
            if (RecorderNativePlugin.CurrentRNS == null) {
                Intent intent = new Intent(context, RecNotifyService.class);
                isUseNew = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    isNew = true;
                    // A failure here is logged and falls through to plain startService.
                    try {
                        if (context.startForegroundService(intent) != null) {
                            isUseNew = true;
                        }
                    } catch (Exception e) {
                        RecorderNativePlugin.statusReporter.onError(Tag, "startForegroundService出错(已忽略)：" + e.toString());
                    }
                }
                // startService is skipped when the foreground start returned a component. A null
                // result means the service is not declared in the manifest.
                if (!isUseNew && context.startService(intent) == null) {
                    String message = "AndroidManifest.xml中未声明" + RecNotifyService.class.getName() + "服务";
                    RecorderNativePlugin.statusReporter.onError(Tag, message);
                    throw new Exception(message);
                } else {
                    RecorderNativePlugin.statusReporter.onStatus(Tag, "正在启动服务...");
                    return;
                }
            }
            Runnable runnable = RecorderNativePlugin.RNS_CreateCall;
            if (runnable != null) {
                runnable.run();
                RecorderNativePlugin.RNS_CreateCall = null;
            }
        }

        /**
         * CurrentRNS is cleared before stopSelf, so a following StartService takes the start path
         * even while the old instance shuts down. With no live instance, RNS_DestroyCall runs
         * directly so the caller still gets its signal.
         */
        public static void StopService() {
            RecNotifyService recNotifyService = RecorderNativePlugin.CurrentRNS;
            RecorderNativePlugin.CurrentRNS = null;
            if (recNotifyService != null) {
                recNotifyService.stopSelf();
            } else if (RecorderNativePlugin.RNS_DestroyCall != null) {
                RecorderNativePlugin.RNS_DestroyCall.run();
                RecorderNativePlugin.RNS_DestroyCall = null;
            }
        }

        @Override
        public void onCreate() {
            super.onCreate();
            StringBuilder sb = new StringBuilder("onCreate ");
            // The label is startForegroundService when that call succeeded, startService plus
            // "(降级)" when Android O or later fell back to startService, and plain startService
            // below O.
            String mode = "startService";
            if (isUseNew) {
                mode = "startForegroundService";
            } else if (isNew) {
                mode = mode.concat("(降级)");
            }
            sb.append(mode);
            RecorderNativePlugin.statusReporter.onStatus(Tag, sb.toString());
            // The instance is published before RNS_CreateCall runs, so the callback can reach the
            // service through CurrentRNS.
            RecorderNativePlugin.CurrentRNS = this;
            if (RecorderNativePlugin.RNS_CreateCall != null) {
                RecorderNativePlugin.RNS_CreateCall.run();
                RecorderNativePlugin.RNS_CreateCall = null;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            RecorderNativePlugin.statusReporter.onStatus(Tag, "onDestroy");
            // Cleared again here for the case where the system destroys the service without
            // StopService.
            RecorderNativePlugin.CurrentRNS = null;
            if (RecorderNativePlugin.RNS_DestroyCall != null) {
                RecorderNativePlugin.RNS_DestroyCall.run();
                RecorderNativePlugin.RNS_DestroyCall = null;
            }
        }
    }
}
