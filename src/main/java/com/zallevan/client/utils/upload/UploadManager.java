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
public final class UploadManager {
    /** The upload socket of each cloud phone, by user phone id. */
    public static final Map<String, UploadWsClient> uploadClients = new ConcurrentHashMap<>();
    /** The transfer client of each cloud phone, made when its socket opens. */
    public static final Map<String, com.cylara.lfts.LargeFileTransfer> transferClients = new ConcurrentHashMap<>();
    /**
     * Running tasks, by phone and then by task id. They live in memory only, unlike the records
     * kept in prefs.
     */
    private static final Map<String, Map<String, UploadModel>> TASKS = new ConcurrentHashMap<>();
    /** The UI that shows the uploads; null when none does. */
    public static volatile Listener listener;

    public interface Listener {
        /** A task's progress or state changed. */
        void onChanged(UploadModel model);

        /** A task failed, with the text to show. */
        void onFailed(String pkgName, String error);

        /** Whether an uploaded APK is being installed on a phone. */
        void onInstalling(boolean installing);
    }

    /** The running tasks of a phone, by task id. */
    public static Map<String, UploadModel> getTasks(String userPhoneId) {
        // Creates the phone's map on first use, so callers never get null.
        return TASKS.computeIfAbsent(userPhoneId, k -> new ConcurrentHashMap<>());
    }

    public static UploadModel findTask(String userPhoneId, String pkgName) {
        for (UploadModel model : getTasks(userPhoneId).values()) {
            // Returns the first matching task. Map order is not fixed when a package has several
            // tasks.
            if (model.pkgName.equals(pkgName)) {
                return model;
            }
        }
        return null;
    }

