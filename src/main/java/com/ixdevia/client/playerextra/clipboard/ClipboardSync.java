/*
 * Mirrors clipboard text in both directions over a message channel. When the local primary clip
 * changes, its text is split by TextSplitter with a limit of 800 and sent as numbered parts.
 * Incoming parts are collected in a buffer and written to the local clipboard once the last part
 * arrives. lastText is shared by both directions, so a clip written from remote input is not sent
 * back, and an unchanged clip is not sent again. start pushes the current clip at once, and stop
 * removes the listener that the constructor registered.
 */
package com.ixdevia.client.playerextra.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixdevia.client.playerextra.PlayerExtraAction;
import com.ixdevia.client.playerextra.utils.TextSplitter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipboardSync extends PlayerExtraAction implements ClipboardManager.OnPrimaryClipChangedListener {
    public final ClipboardManager clipboardManager;
    /**
     * Last text that was either sent or applied locally. Both directions compare against it to
     * stop echo loops. It is null until the first sync.
     */
    public String lastText = null;
    /**
     * Collects the chunks of the remote clip currently arriving. It is cleared when part 1 arrives
     * and again after a transfer completes.
     */
    public StringBuilder textBuffer = new StringBuilder();

    public ClipboardSync(Context context, PlayerExtraAction.MessageSender callback) {
        super(callback);
        // Written into the "type" field of every outgoing message.
        actionType = "onRemoteClipChanged";

        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The listener stays registered from construction until stop(), so callbacks can fire even
        // before start().
        clipboardManager.addPrimaryClipChangedListener(this);
    }

    @Override
    public void onPartReceived(JSONObject data) {
        String part = data.optString("part");
        String text = data.optString("message");
        if (clipboardManager == null || TextUtils.isEmpty(part) || TextUtils.isEmpty(text)) {
            Log.e("ClipboardAction", "set remote PrimaryClip error: mClipboard = " + clipboardManager);
            return;
        }

        // part is sent as "index/total"
        String[] parts = part.split("/");
        // For example, "3/5" splits into two fields; any other shape is ignored.
        if (parts.length != 2) {
            return;
        }
        int currentPart = Integer.parseInt(parts[0]);
        // Part 1 starts a new transfer and discards chunks left over from an earlier transfer that
        // never completed.
        if (currentPart == 1) {
            textBuffer.delete(0, textBuffer.length());
        }

        textBuffer.append(text);
        // Completion is detected by string equality of index and total, e.g. "5/5". Chunks are
        // appended in the order they arrive, so they are expected in sequence.
        if (parts[0].equals(parts[1])) {
            // receive complete, set the clipboard back to local
            String fullText = textBuffer.toString();
            textBuffer.delete(0, textBuffer.length());
            // Setting the clip fires onPrimaryClipChanged. Recording lastText first makes that
            // callback return early instead of sending the text back.
            if (!fullText.equals(lastText)) {
                ClipData clipData = ClipData.newPlainText(null, fullText);
                clipboardManager.setPrimaryClip(clipData);

                lastText = fullText;
            }
        }
    }

    @Override
    public void onPrimaryClipChanged() {
        if (clipboardManager == null) {
            return;
        }

        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() <= 0) {
            Log.e("ClipboardAction", "onPrimaryClipChanged error: clipData = " + clipData + (clipData != null ? ", item count = " + clipData.getItemCount() : ""));
            return;
        }

        // Only the first item's text is synced; a clip without text yields null and is dropped.
        CharSequence cs = clipData.getItemAt(0).getText();

        if (cs == null) {
            return;
        }

        String text = cs.toString();
        // Skips empty text and repeats, including a clip that onPartReceived has just written.
        if (TextUtils.isEmpty(text) || text.equals(lastText)) {
            return;
        }
        lastText = text;

        List<String> textList = TextSplitter.split(text, 800);
        int listSize = textList.size();
        for (int i = 0; i < listSize; ++i) {
            String item = textList.get(i);
            if (TextUtils.isEmpty(item)) {
                continue;
            }

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", actionType);
                // Parts are numbered from 1, e.g. three chunks are sent as "1/3", "2/3" and "3/3",
                // which matches how the receiver resets and detects completion.
                jsonObject.put("part", (i + 1) + "/" + listSize);
                jsonObject.put("message", item);
                sender.send(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void start() {
        super.start();
        // The listener only reports later changes, so the clip already present is sent once here.
        onPrimaryClipChanged();
    }

    @Override
    public void stop() {
        super.stop();
        clipboardManager.removePrimaryClipChangedListener(this);
    }
}
