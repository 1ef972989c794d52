/*
 * Loads the engine's native libraries, first through a VFS and System.loadLibrary, and on any
 * failure by copying the app's native libraries into a private directory and loading every file by
 * absolute path. The other helpers cache a cipher and two key stores built in native code, and
 * turn a key store into a TLS context. loadNativeLibs has to run before any native method here is
 * called, and initClasses then runs the native class initialisers in a fixed order.
 */
package com.cylara.acsdk.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.cylara.acsdk.codec.JniCodec;
import com.cylara.acsdk.gles.EglRender;
import com.cylara.acsdk.vfs.VFS;
import com.cylara.utils.Log;
import com.cylara.utils.StringUtils;
import com.cylara.utils.FileCopier;

import java.io.File;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class JniNative {
	
	public static Cipher cipher;
	public static KeyStore keyStore;
	public static KeyStore keyStoreAlt;

	public static Cipher getCipher() {
		// Created by nativeCipher on first use and cached afterwards.
		return cipher != null ? cipher : (cipher = nativeCipher());
	}

	public static KeyStore getDefaultKeyStore() {
		return getKeyStore(false);
	}

	public static KeyStore getKeyStore(boolean alt) {
		// Both stores are built together whenever either is missing, from the app cache directory
		// path; the second is built with the alternate flag set.
		if (keyStore == null || keyStoreAlt == null) {
			File dir = com.cylara.utils.AppEnv.getContext().getCacheDir();
			keyStore = wssKeyStore(dir.getPath(), false);
			keyStoreAlt = wssKeyStore(dir.getPath(), true);
		}
		return alt ? keyStoreAlt : keyStore;
	}

	/**
	 * A TLS context that trusts the engine's WSS certificates: the older set when useOldCert, else
	 * the current one.
	 */
	public static SSLContext getSslContext(boolean useOldCert) throws java.security.GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(getKeyStore(useOldCert));
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is presented, and a null SecureRandom
		// selects the default source.
		context.init(null, tmf.getTrustManagers(), null);
		return context;
	}

	public static String generateFingerprint(String appId, String provider) {
		return StringUtils.toHex(nativeGenfp(appId, provider));
	}

	public static void loadNativeLibs(Context context, File cacheDir) {
		Log.info("JniNative", "nativeLibraryDir=" + context.getApplicationInfo().nativeLibraryDir);
		Log.info("JniNative", "CPU_ABI=" + Build.CPU_ABI + "," + Build.VERSION.SDK_INT + "; getLibCpuAbi=" + com.cylara.utils.AppEnv.getLibCpuAbi());

		// Loaded outside the try, so a failure here propagates instead of triggering the
		// extraction fallback.
		System.loadLibrary("vfs");
		try {
			VFS vfs = createVfs(context, cacheDir);
			// The three bundled libraries are loaded from ABI-prefixed VFS paths and the VFS is
			// cleared before the named libraries load in getLibraryNames order.
			vfs.load(getLibPaths(com.cylara.utils.AppEnv.getLibCpuAbi()));
			vfs.clear();

			for (String name : getLibraryNames()) {
				System.loadLibrary(name);
			}
		}
		catch (Throwable e) {
			Log.error("JniNative", e.toString());
			e.printStackTrace();

			extractAndLoadLibs(context, cacheDir);
		}
	}

	public native static void nativeClassInit();
	public native static void nativeInit(String storageDir, String cpuAbiName);
	public native static void nativeRelease();
	public native static void nativeDeinit();
	public native static Cipher nativeCipher();
	public native static KeyStore wssKeyStore(String storageDir, boolean useRuWssKeys);
	public native static byte[] nativeGenfp(String appId, String provider);
	
	public static String[] getLibPaths(String cpuAbiName) {
		// Each path is the ABI name, a slash and the file name; for example an ABI of "x86" gives
		// "x86/libyuv.so".
		return new String[] {
				cpuAbiName + "/" + "libyuv.so",
				cpuAbiName + "/" + "libopenssl.so",
				cpuAbiName + "/" + "libopus.so"
		};
	}

	public static String[] getLibraryNames() {
		return new String[] { "acsdk-framework", "acsdk-consumer", "acsdk-shared", "acsplayer" };
	}

	/**
	 * The first three match getLibPaths and the last four are getLibraryNames with "lib" and ".so"
	 * added; the fallback loads them in this order.
	 */
	public static String[] getLibFileNames() {
		return new String[] { 
				"libyuv.so", "libopenssl.so", "libopus.so",
				"libacsdk-framework.so", "libacsdk-consumer.so", 
				"libacsdk-shared.so", "libacsplayer.so"
		};
	}
 
	public static void extractAndLoadLibs(Context context, File cacheDir) {
		// The private "lib" directory is cleared, filled with every file from nativeLibraryDir
		// plus the three libraries picked from the VFS, and each listed file is then loaded by
		// absolute path.
		File dir = context.getDir("lib", Context.MODE_PRIVATE);
		com.cylara.utils.DeviceEnv.clearDir(context, dir);

		ApplicationInfo info = context.getApplicationInfo();
		for (String filename : new File(info.nativeLibraryDir).list()) {
			FileCopier.copyFile(new File(info.nativeLibraryDir, filename), dir);
		}

		VFS vfs = createVfs(context, cacheDir);
		vfs.pick(getLibPaths(com.cylara.utils.AppEnv.getLibCpuAbi()), dir);
		vfs.clear();

		for (String name : getLibFileNames()) {
			System.load(new File(dir, name).getPath());
	}
	}
		
	public static VFS createVfs(Context context, File cacheDir) {
		// A null or missing cache directory falls back to a VFS built from the ABI name and
		// VFS_DAT.
		if (cacheDir == null || !cacheDir.exists()) {
			return new VFS(context, com.cylara.utils.AppEnv.getLibCpuAbi(), VFS.VFS_DAT);
		}
		return new VFS(context, cacheDir);
	}

	public static void initClasses() {
		// JniNative's own classes are initialised first, then the player, codec and renderer
		// classes.
		JniNative.nativeClassInit();
		AcsPlayer.initNativeClasses();
		JniCodec.nativeClassInit();
		EglRender.nativeClassInit();
	}
}