    /** The task of the package as its record keeps it, null when there is none. */
    public static UploadModel findRecordedTask(String userPhoneId, String pkgName) {
        for (String record : getRecords(userPhoneId)) {
            try {
                JSONObject json = new JSONObject(record);
                // A record that fails to parse is skipped here, not removed.
                if (pkgName.equals(json.optString("pkgName"))) {
                    return UploadModel.from(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /** The phone's task records, as JSON. */
    public static List<String> getRecords(String userPhoneId) {
        List<String> list = new ArrayList<>();
        try {
            // Records are stored under the user phone id as a JSON array of JSON strings. A
            // corrupt value gives an empty list.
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
    public static void updateProgress(float progress, UploadModel model) {
        model.progress = progress;
        // Only the first report at 100 while UPLOADING changes state; later reports only update
        // progress.
        if (progress >= 100 && model.state == UploadState.UPLOADING) {
            model.state = model.type == com.zallevan.client.api.FileMimeType.APK ? UploadState.INSTALLING : UploadState.DONE;
            if (model.state == UploadState.DONE) {
                // A plain file is finished once sent, so its record goes now. An APK keeps its
                // record until the install answer.
                drop(model.userPhoneId, model.pkgName);
            } else {
                notifyInstalling(true);
            }
        }
        changed(model);
    }

    public static void setState(UploadModel model, String error, UploadState state) {
        model.state = state;
        model.error = error;
        changed(model);
    }

    /** The upload of a task failed: no install follows, so its record goes. */
    public static void onUploadFailed(String taskId, String pkgName, String error) {
        Log.error("UploadManager", "upload " + taskId + " of " + pkgName + " failed: " + error);
        // taskId may belong to any phone, so every phone's tasks are searched.
        for (Map<String, UploadModel> tasks : TASKS.values()) {
            UploadModel model = tasks.get(taskId);
            if (model != null) {
                drop(model.userPhoneId, pkgName);
            }
        }
        // Read once into a local, so a concurrent change of listener cannot fall between the check
        // and the call.
        Listener l = listener;
        if (l != null) {
            l.onFailed(pkgName, error);
        }
    }

    /** Tells the cloud app on the phone how the task of the package ended (the phone is the task's,
     * or the record's when the task is gone). */
    public static void notifyCloudApp(String pkgName, UploadModel model, String extend) {
        try {
            // Without a task, extend must be JSON holding userPhoneId. A parse failure ends in the
            // catch, and nothing is sent.
            String phone = model != null ? model.userPhoneId : new JSONObject(extend).optString("userPhoneId");
            UploadWsClient client = uploadClients.get(phone);
            if (client != null) {
                client.sendExtendMessage(extend);
            }
        } catch (Exception e) {
            Log.error("UploadManager", "no extend message for " + pkgName + ": " + e);
        }
    }

    /** Storage is checked: the task's file goes to the phone. */
    public static void startUpload(String userPhoneId, UploadModel model) {
        // The transfer client exists only after the phone's upload socket has opened.
        com.cylara.lfts.LargeFileTransfer transfer = transferClients.get(userPhoneId);
        if (transfer == null) {
            onTaskFailed("[10002] no upload channel to " + userPhoneId, model.pkgName, null, model);
            return;
        }
        // The task is registered and recorded before the transfer starts, so early progress or an
        // early install answer finds it.
        getTasks(userPhoneId).put(model.id, model);
        setState(model, null, UploadState.UPLOADING);
        // save replaces any record with the same id, so each task has one record.
        save(model);
        transfer.upload(model.id, model.path);
    }

    /** The task of the package failed on the phone (model is null when no task was found). */
    public static void onTaskFailed(String error, String pkgName, JSONObject extend, UploadModel model) {
        Log.error("UploadManager", pkgName + ": " + error + (extend == null ? "" : " " + extend));
        if (model != null) {
            setState(model, error, UploadState.FAILED);
            // The record goes by package, while the in-memory task keeps its FAILED state.
            drop(model.userPhoneId, pkgName);
        }
        Listener l = listener;
        if (l != null) {
            l.onFailed(pkgName, error);
        }
    }

    public static void updateState(String userPhoneId, String pkgName, UploadState state) {
        UploadModel model = findTask(userPhoneId, pkgName);
        if (model != null) {
            // The current error is kept. A missing task is ignored.
            setState(model, model.error, state);
        }
    }

    /** The phone installed the task's APK. */
    public static void onInstalled(UploadModel model) {
        if (model != null) {
            model.progress = 100;
            // Only the state changes; the record and the running task stay until removeTask.
            setState(model, null, UploadState.DONE);
        }
    }

    /** The task of the package is over: it leaves the running tasks and the records. */
    public static void removeTask(String userPhoneId, String pkgName) {
        Iterator<UploadModel> it = getTasks(userPhoneId).values().iterator();
        while (it.hasNext()) {
            // Removes every task of that package, not just the first.
            if (it.next().pkgName.equals(pkgName)) {
                it.remove();
            }
        }
        drop(userPhoneId, pkgName);
    }

    public static void notifyInstalling(boolean installing) {
        Listener l = listener;
        if (l != null) {
            l.onInstalling(installing);
        }
    }

    private static void changed(UploadModel model) {
        Listener l = listener;
        if (l != null) {
            l.onChanged(model);
        }
    }

    private static SharedPreferences prefs() {
        return com.cylara.utils.AppEnv.getContext().getSharedPreferences("streamsdk_upload_tasks", Context.MODE_PRIVATE);
    }

    private static void save(UploadModel model) {
        keep(model.userPhoneId, "id", model.id, model.toString());
    }

    private static void drop(String userPhoneId, String pkgName) {
        keep(userPhoneId, "pkgName", pkgName, null);
    }

    /** Rewrites the phone's records without those whose key has that value, plus the added one. */
    private static synchronized void keep(String userPhoneId, String key, String value, String added) {
        JSONArray array = new JSONArray();
        for (String record : getRecords(userPhoneId)) {
            try {
                // value must be non-null. A record that fails to parse is left out of the
                // rewritten array.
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
        // apply is asynchronous, but getRecords reads the in-memory value at once, so the next
        // keep sees this write.
        prefs().edit().putString(userPhoneId, array.toString()).apply();
    }
}
