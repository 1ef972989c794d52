/*
 * ClipboardSync links the local clipboard with a remote side. After start, each local copy goes to
 * the sender given to its constructor as JSON parts marked "i/n". Parts that arrive through
 * PlayerExtraAction.dispatch or onPartReceived are joined, and the clipboard is written only when
 * the last part is in.
 */
package com.ixdevia.client.playerextra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.ixdevia.client.playerextra.clipboard.ClipboardSync;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClipboardSyncTest {
    private static JSONObject part(String part, String text) throws Exception {
        // Builds an incoming part in the shape the dispatcher routes to ClipboardSync.
        return new JSONObject().put("type", "onRemoteClipChanged").put("part", part).put("message", text);
    }

    @Test
    public void localCopyGoesOutInPartsAndRemotePartsFillTheClipboard() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        List<JSONObject> sent = new ArrayList<>();
        ClipboardSync sync = new ClipboardSync(ctx, sent::add);
        sync.start();

        StringBuilder text = new StringBuilder();
        // 2000 characters in parts of at most 800 need at least three; the test expects exactly
        // three, numbered 1/3 to 3/3, which rejoin to the original.
        for (int i = 0; i < 2000; i++) text.append((char) ('a' + i % 26));
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
        assertEquals(3, sent.size());
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            assertEquals((i + 1) + "/3", sent.get(i).getString("part"));
            assertTrue(sent.get(i).getString("message").length() <= 800);
            joined.append(sent.get(i).getString("message"));
        }
        assertEquals(text.toString(), joined.toString());

        // remote text arrives in two parts through the player's extend-message dispatch
        assertTrue(PlayerExtraAction.dispatch(part("1/2", "hello ")));
        assertEquals("abc", cm.getPrimaryClip().getItemAt(0).getText().subSequence(0, 3).toString());
        PlayerExtraAction.dispatch(part("2/2", "world"));
        assertEquals("hello world", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // the clipboard change that text causes is not sent back
        sent.clear();
        // Calling the listener directly right after a remote write must send nothing.
        sync.onPrimaryClipChanged();
        assertEquals(0, sent.size());
        sync.stop();
    }

    @Test
    public void aNewFirstPartDropsAnUnfinishedMessage() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ClipboardSync sync = new ClipboardSync(ctx, m -> { });
        // A second "1/2" discards the buffered "stale" part, so only "fresh " and "text" are
        // joined.
        sync.onPartReceived(part("1/2", "stale"));
        sync.onPartReceived(part("1/2", "fresh "));
        sync.onPartReceived(part("2/2", "text"));
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("fresh text", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
