/*
 * Handles the reply to a cloud phone classify request. It parses the JSON body and, when the code
 * is 1, maps the data value 1 or 2 to "mobile" or "tablet". That value is stored per phone id
 * through SpConst, and the activity's onClassifyChanged is called only when the stored value
 * differs.
 */
package com.sq.sdk.cloudgame.ui;

import com.zallevan.client.api.IRequestListener;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.SpConst;
import com.sq.sdk.cloudgame.StartConfig;

import org.json.JSONObject;

public class CloudPhoneClassifyListener implements IRequestListener {
    public final CloudPlayerActivity activity;
    public final StartConfig config;

    public CloudPhoneClassifyListener(CloudPlayerActivity activity, StartConfig config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public void onSuccess(String result) {
        // A malformed body makes the JSONObject constructor throw; the error is only logged, so
        // nothing is stored and no callback runs.
        try {
            Log.d(activity.tag, "getCloudPhoneClassify onSuccess  " + result);
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") == 1) {
                int classifyCode = object.optInt("data");
                String classify = null;
                if (classifyCode == 1) {
                    classify = "mobile";
                } else if (classifyCode == 2) {
                    classify = "tablet";
                }
                // A data value such as 3 leaves classify null and changes nothing, and a reply
                // equal to the stored value skips the callback, so it fires once per real change.
                if (classify != null && !classify.equals(SpConst.getCloudPhoneClassify(activity, activity.phoneId))) {
                    SpConst.putCloudPhoneClassify(activity, activity.phoneId, classify);
                    activity.onClassifyChanged(config);
                }
            }
        } catch (Exception e) {
            Log.w(activity.tag, "updateCloudPhoneClassifyAndCallback onSuccess error " + e);
        }
    }

    @Override
    public void onError(String message) {

    }
}
