package com.zallevan.client.utils.upload;

import com.zallevan.client.api.FileMimeType;

import org.json.JSONObject;

/** One upload task: a local file (an APK to install, or a plain file) going to a cloud phone. */
public class UploadModel {
    /** The task id, also the transfer's file id. */
    public String id;
    /** The package name of the APK (a name for a plain file). */
    public String pkgName;
    /** The local file path. */
    public String path;
    public FileMimeType type;
    /** Upload speed, KB/s. */
    public float speed;
    /** Percent sent. */
    public float progress;
    /**
     * New tasks start as UPLOADING, which updateProgress needs to move them on at 100 percent.
     */
    public UploadState state = UploadState.UPLOADING;
    public String error;
    public final String userPhoneId;

    public UploadModel(String userPhoneId, String id, String pkgName, String path, FileMimeType type) {
        this.userPhoneId = userPhoneId;
        this.id = id;
        this.pkgName = pkgName;
        this.path = path;
        this.type = type;
    }

    /** The task as the cloud app is told of it, and as its record is kept. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips a null error. A null type or state throws into the catch and leaves a
            // partial object.
            json.put("id", id).put("userPhoneId", userPhoneId).put("pkgName", pkgName).put("path", path)
                    .put("type", type.name()).put("state", state.name()).put("progress", progress).putOpt("error", error);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    static UploadModel from(JSONObject json) {
        UploadModel model = new UploadModel(json.optString("userPhoneId"), json.optString("id"), json.optString("pkgName"),
                json.optString("path"), FileMimeType.valueOf(json.optString("type", "APK")));
        model.state = UploadState.valueOf(json.optString("state", "UPLOADING"));
        model.progress = (float) json.optDouble("progress", 0);
        // The null fallback keeps a missing error null instead of "".
        model.error = json.optString("error", null);
        return model;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
