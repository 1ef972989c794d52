/*
 * Turns Android touch, key, sensor and location callbacks into engine input: each event is copied
 * into one of the shared static sample objects and passed to EngineBridge.sendInput. Two separate
 * gates apply. The per-instance inputBlocked flag stops the listener callbacks from reaching the
 * dispatch methods, while the static mControllable flag makes every dispatch method return without
 * sending, including those called directly such as sendKeyPress, dispatchCell, dispatchBytes and
 * dispatchText. Each sample object is refilled in place on every dispatch before it is sent.
 */
package com.cylara.acsdk.adapter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.Log;

import org.json.JSONObject;

public final class AcsInputEx extends AcsInput implements View.OnTouchListener, View.OnKeyListener,
                                                         SensorEventListener, LocationListener {
	public static native void nativeReset(int major, int minor);

	public static native void nativeHandleInputEvent(byte[] data, int type);
	public static native void nativeHandleMouseEvent(MouseSample mouseState);
	public static native void nativeHandleKeyEvent(KeySample keyState);
	public static native void nativeHandleTouchEvent(TouchSample touchState);
	public static native void nativeHandleJoypadEvent(int deviceId, int state, int hatStateX, int hatStateY,
			int buttonAxisOffset, int axisCount, int buttonStateOffset, int buttonCount,
			int dpadScancode);
	public static native void nativeHandleMouseEvent2(int x, int y, int hat, float horizontal, float vertical);
	public static native void nativeHandleTextInput(String data);
	
	public static native void nativeHandleSensorEvent(SensorSample sensorState);

	public static com.cylara.acsdk.player.TouchListener playerListener;

	/**
	 * Static, so one instance's setControllable call affects every dispatch path; when false,
	 * events are dropped rather than queued.
	 */
	public static boolean mControllable = true;
	
	/**
	 * One reusable sample per kind of input; set overwrites the previous event's contents instead
	 * of allocating a new object per event.
	 */
	public static final KeySample   keySample = new KeySample();
	public static final TouchSample touchSample = new TouchSample();
	public static final SensorSample sensorSample = new SensorSample();
	/**
	 * Location and cell data use distinct instances, so a cell update never overwrites the last
	 * location sample or the reverse.
	 */
	public static final SensorSample locationSample = new SensorSample();
	public static final SensorSample cellSample = new SensorSample();

	/**
	 * Checked only by the listener callbacks below; the static dispatch and send methods ignore
	 * it.
	 */
	public boolean inputBlocked = false;
	
	public static void dispatchKey(KeyEvent event) {
		
		if(mControllable){
			KeySample keyState = keySample;
			keyState.set(event);
			EngineBridge.getInstance().sendInput(keyState);
		}
	}
	
	public static void setControllable(boolean controllable) {
		mControllable = controllable;
		Log.info("AcsInputEx", "mControllable="+mControllable);
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if (!inputBlocked) {
			dispatchKey(event);
		}
		// Returns true even when blocked or not controllable, so the view consumes every key event
		// and it never reaches other handlers.
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		if(!inputBlocked){
			if(location!=null){
				dispatchLocation(location);
				// The registered cell is sent only after a non-null location has been dispatched,
				// so cell updates follow location updates.
				com.cylara.acsdk.sensor.CellInfoSender.sendRegisteredCell();
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(!inputBlocked){
			if(event!=null){
				dispatchSensor(event);
			}
		}
		
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (!inputBlocked) {
			dispatchTouch(event);
		}
		return true;
	}

	public static void setViewSize(int w, int h) {
		// When the activity auto-rotates, the input size is set to -1 by -1 instead of the
		// reported view size.
		if(PlayerFragment.activityAutoRotate()) {
			AcsInput.setInputSize(-1, -1);
		}
		else {
			AcsInput.setInputSize(w, h);
		}
	}
	
	public static void setPlayerListener(final com.cylara.acsdk.player.TouchListener listener) { 
		playerListener = listener; 
	}
	
	public void setInputBlocked(boolean block) {	
		inputBlocked = block;
	}
	
	public static void sendKeyPress(final int keyCode) {
		// Each half goes through dispatchKey separately, so a DOWN and UP pair with repeat count 0
		// is sent only while mControllable is true.
		sendKey(KeyEvent.ACTION_DOWN, keyCode);
		sendKey(KeyEvent.ACTION_UP, keyCode);
	}
	
	public static void sendKey(final int action, final int keyCode) {
		sendKeyEvent(action, keyCode, 0);
	}

	public static void sendKeyEvent(final int action, final int keyCode, final int repeat) {
		dispatchKey(createKeyEvent(action, keyCode, repeat));
	}

	public static void dispatchTouch(MotionEvent event) {
		if(mControllable){
			TouchSample touchState = touchSample;
			touchState.set(event);

			// A cancelled gesture is rewritten to ACTION_UP on the shared sample, so both the
			// engine and playerListener receive an up instead of a cancel.
			if (touchState.action == MotionEvent.ACTION_CANCEL) {
				touchState.action = MotionEvent.ACTION_UP;
			}

			EngineBridge.getInstance().sendInput(normalizeTouch(touchState));

			// Copied into a local so that a concurrent setPlayerListener(null) between the check
			// and the call cannot cause a null dereference; the listener gets touchState itself,
			// not the normalizeTouch result.
			com.cylara.acsdk.player.TouchListener listener = playerListener;
			if (listener != null) {
				listener.onTouch(touchState);
			}
		}
	}

	public static void dispatchSensor(SensorEvent event) {

		// SensorFilter.accept may drop events before the shared sample is touched.
		if(mControllable && com.cylara.acsdk.sensor.SensorFilter.accept(event)){
			SensorSample sensorState = sensorSample;
			sensorState.set(event.sensor.getType(), event);

			EngineBridge.getInstance().sendInput(sensorState);
		}
	}

	public static void dispatchLocation(Location location) {

		if(mControllable){
			SensorSample locationState = locationSample;
			// Location samples are tagged with type 100, where sensor samples use
			// event.sensor.getType(); the log below reads values[0] to values[5], so set must fill
			// at least six values.
			locationState.set(100, location);

			Log.info("AcsInputEx", "Location = %.2f, %.2f, %.2f, %.2f, %.2f, %.2f", locationState.values[0],
					locationState.values[1],locationState.values[2],locationState.values[3],locationState.values[4],locationState.values[5]);

			EngineBridge.getInstance().sendInput(locationState);
		}
	}

	public static void dispatchCell(int cellType, float[] values) {

		if(mControllable){
			// Arrays of any length other than 6 are dropped silently, without logging or sending.
			if(values.length == 6){
				SensorSample locationState = cellSample;
				locationState.set(101, values);

				// cellType only chooses the log format (1 and 2); any other type is still sent,
				// just without a log line.
				if (cellType == 1) {
					Log.info("AcsInputEx", String.format("cell_type=%d:mcc=%d:mnc=%d:lac=%d:cid=%d", (int)values[0], (int)values[1],
							(int)values[2], (int)values[3], (int)values[4]));
				} else if (cellType == 2) {
					Log.info("AcsInputEx", String.format("cell_type=%d:mcc=%d:sid=%d:nid=%d:bid=%d", (int)values[0], (int)values[1],
							(int)values[2], (int)values[3], (int)values[4]));
				}
				EngineBridge.getInstance().sendInput(locationState);
			}
		}
	}
	
	public static void dispatchBytes(byte[] data, int type) {
		if(mControllable){
			EngineBridge.getInstance().sendInput(data, type);
		}
	}
	
	public static void dispatchText(String data) {
		if(mControllable){
			EngineBridge.getInstance().sendText(data);
		}
	}

	public static KeyEvent createKeyEvent(int action, int code, int repeat) {
		long time = Clock.uptimeMillis();
		// Down time and event time are both the current uptime, with meta state 0, device id -1,
		// scancode 0, flags 0 and a keyboard source.
		return new KeyEvent(time, time, action, code, repeat, 0, -1, 0, 0, InputDevice.SOURCE_KEYBOARD);
	}
	public static void applyPushVersion() {
		// Reads producer.general.version and passes its first two dotted parts to nativeReset; for
		// example "3.7.1" splits into ["3","7","1"] and gives nativeReset(3, 7). Bad JSON, a
		// missing key, a non-numeric part or a version with no dot throws and is ignored, and then
		// nativeReset is not called.
		try {
			JSONObject json = new JSONObject(AcsConfigEx.nativeGetPushProducer());
			String version = json.getJSONObject("producer").getJSONObject("general").getString("version");
			String[] parts = version.split("\\.");
			nativeReset(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]));
		}
		catch(Exception ignored) { }
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Accuracy changes are only logged and never dispatched.
		Log.info("AcsInputEx", "sensor=%d, accuracy=%d", sensor.getType(), accuracy);
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		Log.info("AcsInputEx", provider + " OFF");
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		Log.info("AcsInputEx",provider + " ON");
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.info("AcsInputEx","status = "+status);
	}

}
