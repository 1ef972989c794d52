/*
 * Drives a PlayerFragment inside a Robolectric activity and checks, through the native calls
 * recorded by EngineShadows, that its settings panel, the window's key events, the player's status
 * callback and headset broadcasts each act on the engine or the device. The fragment is added with
 * commitNow, so its view exists when each test starts. idle runs the tasks queued on the main
 * looper before the checks that depend on them.
 */
package com.cylara.acsdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.EngineShadows;
import com.cylara.acsdk.adapter.PlayTracks;
import com.galravex.cloudphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.Input.class, EngineShadows.Player.class})
public class PlayerFragmentTest {
    private FragmentActivity activity;
    private PlayerFragment player;

    // calls is cleared before the fragment is created, so calls made while it starts up stay in
    // the list.
    @Before
    public void show() {
        EngineShadows.calls.clear();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        player = new PlayerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, player).commitNow();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsPanelSendsItsCommands() {
        assertTrue(player.settingsFragment.isHidden());
        player.getView().findViewById(R.id.layout_debug_panel).performClick();
        assertFalse(player.settingsFragment.isHidden());
        View panel = player.settingsFragment.getView();
        EngineShadows.calls.clear(); // the panel's switches were set from the current tracks

        // The multitask button is expected to produce a down and an up of key code 187, the
        // app-switch key, as the first two calls.
        panel.findViewById(R.id.btnMultiTask).performClick();
        panel.findViewById(R.id.btnFrameAspect).performClick();
        ((Switch) panel.findViewById(R.id.swAudio)).setChecked(false);
        // Turning the audio switch off leaves the tracks value at 2, which the engine receives as
        // the fourth call; turning it back on below gives 3.
        assertEquals(2, PlayTracks.get());
        ((Spinner) panel.findViewById(R.id.spinnerTest)).setSelection(3);
        // The calls are checked after idle, so any work the panel queued on the main looper has
        // run by then.
        idle();
        assertEquals("key 0 187", EngineShadows.calls.get(0));
        assertEquals("key 1 187", EngineShadows.calls.get(1));
        assertEquals("extend {\"type\":\"frameAspect\",\"index\":2}", EngineShadows.calls.get(2));
        assertEquals("tracks 2", EngineShadows.calls.get(3));
        assertEquals("kick [0]", EngineShadows.calls.get(4));
        ((Switch) panel.findViewById(R.id.swAudio)).setChecked(true);
        assertEquals(3, PlayTracks.get());

        // Tapping the panel's own layout hides the settings fragment again.
        panel.findViewById(R.id.layout_settings_panel).performClick();
        idle();
        assertTrue(player.settingsFragment.isHidden());
    }

    @Test
    public void windowKeysReachTheEngine() {
        idle();
        // KEYCODE_A is 29; its down event dispatched to the activity should be the latest recorded
        // call, key 0 29.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_A));
        assertEquals("key 0 29", EngineShadows.calls.get(EngineShadows.calls.size() - 1));
    }

    @Test
    public void statusReachesTheScreenPerTrackAndExtendMessagesTheExtras() throws Exception {
        AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
        // The first argument picks the field: 2 sets video to 7, 1 sets audio to 3 and 0 sets the
        // session to 40, as the expected detail text shows.
        player.player.statusCallback(2, 7, args);
        player.player.statusCallback(1, 3, args);
        // The session status also carries args.msg; an onRemoteClipChanged message is expected to
        // put its message text on the clipboard.
        args.msg = "{\"type\":\"onRemoteClipChanged\",\"part\":\"1/1\",\"message\":\"from the phone\"}";
        player.player.statusCallback(0, 40, args);
        idle();
        assertEquals("session: 40  audio: 3  video: 7", ((TextView) player.getView().findViewById(R.id.tvDetail)).getText().toString());
        android.content.ClipboardManager cm = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("from the phone", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void headsetChangesRouteTheAudio() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A plugged wired headset (state 1) is expected to turn the speaker off and switch to
        // communication mode.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());

        // A SCO connected update is expected to turn Bluetooth SCO on.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        idle();
        assertTrue(am.isBluetoothScoOn());
        // no Bluetooth headset is connected, so a SCO drop is not retried: audio goes to the speaker
        activity.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        idle();
        assertFalse(am.isBluetoothScoOn());
        assertTrue(am.isSpeakerphoneOn());
    }
}
