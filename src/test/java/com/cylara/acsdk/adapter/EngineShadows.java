/*
 * Robolectric shadows that replace native methods of AcsInputEx and AcsPlayer with Java bodies
 * writing one line per call into the static calls list, so tests can assert which engine calls
 * happened and with which arguments. Streams given to nativeSendStream are copied into sent
 * instead. Both lists are static and nothing here clears them, so tests clear calls before they
 * start.
 */
package com.cylara.acsdk.adapter;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.StreamSample;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Records what reaches the engine's natives, in call order. */
public final class EngineShadows {
    public static final List<String> calls = new ArrayList<>();
    public static final List<ByteBuffer> sent = new ArrayList<>();

    @Implements(AcsInputEx.class)
    public static class Input {
        @Implementation
        protected static void nativeHandleKeyEvent(AcsInput.KeySample k) {
            calls.add("key " + k.action + " " + k.keyCode);
        }

        @Implementation
        protected static void nativeHandleTouchEvent(AcsInput.TouchSample t) {
            // Only the first pointer's coordinates are recorded.
            calls.add("touch " + t.action + " " + t.x[0] + "," + t.y[0]);
        }

        @Implementation
        protected static void nativeHandleInputEvent(byte[] data, int type) {
            calls.add("bytes " + type + " " + data.length);
        }
    }

    @Implements(AcsPlayer.class)
    public static class Player {
        @Implementation
        protected static void nativeExtend2(String json) {
            calls.add("extend " + json);
        }

        @Implementation
        protected static void nativeSetPlayTracks(int tracks) {
            calls.add("tracks " + tracks);
        }

        @Implementation
        protected static void nativeRoomKickOut(int[] uids) {
            calls.add("kick " + Arrays.toString(uids));
        }

        @Implementation
        protected static int nativeSendStream(int track, StreamSample ss) {
            // The copy is read from a duplicate, so the sample buffer's position stays where it
            // was and later changes to that buffer do not alter what was recorded; flip readies
            // the copy for reading.
            ByteBuffer copy = ByteBuffer.allocate(ss.data.remaining()).put(ss.data.duplicate());
            copy.flip();
            sent.add(copy);
            return 0;
        }
    }
}
