/*
 * Broadcast receiver that moves call audio between the speaker, a wired headset and Bluetooth SCO.
 * Wired plug events turn the speaker off, and unplug events turn it back on unless a Bluetooth
 * headset is connected. Bluetooth headset connects and disconnects start or stop SCO and show a
 * toast. An SCO drop restarts SCO while retries remain and a headset is still connected. Bond and
 * adapter state changes are only logged, and any exception is caught and printed.
 */
package com.zallevan.client.player;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

import com.cylara.utils.Log;
import com.galravex.cloudphone.R;

public class HeadsetPlugReceiver extends BroadcastReceiver {

    /**
     * Remaining SCO restart attempts. It starts at 0, so before any headset connect event an SCO
     * drop stops SCO instead of retrying.
     */
    public int retryCount;
    /**
     * Fetched once in the constructor; it is null when the service or adapter is unavailable, and
     * then headset checks report not connected.
     */
    public final BluetoothAdapter bluetoothAdapter;

    public HeadsetPlugReceiver() {
        bluetoothAdapter = getBluetoothAdapter();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.info("HeadsetPlugReceiver", "======onReceive========" + action);
        try {
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing state extra defaults to 0 and is handled as an unplug; values other
                // than 0 and 1 are ignored.
                int state = intent.getIntExtra("state", 0);
                Log.info("HeadsetPlugReceiver", "======ACTION_HEADSET_PLUG========" + state);
                if (state == 0) {
                    onHeadsetUnplugged();
                } else if (state == 1) {
                    onHeadsetPlugged();
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                Log.info("HeadsetPlugReceiver", action + "=" + bondState + "," + device.getName());

            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON) {
                    Log.info("HeadsetPlugReceiver", "BluetoothAdapter:on");
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    Log.info("HeadsetPlugReceiver", "BluetoothAdapter:off");
                }
            } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // connect or disconnect
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    Log.info("HeadsetPlugReceiver", "BluetoothHeadset:connected " + device.getName());
                    retryCount = 5; // reset
                    setScoAudio(true);
                    showToast(device.getName() + context.getString(R.string.streamsdk_ui_connected));
                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    Log.info("HeadsetPlugReceiver", "BluetoothHeadset:disconnected " + device.getName());
                    setScoAudio(false);
                    showToast(device.getName() + context.getString(R.string.streamsdk_ui_disconnected));
                }
            } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    //connect
                    Log.info("HeadsetPlugReceiver", "SCO_AUDIO_STATE_CONNECTED");
                    setScoAudio(true);
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    //disconnect
                    Log.info("HeadsetPlugReceiver", "SCO_AUDIO_STATE_DISCONNECTED");
                    // The decrement runs only while a headset is connected, because &&
                    // short-circuits. Example: after a connect sets 5, five SCO drops restart SCO
                    // as the count falls to 0. The sixth drop stops SCO and leaves -1, and later
                    // drops keep stopping it until the next connect.
                    if (isBluetoothHeadsetConnected() && retryCount-- > 0) {
                        setScoAudio(true);
                    } else {
                        setScoAudio(false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setScoAudio(boolean on) {
        AudioManager audioManager = com.cylara.acsdk.SystemServices.getAudioManager();
        // The mode is set for both on and off, so switching SCO off reroutes audio without leaving
        // communication mode.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (on) {
            // SCO is started only when it is not already on, so repeated connect events do not
            // restart it; the speaker is turned off either way.
            if (!audioManager.isBluetoothScoOn()) {
                Log.info("HeadsetPlugReceiver", "[startBluetoothSco] headset=" + (isBluetoothHeadsetConnected() ? "on" : "off"));
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            }
            audioManager.setSpeakerphoneOn(false);
        } else {
            if (audioManager.isBluetoothScoOn()) {
                Log.info("HeadsetPlugReceiver", "[stopBluetoothSco] headset=" + (isBluetoothHeadsetConnected() ? "on" : "off"));
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }
            // With SCO off, audio goes to the speaker unless a wired headset is plugged in.
            if (!audioManager.isWiredHeadsetOn()) {
                audioManager.setSpeakerphoneOn(true);
            }
        }
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter adapter = null;
        try {
            BluetoothManager manager = (BluetoothManager) com.cylara.utils.AppEnv.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = manager.getAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adapter;
    }

    private boolean isBluetoothHeadsetConnected() {
        if (bluetoothAdapter == null) {
            return false;
        }
        // Uses the adapter-wide HEADSET profile state, so any connected headset counts, not only
        // the device named in the intent.
        return bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    private void showToast(String msg) {
        Toast.makeText(com.cylara.utils.AppEnv.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    private void onHeadsetPlugged() {
        AudioManager audioManager = com.cylara.acsdk.SystemServices.getAudioManager();
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    private void onHeadsetUnplugged() {
        // While a Bluetooth headset is connected, a wired unplug leaves the routing untouched
        // instead of switching to the speaker.
        if (!isBluetoothHeadsetConnected()) {
            AudioManager audioManager = com.cylara.acsdk.SystemServices.getAudioManager();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(true);
        }
    }
}
