package com.zallevan.client.utils.upload;

import com.zallevan.client.api.FileMimeType;

import org.json.JSONObject;

/** One upload task: a local file (an APK to install, or a plain file) going to a cloud phone. */
public class StreamSdkE {
    /** The task id, also the transfer's file id. */
    public String StreamSdkQ;
    /** The package name of the APK (a name for a plain file). */
    public String StreamSdkW;
    /** The local file path. */
    public String StreamSdkR;
    public FileMimeType StreamSdkY;
    /** Upload speed, KB/s. */
    public float StreamSdkI;
    /** Percent sent. */
    public float progress;
    public UploadState state = UploadState.UPLOADING;
    public String error;
    public final String userPhoneId;

    public StreamSdkE(String userPhoneId, String id, String pkgName, String path, FileMimeType type) {
        this.userPhoneId = userPhoneId;
        StreamSdkQ = id;
        StreamSdkW = pkgName;
        StreamSdkR = path;
        StreamSdkY = type;
    }

    /** The task as the cloud app is told of it, and as its record is kept. */
    public JSONObject StreamSdkQ() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", StreamSdkQ).put("userPhoneId", userPhoneId).put("pkgName", StreamSdkW).put("path", StreamSdkR)
                    .put("type", StreamSdkY.name()).put("state", state.name()).put("progress", progress).putOpt("error", error);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    static StreamSdkE from(JSONObject json) {
        StreamSdkE model = new StreamSdkE(json.optString("userPhoneId"), json.optString("id"), json.optString("pkgName"),
                json.optString("path"), FileMimeType.valueOf(json.optString("type", "APK")));
        model.state = UploadState.valueOf(json.optString("state", "UPLOADING"));
        model.progress = (float) json.optDouble("progress", 0);
        model.error = json.optString("error", null);
        return model;
    }

    @Override
    public String toString() {
        return StreamSdkQ().toString();
    }
}
