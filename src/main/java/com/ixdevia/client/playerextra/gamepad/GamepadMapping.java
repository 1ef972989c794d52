package com.ixdevia.client.playerextra.gamepad;

import android.content.Context;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cylara.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Maps gamepad buttons to taps at screen points, read from a JSON mapping file:
 * {"paddingX":0,"paddingY":0,"keys":{"96":[x,y],...}} with KeyEvent key codes as keys. A mapped
 * button press becomes a touch down at its point and its release a touch up; the stick is not
 * mapped and goes out raw.
 */
public class GamepadMapping {
    public interface OnTouchMotionListener {
        void onTouchMotionEvent(MotionEvent event, int paddingX, int paddingY);
    }

    public final OnTouchMotionListener listener;
    public final SparseArray<float[]> keyPoints = new SparseArray<>();
    public int paddingX;
    public int paddingY;

    public GamepadMapping(Context context, String mappingPath, OnTouchMotionListener listener) {
        this.listener = listener;
        if (mappingPath == null || !new File(mappingPath).isFile()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(mappingPath).toPath()), StandardCharsets.UTF_8));
            paddingX = json.optInt("paddingX");
            paddingY = json.optInt("paddingY");
            JSONObject keys = json.optJSONObject("keys");
            for (Iterator<String> it = keys != null ? keys.keys() : null; it != null && it.hasNext(); ) {
                String code = it.next();
                JSONArray point = keys.getJSONArray(code);
                keyPoints.put(Integer.parseInt(code), new float[]{(float) point.getDouble(0), (float) point.getDouble(1)});
            }
        } catch (Exception e) {
            Log.error("GamepadMapping", "bad mapping " + mappingPath + ": " + e);
        }
    }

    public void release() {
        keyPoints.clear();
    }

    public boolean handleMotionEvent(MotionEvent event) {
        return false;
    }

    public boolean handleKeyEvent(KeyEvent event) {
        float[] point = keyPoints.get(event.getKeyCode());
        if (point == null) {
            return false;
        }
        int action = event.getAction() == KeyEvent.ACTION_DOWN ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
        // a held button repeats its key down; only the first one touches
        if (action == MotionEvent.ACTION_UP || event.getRepeatCount() == 0) {
            long now = SystemClock.uptimeMillis();
            MotionEvent touch = MotionEvent.obtain(event.getDownTime(), now, action, point[0], point[1], 0);
            listener.onTouchMotionEvent(touch, paddingX, paddingY);
            touch.recycle();
        }
        return true;
    }
}
