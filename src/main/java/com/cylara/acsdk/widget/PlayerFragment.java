/*
 * Builds the streaming player screen across the fragment lifecycle. onAttach records whether the
 * activity rotates. onViewCreated wires the surface, the settings child, clipboard sync, the
 * gamepad and the key and motion listeners, then starts the engine when an address is given.
 * onStart/onStop pair the headset receiver, onResume/onPause pair the sensor and location
 * listeners, and onDestroyView releases the helpers and quits the engine it started. Engine status
 * callbacks arrive off the main thread and are moved onto mainHandler, which alone updates
 * trackStatus, the status text and the extend dispatch.
 */
package com.cylara.acsdk.widget;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.EngineBridge;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.CommandTarget;
import com.cylara.acsdk.media.play.VideoPlayView;
import com.cylara.acsdk.player.UiCallback;
import com.cylara.utils.ContextHolder;
import com.cylara.utils.Log;
import com.galravex.cloudphone.R;
import com.ixdevia.client.playerextra.PlayerExtraAction;
import com.ixdevia.client.playerextra.clipboard.ClipboardSync;
import com.ixdevia.client.playerextra.gamepad.GamepadHandler;
import com.zallevan.client.player.HeadsetPlugReceiver;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * The player screen. Its arguments are the streaming bundle (launched when it holds an "address"),
 * plus "orientation" (packed mode and type) and "gamepadMapping" (a mapping file path). It binds
 * the video view for input through the play view's commands, shows each track's last status, hands
 * extend messages to the player extras (clipboard), device-track samples to the virtual devices
 * and gamepad input to the engine, routes audio on headset changes, and holds the settings panel,
 * which the draggable handle shows.
 */
public class PlayerFragment extends Fragment implements AcsPlayer.PlayCallback, UiCallback {
    /**
     * Channel name given to VideoPlayView and used by every CommandTarget.send here; both must use
     * the same name.
     */
    public static final String CMD_CHANNEL = "player";
    /** nativeHandleInputEvent type of the gamepad's encoded events. */
    public static final int INPUT_GAMEPAD = 1;
    /**
     * Indexed by track number, so it must line up with trackStatus: track 1 prints as "audio".
     */
    private static final String[] TRACK_NAMES = {"session", "audio", "video"};

    /**
     * Static, so it holds the value from the most recent onAttach of any instance.
     */
    private static boolean autoRotate;

    /**
     * Last status code per track; -1 means no status yet, and such tracks are left out of the
     * status text.
     */
    public final int[] trackStatus = {-1, -1, -1};
    /**
     * Bound to the main looper so engine-thread callbacks can post view updates.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public AcsPlayer player;
    public VideoPlayView playView;
    public ClipboardSync clipboardSync;
    public GamepadHandler gamepad;
    public HeadsetPlugReceiver headsetReceiver;
    public SettingsFragment settingsFragment;
    public TextView statusView;
    public EditText softInput;

    /** Whether the host activity turns with the device (sensor or unspecified orientation). */
    public static boolean activityAutoRotate() {
        return autoRotate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the application context so helpers such as DeviceUtils can read it later.
        ContextHolder.init(context);
        // The cast assumes the fragment is attached to an Activity.
        int requested = ((Activity) context).getRequestedOrientation();
        // The four orientation modes that follow the device count as auto-rotate; any fixed mode,
        // such as landscape, leaves it false.
        autoRotate = requested == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR
                || requested == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR || requested == ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Context context = view.getContext();
        statusView = view.findViewById(R.id.tvDetail);
        softInput = view.findViewById(R.id.softInputView);
        // The typed line goes to the engine as text and the field is cleared; returning true
        // consumes the editor action.
        softInput.setOnEditorActionListener((v, actionId, event) -> {
            AcsInputEx.dispatchText(v.getText().toString());
            v.setText("");
            return true;
        });

        // Created before the commands below, which address the same channel.
        playView = new VideoPlayView(CMD_CHANNEL);
        CommandTarget.send(CMD_CHANNEL, "setUICallback", this);
        CommandTarget.send(CMD_CHANNEL, "bindVideoView", view.findViewById(R.id.surfaceView));
        // The orientation argument goes as the point's y, with x set to 0.
        if (args.containsKey("orientation")) {
            CommandTarget.send(CMD_CHANNEL, "changeOrientation", new Point(0, args.getInt("orientation")));
        }

        // After recreation the child manager already holds the settings fragment, so it is reused
        // instead of added twice.
        settingsFragment = (SettingsFragment) getChildFragmentManager().findFragmentById(R.id.fragment_settings);
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            // commitNow applies the hide at once, so isHidden() is true before showSettings is
            // first called.
            getChildFragmentManager().beginTransaction().add(R.id.fragment_settings, settingsFragment)
                    .hide(settingsFragment).commitNow();
        }
        settingsFragment.setPlayerFragment(this);
        view.findViewById(R.id.layout_debug_panel).setOnClickListener(v -> showSettings(true));

