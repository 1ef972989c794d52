package com.cylara.lfts;

import android.content.Context;
import android.os.Handler;

import com.cylara.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Large file transfer over a message channel (the upload WebSocket's binary messages). A file goes
 * as START (its size and name), DATA chunks and END; the receiver answers DONE with the name it
 * stored the file under, or FAIL with its reason. Each packet starts with a big-endian short type
 * and the file id (a short length, then UTF-8). The channel is whatever the subclass's send does.
 */
public class LargeFileTransfer {
    /**
     * The high byte 0x4c marks a transfer packet: 0x4c0x are sent by this side, 0x4c1x are the
     * receiver's answers.
     */
    static final short START = 0x4c01, DATA = 0x4c02, END = 0x4c03, DONE = 0x4c11, FAIL = 0x4c12;
    static final int CHUNK = 64 * 1024;

    private final Handler handler;
    private final int progressInterval, timeout;
    private final Map<String, Transfer> transfers = new ConcurrentHashMap<>();

    /**
     * @param handler where the callbacks run; null runs them on the transfer's own thread
     * @param progressInterval least time between two progress reports, ms
     * @param timeout how long the receiver may take to answer after the last byte, ms
     */
    public LargeFileTransfer(Context context, Handler handler, int progressInterval, int timeout) {
        this.handler = handler;
        this.progressInterval = progressInterval;
        this.timeout = timeout;
    }

    /** Whether a packet of this type belongs to the file transfer. */
    public static boolean isTransferPacket(short type) {
        // For example, 0x4c12 & 0xff00 gives 0x4c00.
        return (type & 0xff00) == 0x4c00;
    }

    /** Sends one packet on the channel; false when it could not be sent. */
    public boolean sendPacket(ByteBuffer packet) {
        // By default nothing is sent, so every upload fails at START with "the channel is closed"
        // unless a subclass provides the channel.
        return false;
    }

    /** The file arrived: fid is the name the receiver stored it under. */
    public void onSuccess(String fileId, String fid, String fileName) {
        Log.info("lfts", "sent " + fileId + " as " + fid);
    }

    public void onFailure(String fileId, String fileName, long size, String message, Exception e) {
        Log.error("lfts", "failed " + fileId + " (" + fileName + ", " + size + " bytes): " + message);
    }

    /** @param progress fraction sent, 0..1; speed in kbit/s since the last report */
    public void onProgress(String fileId, String filePath, float progress, float speed) {
    }

    /** Sends the file on a thread of its own; the outcome comes through the callbacks. */
    public void upload(String fileId, String filePath) {
        Transfer t = new Transfer(fileId, new File(filePath));
        // A second upload with the same id replaces the first in the map, so answers for that id
        // go to the newer one.
        transfers.put(fileId, t);
        Thread thread = new Thread(t::send, "lfts-" + fileId);
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** A packet from the receiver. */
    public void receive(ByteBuffer packet) {
        packet.order(ByteOrder.BIG_ENDIAN);
        short type = packet.getShort();
        // Layout: a 2-byte type, a 2-byte id length, the id, then the answer text.
        byte[] id = new byte[packet.getShort()];
        packet.get(id);
        Transfer t = transfers.get(new String(id, StandardCharsets.UTF_8));
        // Other types and unknown ids are ignored.
        if (t != null && (type == DONE || type == FAIL)) {
            byte[] rest = new byte[packet.remaining()];
            packet.get(rest);
            t.answer(type == DONE, new String(rest, StandardCharsets.UTF_8));
        }
    }

    /** The channel is gone: every transfer still running fails. */
    public void onChannelClosed() {
        // Only the first answer counts, so a transfer that was already answered keeps its outcome.
        for (Transfer t : transfers.values()) {
            t.answer(false, "connection closed");
        }
    }

    private void post(Runnable r) {
        if (handler != null) {
            handler.post(r);
        } else {
            r.run();
        }
    }

    private static ByteBuffer packet(short type, String id, int extra) {
        byte[] b = id.getBytes(StandardCharsets.UTF_8);
        // The 4 bytes are the two shorts. The caller must fill exactly extra bytes before put
        // flips the buffer.
        return ByteBuffer.allocate(4 + b.length + extra).order(ByteOrder.BIG_ENDIAN).putShort(type).putShort((short) b.length).put(b);
    }

    private class Transfer {
        final String id;
        final File file;
        final CountDownLatch answered = new CountDownLatch(1);
        volatile boolean done;
        volatile String answer;

        Transfer(String id, File file) {
            this.id = id;
            this.file = file;
        }

        void answer(boolean ok, String text) {
            // The first answer wins; later ones are dropped.
            if (answered.getCount() > 0) {
                done = ok;
                answer = text;
                answered.countDown();
            }
        }

        void send() {
            long size = file.length();
            try (InputStream in = new FileInputStream(file)) {
                byte[] name = file.getName().getBytes(StandardCharsets.UTF_8);
                // The START payload is an 8-byte size, a 2-byte name length and the name: 10 +
                // name.length. For "a.bin" that is 15 bytes.
                put(packet(START, id, 10 + name.length).putLong(size).putShort((short) name.length).put(name));
                byte[] buf = new byte[CHUNK];
                long sent = 0, lastSent = 0, last = System.currentTimeMillis();
                // Data stops early once an answer has come; a FAIL then makes the next put throw
                // with its reason.
                for (int n; (n = in.read(buf)) > 0 && answered.getCount() > 0; ) {
                    put(packet(DATA, id, n).put(buf, 0, n));
                    sent += n;
                    long now = System.currentTimeMillis();
                    // Progress is reported at most once per progressInterval ms, plus always at
                    // the chunk that reaches the size read at the start.
                    if (now - last >= progressInterval || sent == size) {
                        // An empty file counts as complete.
                        float progress = size == 0 ? 1f : (float) sent / size;
                        // Bytes × 8 / ms gives kbit/s. For example, 65536 bytes in 500 ms is
                        // 1048.6 kbit/s. Math.max avoids dividing by 0.
                        float speed = (sent - lastSent) * 8f / Math.max(1, now - last);
                        post(() -> onProgress(id, file.getPath(), progress, speed));
                        last = now;
                        lastSent = sent;
                    }
                }
                put(packet(END, id, 0));
                // The timeout counts from after END, not from the start of the upload.
                if (!answered.await(timeout, TimeUnit.MILLISECONDS)) {
                    throw new IOException("no answer within " + timeout + " ms");
                }
                if (!done) {
                    throw new IOException(answer);
                }
                // A DONE answer's text is the name the receiver stored the file under.
                post(() -> onSuccess(id, answer, file.getName()));
            } catch (Exception e) {
                // size was read before opening, so a missing file reports size 0.
                post(() -> onFailure(id, file.getName(), size, e.getMessage(), e));
            } finally {
                // The transfer is removed whatever the outcome, so later answers for this id are
                // ignored.
                transfers.remove(id);
            }
        }

        private void put(ByteBuffer p) throws IOException {
            // A FAIL answer stops all further sending, using its text as the reason.
            if (answered.getCount() == 0 && !done) {
                throw new IOException(answer);
            }
            // Flip so the channel reads from the start up to the last byte written.
            p.flip();
            if (!sendPacket(p)) {
                throw new IOException("the channel is closed");
            }
        }
    }
}
