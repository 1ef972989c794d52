/*
 * Serves the camera side of a command-and-reply protocol. createProto turns a command id into a
 * fresh message object, and each message's process method acts on its request fields and encodes
 * the reply into the given buffer, returning the end position. The fields cameraId, previewWidth
 * and previewHeight are shared state: OpenPreview writes all three, SetCameraParam rewrites the
 * preview size, and FrameData copies cameraId into its header when it is built. Subclasses supply
 * the capability string and the open and close callbacks, which the preview messages call only
 * after encoding their reply. Parameters travel as one semicolon-separated key=value string,
 * converted to and from an ordered map by parseParameters and flattenParameters.
 */
package com.huawei.cph;

import android.content.Context;
import android.text.TextUtils;

import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.FrameStatistics;
import com.cylara.utils.ContextHolder;
import com.cylara.utils.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class VmiCamera extends VmiDevice {
    /**
     * Counts every frame passed to either sendFrame overload; OpenPreview resets it, so its
     * figures cover one preview session.
     */
    public final FrameStatistics frameStatistics = new FrameStatistics(TAG, 2);
    /**
     * These three are set when OpenPreview runs; SetCameraParam can later change the preview size,
     * and each FrameData built afterwards takes cameraId as its deviceId.
     */
    public short cameraId;
    public short previewWidth;
    public short previewHeight;

    /**
     * Its result is what GetCameraParam sends; a null or empty result makes that message fall back
     * to defaultParameters.
     */
    public abstract String getCameraCapabilities(int cameraId);

    /**
     * Called by OpenPreview with the id and size it has just stored on this object.
     */
    public abstract void cameraOnOpened(int cameraId, int width, int height, int orientation);

    public abstract void cameraOnClosed();

    public VmiCamera() {
        super("VmiCamera", 1);
    }

    @Override
    public VmiProto createFrameData(ByteBuffer data) {
        return new FrameData(data);
    }

    @Override
    public VmiProto createProto(int cmdId) {
        // Every call returns a new message object, so request fields are never shared between
        // requests; id 6 falls through to default, and it and any unknown id yield null.
        switch (cmdId) {
            case 1:
                return new GetCameraParam();
            case 2:
                return new SetCameraParam();
            case 3:
                return new GetCameraInfo();
            case 4:
                return new OpenPreview();
            case 5:
                return new ClosePreview();
            case 6:
            default:
                return null;
            case 7:
                return new GetCameraSize();
        }
    }

    @Override
    public boolean sendFrame(FrameSample data) {
        // Statistics are recorded before injection, so a frame is counted even when injectData
        // returns false.
        frameStatistics.record(data);
        return injectData(data.data);
    }

    @Override
    public boolean sendFrame(StreamSample sample) {
        frameStatistics.record(sample);
        // Only config and key frames are logged, each with the number of bytes remaining in the
        // sample buffer.
        if (sample.isConfigFrame()) {
            Log.info(TAG, "STREAM_CONFIG_FRAME=" + sample.data.remaining());
        } else if (sample.isKeyFrame()) {
            Log.info(TAG, "STREAM_KEY_FRAME=" + sample.data.remaining());
        }
        return injectData(sample.data);
    }

    /**
     * Splits on ';' and then at the first '=' of each entry, so a value may contain '='; entries
     * without '=' are skipped. A repeated key keeps its first position in the LinkedHashMap but
     * takes the last value. Example: "a=1;b;c=x=y" gives {a=1, c=x=y}.
     */
    public static Map<String, String> parseParameters(String parameters) {
        Map<String, String> map = new LinkedHashMap<>();
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
        splitter.setString(parameters);
        for (String kv : splitter) {
            int index = kv.indexOf('=');
            if (index != -1) {
                String key = kv.substring(0, index);
                String value = kv.substring(index + 1);
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Writes entries in map order as key=value; and then deletes the final ';'. The map must not
     * be empty: with no entries the builder is empty and deleteCharAt(-1) throws. A null value is
     * written as the text null.
     */
    public static String flattenParameters(Map<String, String> map) {
        StringBuilder s = new StringBuilder(128);
        for (String k : map.keySet()) {
            s.append(k).append("=").append(map.get(k)).append(";");
        }
        s.deleteCharAt(s.length() - 1);
        return s.toString();
    }

    /**
     * Parses a fixed capability string, then sets the preview, video and picture sizes to 1280x720
     * and narrows each size list to 1920x1080,1280x720. These keys already exist, so put keeps
     * their positions and the output follows the order of the fixed string.
     */
    public static String defaultParameters(Context context) {
        Map<String, String> map = parseParameters(
                "preview-size=1920x1080;video-size=1920x1080;preferred-preview-size-for-video=1920x1080;preview-size-values=1920x1080,1600x720,1536x864,1440x1080,1280x960,1280x720,960x720,960x540,720x720,720x540,640x480,640x360,736x412,544x408,480x360,400x400,352x288,320x240,208x144,176x144;video-size-values=1920x1080,1600x720,1536x864,1440x1080,1280x960,1280x720,960x720,960x540,720x720,720x540,640x480,640x360,736x412,544x408,480x360,400x400,352x288,320x240,208x144,176x144;preview-format=yuv420sp;preview-format-values=yuv420p,yuv420sp;preview-frame-rate=30;preview-fps-range=14000,30000;preview-fps-range-values=(12000,12000),(14000,14000),(12000,15000),(15000,15000),(14000,20000),(20000,20000),(24000,24000),(14000,25000),(25000,25000),(14000,30000),(30000,30000);preview-frame-rate-values=12,14,15,20,24,25,30;picture-size=3264x2448;picture-size-values=3264x2448,3264x1840,3264x1472,2448x2448,2048x1536,1920x1080,1280x720,640x480,320x240;picture-format=jpeg;picture-format-values=jpeg;jpeg-thumbnail-width=512;jpeg-thumbnail-height=384;jpeg-thumbnail-size-values=0x0,208x208,512x256,528x256,512x288,480x320,528x352,512x384,512x512;jpeg-thumbnail-quality=90;jpeg-quality=90;rotation=0;whitebalance=auto;whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight;effect=none;effect-values=none;antibanding=auto;antibanding-values=auto,50hz,60hz;scene-mode=auto;scene-mode-values=auto,action,portrait,landscape,night,night-portrait,theatre,beach,snow,fireworks,candlelight,;flash-mode=off;flash-mode-values=off,auto,on,torch;focus-mode=auto;focus-mode-values=infinity,auto,macro,continuous-video,continuous-picture;max-num-focus-areas=1;focus-areas=(0,0,0,0,0);focal-length=2.48;horizontal-view-angle=72.7828;vertical-view-angle=57.8654;exposure-compensation=0;max-exposure-compensation=4;min-exposure-compensation=-4;exposure-compensation-step=0.5;auto-exposure-lock=false;auto-exposure-lock-supported=true;auto-whitebalance-lock=false;auto-whitebalance-lock-supported=true;max-num-metering-areas=1;metering-areas=(0,0,0,0,0);zoom=0;max-zoom=99;zoom-ratios=100,109,118,127,136,145,154,163,172,181,190,200,209,218,227,236,245,254,263,272,281,290,299,309,318,327,336,345,354,363,372,381,390,399,409,418,427,436,445,454,463,472,481,490,499,509,518,527,536,545,554,563,572,581,590,599,609,618,627,636,645,654,663,672,681,690,699,709,718,727,736,745,754,763,772,781,790,799,809,818,827,836,845,854,863,872,881,890,899,909,918,927,936,945,954,963,972,981,990,999;zoom-supported=true;smooth-zoom-supported=false;focus-distances=Infinity,Infinity,Infinity;max-num-detected-faces-hw=10;max-num-detected-faces-sw=0;video-frame-format=android-opaque;recording-hint=false;video-stabilization=false;video-stabilization-supported=false;video-snapshot-supported=false");
        map.put("preview-size", "1280x720");
        map.put("preferred-preview-size-for-video", "1280x720");
        map.put("preview-size-values", "1920x1080,1280x720");
        map.put("video-size", "1280x720");
        map.put("video-size-values", "1920x1080,1280x720");
        map.put("picture-size", "1280x720");
        map.put("picture-size-values", "1920x1080,1280x720");
        return flattenParameters(map);
    }

    /**
     * Static accessors over the shared fields; each setter returns the value it stored.
     */
    public static FrameStatistics getFrameStatistics(VmiCamera camera) {
        return camera.frameStatistics;
    }

    public static short getCameraId(VmiCamera camera) {
        return camera.cameraId;
    }

    public static short getPreviewWidth(VmiCamera camera) {
        return camera.previewWidth;
    }

    public static short getPreviewHeight(VmiCamera camera) {
        return camera.previewHeight;
    }

    public static short setCameraId(VmiCamera camera, short value) {
        camera.cameraId = value;
        return value;
    }

    public static short setPreviewWidth(VmiCamera camera, short value) {
        camera.previewWidth = value;
        return value;
    }

    public static short setPreviewHeight(VmiCamera camera, short value) {
        camera.previewHeight = value;
        return value;
    }

    /**
     * Being static, it reads no camera state: the reply comes from the inherited deviceId alone.
     */
    public static class GetCameraInfo extends VmiProto {
        public short status;
        public byte facing;
        public short orientation;

        @Override
        public void encode(ByteBuffer data) {
            // ORs 0x1000 into the command before the header is written, which gives the same
            // result if encode runs twice. Length 21 is the header part plus 2 + 1 + 2 bytes for
            // status, facing and orientation.
            command |= 0x1000;
            length = 21;
            super.encode(data);
            data.putShort(status);
            data.put(facing);
            data.putShort(orientation);
        }

        @Override
        public String describeResponse() {
            return this + "," + status + "," + facing + "," + orientation;
        }

        @Override
        public int process(ByteBuffer data) {
            // facing is the low byte of deviceId. A facing of 0 reports orientation 90 and any
            // other value reports 270; for example, deviceId 1 gives facing 1 and orientation 270.
            status = 0;
            facing = (byte) deviceId;
            orientation = (short) (facing == 0 ? 90 : 270);
            encode(data);
            return data.position();
        }
    }

    /**
     * Replies with fixed values whatever the request holds: width 0, height -1 and orientation -1.
     */
    public class GetCameraSize extends VmiProto {
        public short width;
        public short height;
        public short orientation;

        @Override
        public void encode(ByteBuffer data) {
            command |= 0x1000;
            // 22 is the header part plus three 2-byte fields.
            length = 22;
            super.encode(data);
            data.putShort(width);
            data.putShort(height);
            data.putShort(orientation);
        }

        @Override
        public String describeResponse() {
            return this + "," + width + "," + height + "," + orientation;
        }

        @Override
        public int process(ByteBuffer data) {
            width = 0;
            height = -1;
            orientation = -1;
            encode(data);
            return data.position();
        }
    }

    public class GetCameraParam extends VmiProto {
        public short status;
        public String parameters;

        @Override
        public void encode(ByteBuffer data) {
            // The length adds the encoded byte count, not the character count, so a 100-byte
            // string gives 118. getBytes uses the platform default charset, and no terminator is
            // appended.
            byte[] parametersBytes = parameters.getBytes();
            command |= 0x1000;
            length = 18 + parametersBytes.length;
            super.encode(data);
            data.putShort(status);
            data.put(parametersBytes);
        }

        @Override
        public String describeResponse() {
            return this + "," + status + "," + parameters;
        }

        @Override
        public int process(ByteBuffer data) {
            status = 0;
            // TextUtils.isEmpty treats null as empty, so parameters is non-null before encode
            // calls getBytes on it.
            parameters = VmiCamera.this.getCameraCapabilities(deviceId);
            if (TextUtils.isEmpty(parameters)) {
                parameters = defaultParameters(ContextHolder.getContext());
                Log.info("VmiCamera", "Use default Camera.flatten cameraId=" + deviceId);
            } else {
                Log.info("VmiCamera", "Use client's Camera.flatten cameraId=" + deviceId);
            }
            encode(data);
            return data.position();
        }
    }

    /**
     * Takes a full parameter string from the request and acknowledges it, but applies only its
     * preview-size entry to the camera's preview fields.
     */
    public class SetCameraParam extends VmiProto {
        public short status;
        public String parameters;

        @Override
        public void encode(ByteBuffer data) {
            command |= 0x1000;
            length = 18;
            super.encode(data);
            data.putShort(status);
        }

        @Override
        public void decode(ByteBuffer data) {
            // All bytes left after the header form the string, decoded with the platform default
            // charset.
            super.decode(data);
            int len = data.remaining();
            byte[] bytes = new byte[len];
            data.get(bytes);
            // drop a trailing NUL terminator
            parameters = new String(bytes, 0, len > 0 && bytes[len - 1] == 0 ? len - 1 : len);
        }

        @Override
        public String describeRequest() {
            return this + "," + parameters;
        }

        @Override
        public String describeResponse() {
            return this + "," + status;
        }

        @Override
        public int process(ByteBuffer data) {
            // The reply is encoded first and the size is applied in finally. The size is therefore
            // applied even if encoding throws, and a bad preview-size never changes the reply.
            try {
                status = 0;
                encode(data);
                return data.position();
            } finally {
                Map<String, String> map = VmiCamera.parseParameters(parameters);
                String previewSize = map.get("preview-size");
                if (!TextUtils.isEmpty(previewSize)) {
                    // split drops trailing empty strings, so "1280x" yields one part and is logged
                    // as invalid, while "1280x720" gives width 1280 and height 720. Short.valueOf
                    // throws for non-numbers and for values above 32767; the size is logged as
                    // invalid and the previous one stays.
                    String[] split = previewSize.split("x");
                    if (split.length == 2) {
                        try {
                            short width = Short.valueOf(split[0]);
                            short height = Short.valueOf(split[1]);
                            previewWidth = width;
                            previewHeight = height;
                            Log.info(VmiCamera.this.TAG, "prev_width=" + previewWidth + ", prev_heigth=" + previewHeight);
                        } catch (NumberFormatException e) {
                            Log.info(VmiCamera.this.TAG, "invalid preview-size=" + previewSize);
                        }
                    } else {
                        Log.info(VmiCamera.this.TAG, "invalid preview-size=" + previewSize);
                    }
                }
            }
        }
    }

    /**
     * decode reads width, height and orientation as 2-byte values after the header; process stores
     * them with the request's deviceId before replying.
     */
    public class OpenPreview extends VmiProto {
        public short width;
        public short height;
        public short orientation;
        public short status;

        @Override
        public void encode(ByteBuffer data) {
            command |= 0x1000;
            length = 18;
            super.encode(data);
            data.putShort(status);
        }

        @Override
        public String describeRequest() {
            return this + "," + width + "," + height + "," + orientation;
        }

        @Override
        public String describeResponse() {
            return this + "," + status;
        }

        @Override
        public void decode(ByteBuffer data) {
            super.decode(data);
            width = data.getShort();
            height = data.getShort();
            orientation = data.getShort();
        }

        @Override
        public int process(ByteBuffer data) {
            try {
                // These writes happen before the reply and the callback, so any FrameData built
                // from now on carries the new cameraId.
                setCameraId(VmiCamera.this, deviceId);
                setPreviewWidth(VmiCamera.this, width);
                setPreviewHeight(VmiCamera.this, height);
                status = 0;
                encode(data);
                return data.position();
            } finally {
                // Runs even if encoding throws. The statistics restart, and cameraOnOpened
                // receives the stored cameraId with the requested size and orientation.
                frameStatistics.reset();
                cameraOnOpened(cameraId, width, height, orientation);
            }
        }
    }

    public class ClosePreview extends VmiProto {
        public short status;

        @Override
        public void encode(ByteBuffer data) {
            command |= 0x1000;
            length = 18;
            super.encode(data);
            data.putShort(status);
        }

        @Override
        public String describeResponse() {
            return this + "," + status;
        }

        /**
         * cameraOnClosed runs in finally, so the subclass is notified even when the reply cannot
         * be encoded.
         */
        @Override
        public int process(ByteBuffer data) {
            try {
                status = 0;
                encode(data);
                return data.position();
            } finally {
                cameraOnClosed();
            }
        }
    }

    /**
     * deviceId is copied from cameraId in the constructor, so a later OpenPreview does not change
     * frames already created.
     */
    public class FrameData extends VmiProto {
        public final ByteBuffer payload;

        public FrameData(ByteBuffer payload) {
            version = 1;
            command = 8;
            deviceType = 1;
            deviceId = cameraId;
            this.payload = payload;
        }

        @Override
        public void encode(ByteBuffer data) {
            // length counts the header plus the payload bytes still remaining. put copies the
            // payload and advances its position to its limit, so encoding the same object again
            // would add no payload. flip then sets the limit to the bytes written and rewinds to
            // 0. The cast binds flip to Buffer, avoiding the covariant ByteBuffer override that
            // older runtimes lack.
            length = HEADER_SIZE + payload.remaining();
            super.encode(data);
            ((Buffer) data.put(payload)).flip();
        }
    }
}
