/*
 * Tests YuvFrameConverter's plane reordering between YV12 and I420 on a tiny frame, and its
 * mapping of Android color and image formats to libyuv FourCC codes.
 */
package com.cylara.acsdk.libyuv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class YuvFrameConverterTest {
    @Test
    public void yv12RoundTripsThroughI420() {
        // 4x2 frame: 8 luma bytes, then 2 V bytes and 2 U bytes in YV12
        byte[] yv12 = {1, 2, 3, 4, 5, 6, 7, 8, 90, 91, 50, 51};
        YuvFrameConverter c = new YuvFrameConverter();
        c.setSource(LibYUV.FOURCC_YV12, 4, 2);
        c.setTarget(LibYUV.FOURCC_I420, 4, 2);
        // YV12 stores V before U and I420 stores U before V, so the conversion swaps the two
        // 2-byte chroma planes: 90,91 and 50,51 trade places while the 8 luma bytes stay put.
        ByteBuffer i420 = c.convert(ByteBuffer.wrap(yv12), ByteBuffer.allocate(12), 0);
        byte[] got = new byte[i420.remaining()];
        i420.get(got);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 50, 51, 90, 91}, got);

        // fromI420 swaps the planes back, so the result must equal the original YV12 bytes.
        ByteBuffer back = YuvFrameConverter.fromI420(ByteBuffer.wrap(got), ByteBuffer.allocate(12), LibYUV.FOURCC_YV12, 4, 2);
        byte[] again = new byte[12];
        back.get(again);
        assertArrayEquals(yv12, again);
    }

    @Test
    public void formatsMapToFourccOrFail() {
        assertEquals(LibYUV.FOURCC_NV12, YuvFrameConverter.mapSourceFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        assertEquals(LibYUV.FOURCC_NV21, YuvFrameConverter.mapTargetFormat(ImageFormat.NV21));
        assertEquals("YV12", LibYUV.formatName(YuvFrameConverter.mapTargetFormat(ImageFormat.YV12)));
        assertThrows(RuntimeException.class, () -> YuvFrameConverter.mapTargetFormat(ImageFormat.JPEG));
        // 640x480 in a 4:2:0 layout is 307200 luma bytes plus half that again for chroma, 460800
        // in all.
        assertEquals(460800, LibYUV.frameSize(640, 480));
    }
}
