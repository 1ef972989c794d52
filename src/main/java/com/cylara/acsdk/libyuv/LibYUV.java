/*
 * Declares JNI bindings that convert, scale and rotate video frames held in ByteBuffers between
 * YUV layouts such as I420, NV12 and NV21 and several RGB layouts, taking source and target
 * buffers, strides and dimensions, most of them returning an int from native code. FourCC
 * constants identify frame formats, formatName turns a code back into text and frameSize gives the
 * byte count of a 4:2:0 frame. Small static wrappers call the most used conversions and scaling
 * with zero strides, and YuvFrameConverter chains them to move frames between formats and sizes.
 */
package com.cylara.acsdk.libyuv;

import java.nio.ByteBuffer;

public final class LibYUV {
  public static native void nativeClassInit();

  public static native int version();

  // Methods that work with buffers in native memory, where the buffers are owned by the caller.
  public static native int I420ToNV12(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);
  public static native int NV12ToI420(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);
  public static native int I420ToNV21(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);
  public static native int NV21ToI420(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);
  public static native int NV21ToRGB24(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);
  public static native int NV12ToRGB24(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);

  /**
   * Unlike the other conversions this takes a single buffer plus a stride and returns nothing.
   */
  public static native void NV12ToNV21(ByteBuffer src, int width, int height, int stride);

  public static native int ABGRToI420(ByteBuffer argb, int srcStrideY, ByteBuffer dstY,
                                       int dstStrideY, int width, int height);
  public static native int RGBAToI420(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);
  public static native int I420ToRGB24(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);
  public static native int RGB24ToI420(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);

  public static native int ARGBToI420(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);
  public static native int ABGRToNV12(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);
  public static native int ABGRToNV21(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);
  public static native int BGRAToI420(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);
  public static native int ARGBToNV21(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);
  public static native int ARGBToNV12(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);
  public static native int I420ToABGR(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);
  public static native int I420ToARGB(ByteBuffer src, int srcStrideY, ByteBuffer dstY,
                                      int dstStrideY, int width, int height);

  /**
   * Source and target dimensions are passed separately, so the frame is resampled from srcWidth by
   * srcHeight to dstWidth by dstHeight.
   */
  public static native int I420Scale(ByteBuffer src, int srcWidth, int srcHeight,
                                     int srcStrideY, ByteBuffer dst, int dstWidth, int dstHeight,
                                     int dstStrideY);
  public static native int NV12Scale(ByteBuffer src, int srcWidth, int srcHeight,
                                     int srcStrideY, ByteBuffer dst, int dstWidth, int dstHeight,
                                     int dstStrideY);

  /**
   * mode goes to native code unchanged; YuvFrameConverter passes its rotation argument here, with
   * the target width and height swapped from the source.
   */
  public static native int I420Rotate(ByteBuffer src, int srcWidth, int srcHeight,
                                      int srcStrideY, ByteBuffer dst, int dstWidth, int dstHeight,
                                      int dstStrideY, int mode);

  /**
   * Packs four characters into an int with the first in the lowest byte: 'I', '4', '2', '0' are
   * 0x49, 0x34, 0x32, 0x30, giving 0x30323449.
   */
  public static final int fourcc(char a, char b, char c, char d) {
    return (a | (b << 8) | (c << 16) | (d << 24));
  }
  public static final int FOURCC_I420 = fourcc('I', '4', '2', '0');
  public static final int FOURCC_NV21 = fourcc('N', 'V', '2', '1');
  public static final int FOURCC_NV12 = fourcc('N', 'V', '1', '2');
  public static final int FOURCC_YV12 = fourcc('Y', 'V', '1', '2');

  /**
   * A full-size luma plane plus two quarter-size chroma planes, so 640x480 gives 307200 * 3 / 2 =
   * 460800 bytes; the shift halves after multiplying, keeping odd products exact.
   */
  public static final int frameSize(int width, int height) {
    // I420 NV21's size
    return (width * height) * 3 >> 1;
  }

  /**
   * Any value other than the four constants yields UNKNOWN rather than an exception.
   */
  public static final String formatName(int type) {
    if (type == FOURCC_I420) return "I420";
    if (type == FOURCC_NV21) return "NV21";
    if (type == FOURCC_NV12) return "NV12";
    if (type == FOURCC_YV12) return "YV12";
    return "UNKNOWN";
  }

  /**
   * These lower-case wrappers pass 0 for every stride argument, so callers supply only buffers and
   * dimensions.
   */
  public static int nv12ToI420(ByteBuffer src, ByteBuffer dst, int width, int height) {
    return LibYUV.NV12ToI420(src, 0, dst, 0, width, height);
  }

  public static int i420Scale(ByteBuffer src, int srcWidth, int srcHeight,
                              ByteBuffer dst, int dstWidth, int dstHeight) {
    return LibYUV.I420Scale(src, srcWidth, srcHeight, 0,
            dst, dstWidth, dstHeight, 0);
  }

  public static int nv21ToI420(ByteBuffer src, ByteBuffer dst, int width, int height) {
    return LibYUV.NV21ToI420(src, 0, dst, 0, width, height);
  }

  public static int i420ToNv21(ByteBuffer src, ByteBuffer dst, int width, int height) {
    return LibYUV.I420ToNV21(src, 0, dst, 0, width, height);
  }

  public static int i420ToNv12(ByteBuffer src, ByteBuffer dst, int width, int height) {
    return LibYUV.I420ToNV12(src, 0, dst, 0, width, height);
  }
}
