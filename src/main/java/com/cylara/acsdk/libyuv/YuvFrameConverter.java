/*
 * Converts a frame from a set source format and size to a set target format and size by routing it
 * through I420: toI420 normalises the input, convert rotates it when source and target orientation
 * differ and scales it when sizes differ, and fromI420 writes the target layout into the caller's
 * buffer. setSource and setTarget must be called before convert, because the three scratch buffers
 * are allocated on first use from those sizes and then reused. The static map methods turn
 * MediaCodec color formats and ImageFormat codes into LibYUV FourCC values, throwing for any other
 * value.
 */
package com.cylara.acsdk.libyuv;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;

public final class YuvFrameConverter {
  /* I420 NV21 size = 1.5 * width * height; */

  public static int mapSourceFormat(int format) {
    if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
      return LibYUV.FOURCC_I420;
    }

    if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
      return LibYUV.FOURCC_NV12;
    }

    throw new RuntimeException("Not match any format");
  }

  public static int mapTargetFormat(int format) {
    if (format == ImageFormat.YV12) {
      return LibYUV.FOURCC_YV12;
    }

    if (format == ImageFormat.NV21) {
      return LibYUV.FOURCC_NV21;
    }

    throw new RuntimeException("Not match any format");
  }

  public int srcFormat;
  public int srcWidth;
  public int srcHeight;
  public int dstFormat;
  public int dstWidth;
  public int dstHeight;
  /**
   * Scratch buffers for scaling, format conversion and rotation, each kept across calls so later
   * frames allocate nothing.
   */
  public ByteBuffer tempBuffer;
  public ByteBuffer convertBuffer;
  public ByteBuffer rotateBuffer;

  private ByteBuffer toI420(ByteBuffer src, int format, int width, int height) {
    // Buffer.limit throws when the value exceeds capacity, so src must hold at least width *
    // height * 3 / 2 bytes.
    final int frameSize = width * height;
    final int requestSize = (frameSize * 3) >> 1;
    // Formats with no branch below, I420 included, leave dst as src, so the input itself comes
    // back.
    ByteBuffer dst = src;
    final int uOffset = frameSize, vOffset = frameSize + (frameSize >> 2);
    // YV12 stores V before U, so copying Y, then the second chroma quarter, then the first gives
    // I420 order; for 4x2, Y is bytes 0-8, V 8-10 and U 10-12.
    if (format == LibYUV.FOURCC_YV12) {
      dst = convertBuffer = ensureBuffer(convertBuffer);
      src.limit(uOffset).position(0);
      dst.put(src);

      src.limit(vOffset + (frameSize >> 2)).position(vOffset);
      dst.put(src);

      src.limit(vOffset).position(uOffset);
      dst.put(src);
    } else if (format == LibYUV.FOURCC_NV12) {
      dst = convertBuffer = ensureBuffer(convertBuffer);
      LibYUV.nv12ToI420(src, dst, width, height);
    } else if (format == LibYUV.FOURCC_NV21) {
      dst = convertBuffer = ensureBuffer(convertBuffer);
      LibYUV.nv21ToI420(src, dst, width, height);
    }
    // Restore src buffer.
    src.limit(requestSize).position(0);
    // Flip dst buffer.
    dst.limit(requestSize).position(0);
    return dst;
  }

  public ByteBuffer convert(ByteBuffer src, ByteBuffer dst, int rotation) {
    src = toI420(src, srcFormat, srcWidth, srcHeight);
    // Now at I420 :')
    int width = srcWidth;
    int height = srcHeight;
    // Rotates only when one side is landscape and the other portrait; a square frame never
    // rotates, and 1280x720 to a 720x1280 target swaps width and height before scaling.
    if ((srcWidth > srcHeight && dstWidth < dstHeight) ||
            (srcWidth < srcHeight && dstWidth > dstHeight)) {
      // Need to rotate
      ByteBuffer rotated = rotateBuffer = ensureBuffer(rotateBuffer);
      LibYUV.I420Rotate(src, srcWidth, srcHeight, 0, rotated, srcHeight, srcWidth, 0, rotation);
      width = srcHeight;
      height = srcWidth;
      src = rotated;
    }
    // Scaling runs after rotation, so it compares the possibly swapped size against the target.
    if (width != dstWidth || height != dstHeight) {
      ByteBuffer scaled = tempBuffer = ensureBuffer(tempBuffer);
      LibYUV.i420Scale(src, width, height, scaled, dstWidth, dstHeight);
      width = dstWidth;
      height = dstHeight;
      src = scaled;
    }
    return fromI420(src, dst, dstFormat, width, height);
  }

  public static ByteBuffer fromI420(ByteBuffer src, ByteBuffer dst,
                                     int format, int width, int height) {
    final int frameSize = width * height;
    final int requestSize = (frameSize * 3) >> 1;
    // clear makes writing start at offset 0, and dst needs capacity for width * height * 3 / 2
    // bytes.
    dst.clear();
    final int uOffset = frameSize, vOffset = frameSize + (frameSize >> 2);
    if (format == LibYUV.FOURCC_I420) {
      src.limit(requestSize).position(0);
      dst.put(src);
    } else if (format == LibYUV.FOURCC_YV12) {
      src.limit(uOffset).position(0);
      dst.put(src);

      // Mirror of the copy in toI420: the I420 V plane is written before the U plane to give YV12
      // order.
      src.limit(vOffset + (frameSize >> 2)).position(vOffset);
      dst.put(src);

      src.limit(vOffset).position(uOffset);
      dst.put(src);
    } else if (format == LibYUV.FOURCC_NV12) {
      LibYUV.i420ToNv12(src, dst, width, height);
    } else if (format == LibYUV.FOURCC_NV21) {
      LibYUV.i420ToNv21(src, dst, width, height);
    }
    // Restore src buffer.
    src.limit(requestSize).position(0);
    // Flip dst buffer.
    dst.limit(requestSize).position(0);
    return dst;
  }

  private ByteBuffer ensureBuffer(ByteBuffer buffer) {
    if (buffer == null) {
      // Sized for the larger of the source and target frames so one buffer fits either; a buffer
      // keeps this first size on later calls.
      int size = Math.max(LibYUV.frameSize(srcWidth, srcHeight),
              LibYUV.frameSize(dstWidth, dstHeight));
      buffer = ByteBuffer.allocateDirect(size);
    }
    // Resets position and limit so the next put or native call writes from offset 0 across the
    // whole capacity.
    buffer.clear();
    return buffer;
  }

  public void setSource(int format, int width, int height) {
    this.srcFormat = format;
    this.srcWidth = width;
    this.srcHeight = height;
  }

  public void setTarget(int format, int width, int height) {
    this.dstFormat = format;
    this.dstWidth = width;
    this.dstHeight = height;
  }
}