        // ClipboardSync gets RoomCommand.sendExtend as its outlet; it is started here and stopped
        // in onDestroyView.
        clipboardSync = new ClipboardSync(context, com.cylara.acsdk.helper.RoomCommand::sendExtend);
        clipboardSync.start();
        gamepad = new GamepadHandler(context, args.getString("gamepadMapping"),
                (data, size) -> AcsInputEx.dispatchBytes(Arrays.copyOf(data, size), INPUT_GAMEPAD));
        // The root view must be focusable to receive key events; onResume requests focus for it.
        view.setFocusableInTouchMode(true);
        view.setOnGenericMotionListener((v, event) -> gamepad.dispatchGenericMotionEvent(event));
        // The gamepad sees each key first; only keys it does not consume reach the play view's
        // input.
        view.setOnKeyListener((v, keyCode, event) -> gamepad.dispatchKeyEvent(event) || playView.acsInput.onKey(v, keyCode, event));

        player = new AcsPlayer();
        player.setPlayCallback(this);
        if (args.containsKey("address")) {
            // The engine gets a copy of the arguments, so changes it makes do not touch this
            // fragment's bundle.
            EngineBridge.getInstance().launch(context, new Bundle(args));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver each start; onStop unregisters that same instance.
        headsetReceiver = new HeadsetPlugReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        requireContext().registerReceiver(headsetReceiver, filter);
    }

    @Override
    public void onStop() {
        requireContext().unregisterReceiver(headsetReceiver);
        super.onStop();
    }

    /** The engine gets the motion sensors, and the location when the app may read it, while shown. */
    @Override
    public void onResume() {
        super.onResume();
        requireView().requestFocus();
        Context context = requireContext();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Only sensors the device has are registered; a missing gyroscope is skipped.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
            Sensor sensor = sensors.getDefaultSensor(type);
            if (sensor != null) {
                sensors.registerListener(playView.acsInput, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
        // Location is requested only with fine-location permission; updates come from the network
        // provider every 5000 ms or 10 m.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                com.cylara.acsdk.SystemServices.getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10,
                        playView.acsInput, Looper.getMainLooper());
            } catch (RuntimeException e) {
                Log.warn("PlayerFragment", "no location: " + e);
            }
        }
    }

    @Override
    public void onPause() {
        ((SensorManager) requireContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(playView.acsInput);
        com.cylara.acsdk.SystemServices.getLocationManager().removeUpdates(playView.acsInput);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        clipboardSync.stop();
        gamepad.release();
        playView.release();
        // Quits only when onViewCreated launched the engine, by the same "address" test.
        if (getArguments() != null && getArguments().containsKey("address")) {
            EngineBridge.getInstance().quit();
        }
        super.onDestroyView();
    }

    public void showSettings(boolean show) {
        // Acts only when the current state differs: show=true while hidden shows it, show=true
        // while shown does nothing.
        if (settingsFragment.isHidden() == show) {
            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            (show ? t.show(settingsFragment) : t.hide(settingsFragment)).commitNow();
        }
    }

    public void triggerSoftInput() {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus goes to the field first so the keyboard attaches to it.
        softInput.requestFocus();
        imm.showSoftInput(softInput, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void onTouch(View view, MotionEvent event) {
        // Only ACTION_DOWN hides the panel, once per gesture; the null test covers touches that
        // arrive before settingsFragment is assigned, since the UI callback is set first.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && settingsFragment != null && !settingsFragment.isHidden()) {
            showSettings(false);
        }
    }

    @Override
    public void onInit(int track, MediaInfo mi) {
        // Logs the codec reported for the track.
        Log.info("PlayerFragment", "track " + track + " init, codec " + mi.codec);
    }

    @Override
    public void onDeinit(int track) {
        Log.info("PlayerFragment", "track " + track + " deinit");
    }

    @Override
    public void onProcess(int track, StreamSample ss) {
    }

    /** Called on the engine's thread: the status is shown per track on the main thread. */
    @Override
    public void onStatus(int track, int code, AcsPlayer.AcsArgs args) {
        // The posted work reads this clone taken at call time, not args itself.
        final AcsPlayer.AcsArgs copy = args.clone();
        mainHandler.post(() -> {
            // Codes for tracks outside 0..2 are not stored, but the text is still rebuilt and the
            // message still handled.
            if (track >= 0 && track < trackStatus.length) {
                trackStatus[track] = code;
            }
            // Example: trackStatus {-1, 2, 5} gives "audio: 2  video: 5".
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < trackStatus.length; i++) {
                if (trackStatus[i] != -1) {
                    text.append(text.length() > 0 ? "  " : "").append(TRACK_NAMES[i]).append(": ").append(trackStatus[i]);
                }
            }
            if (statusView != null) {
                statusView.setText(text);
            }
            // Only messages starting with "{" are parsed as JSON for the player extras; a parse
            // failure is logged and skipped.
            if (copy.msg != null && copy.msg.startsWith("{")) {
                try {
                    PlayerExtraAction.dispatch(new JSONObject(copy.msg));
                } catch (Exception e) {
                    Log.warn("PlayerFragment", "bad extend message: " + e);
                }
            }
        });
    }
}
