package com.zallevan.client.utils.upload;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylara.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Uploads of APKs and files to cloud phones: the upload socket and the transfer client of each
 * phone, the running tasks, the task records (kept in preferences until the phone's install answer,
 * so that an answer after a restart still finds its task), and the UI that shows them.
 */
public final class StreamSdkW {
    /** The upload socket of each cloud phone, by user phone id. */
    public static final Map<String, UploadWsClient> StreamSdkI = new ConcurrentHashMap<>();
    /** The transfer client of each cloud phone, made when its socket opens. */
    public static final Map<String, com.cylara.lfts.LargeFileTransfer> StreamSdkO_2 = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, StreamSdkE>> TASKS = new ConcurrentHashMap<>();
    /** The UI that shows the uploads; null when none does. */
    public static volatile Listener listener;

    public interface Listener {
        /** A task's progress or state changed. */
        void onChanged(StreamSdkE model);

        /** A task failed, with the text to show. */
        void onFailed(String pkgName, String error);

        /** Whether an uploaded APK is being installed on a phone. */
        void onInstalling(boolean installing);
    }

    /** The running tasks of a phone, by task id. */
    public static Map<String, StreamSdkE> StreamSdkI(String userPhoneId) {
        return TASKS.computeIfAbsent(userPhoneId, k -> new ConcurrentHashMap<>());
    }

    public static StreamSdkE StreamSdkR(String userPhoneId, String pkgName) {
        for (StreamSdkE model : StreamSdkI(userPhoneId).values()) {
            if (model.StreamSdkW.equals(pkgName)) {
                return model;
            }
        }
        return null;
    }

    /** The task of the package as its record keeps it, null when there is none. */
    public static StreamSdkE StreamSdkY(String userPhoneId, String pkgName) {
        for (String record : StreamSdkY(userPhoneId)) {
            try {
                JSONObject json = new JSONObject(record);
                if (pkgName.equals(json.optString("pkgName"))) {
                    return StreamSdkE.from(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /** The phone's task records, as JSON. */
    public static List<String> StreamSdkY(String userPhoneId) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs().getString(userPhoneId, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Progress in percent; all sent means the phone now installs an APK, or a plain file is done. */
    public static void StreamSdkQ(float progress, StreamSdkE model) {
        model.progress = progress;
        if (progress >= 100 && model.state == UploadState.UPLOADING) {
            model.state = model.StreamSdkY == com.zallevan.client.api.FileMimeType.APK ? UploadState.INSTALLING : UploadState.DONE;
            if (model.state == UploadState.DONE) {
                drop(model.userPhoneId, model.StreamSdkW);
            } else {
                StreamSdkQ(true);
            }
        }
        changed(model);
    }

    public static void StreamSdkQ(StreamSdkE model, String error, UploadState state) {
        model.state = state;
        model.error = error;
        changed(model);
    }

    /** The upload of a task failed: no install follows, so its record goes. */
    public static void StreamSdkE(String taskId, String pkgName, String error) {
        Log.error("UploadManager", "upload " + taskId + " of " + pkgName + " failed: " + error);
        for (Map<String, StreamSdkE> tasks : TASKS.values()) {
            StreamSdkE model = tasks.get(taskId);
            if (model != null) {
                drop(model.userPhoneId, pkgName);
            }
        }
        Listener l = listener;
        if (l != null) {
            l.onFailed(pkgName, error);
        }
    }

    /** Tells the cloud app on the phone how the task of the package ended (the phone is the task's,
     * or the record's when the task is gone). */
    public static void StreamSdkQ(String pkgName, StreamSdkE model, String extend) {
        try {
            String phone = model != null ? model.userPhoneId : new JSONObject(extend).optString("userPhoneId");
            UploadWsClient client = StreamSdkI.get(phone);
            if (client != null) {
                client.sendExtendMessage(extend);
            }
        } catch (Exception e) {
            Log.error("UploadManager", "no extend message for " + pkgName + ": " + e);
        }
    }

    /** Storage is checked: the task's file goes to the phone. */
    public static void StreamSdkQ(String userPhoneId, StreamSdkE model) {
        com.cylara.lfts.LargeFileTransfer transfer = StreamSdkO_2.get(userPhoneId);
        if (transfer == null) {
            StreamSdkQ("[10002] no upload channel to " + userPhoneId, model.StreamSdkW, null, model);
            return;
        }
        StreamSdkI(userPhoneId).put(model.StreamSdkQ, model);
        StreamSdkQ(model, null, UploadState.UPLOADING);
        save(model);
        transfer.upload(model.StreamSdkQ, model.StreamSdkR);
    }

    /** The task of the package failed on the phone (model is null when no task was found). */
    public static void StreamSdkQ(String error, String pkgName, JSONObject extend, StreamSdkE model) {
        Log.error("UploadManager", pkgName + ": " + error + (extend == null ? "" : " " + extend));
        if (model != null) {
            StreamSdkQ(model, error, UploadState.FAILED);
            drop(model.userPhoneId, pkgName);
        }
        Listener l = listener;
        if (l != null) {
            l.onFailed(pkgName, error);
        }
    }

    public static void StreamSdkW(String userPhoneId, String pkgName, UploadState state) {
        StreamSdkE model = StreamSdkR(userPhoneId, pkgName);
        if (model != null) {
            StreamSdkQ(model, model.error, state);
        }
    }

    /** The phone installed the task's APK. */
    public static void StreamSdkQ(StreamSdkE model) {
        if (model != null) {
            model.progress = 100;
            StreamSdkQ(model, null, UploadState.DONE);
        }
    }

    /** The task of the package is over: it leaves the running tasks and the records. */
    public static void StreamSdkI(String userPhoneId, String pkgName) {
        Iterator<StreamSdkE> it = StreamSdkI(userPhoneId).values().iterator();
        while (it.hasNext()) {
            if (it.next().StreamSdkW.equals(pkgName)) {
                it.remove();
            }
        }
        drop(userPhoneId, pkgName);
    }

    public static void StreamSdkQ(boolean installing) {
        Listener l = listener;
        if (l != null) {
            l.onInstalling(installing);
        }
    }

    private static void changed(StreamSdkE model) {
        Listener l = listener;
        if (l != null) {
            l.onChanged(model);
        }
    }

    private static SharedPreferences prefs() {
        return com.cylara.utils.AppEnv.getContext().getSharedPreferences("streamsdk_upload_tasks", Context.MODE_PRIVATE);
    }

    private static void save(StreamSdkE model) {
        keep(model.userPhoneId, "id", model.StreamSdkQ, model.toString());
    }

    private static void drop(String userPhoneId, String pkgName) {
        keep(userPhoneId, "pkgName", pkgName, null);
    }

    /** Rewrites the phone's records without those whose key has that value, plus the added one. */
    private static synchronized void keep(String userPhoneId, String key, String value, String added) {
        JSONArray array = new JSONArray();
        for (String record : StreamSdkY(userPhoneId)) {
            try {
                if (!value.equals(new JSONObject(record).optString(key))) {
                    array.put(record);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (added != null) {
            array.put(added);
        }
        prefs().edit().putString(userPhoneId, array.toString()).apply();
    }
}
