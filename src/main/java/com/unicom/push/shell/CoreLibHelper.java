/*
 * Keeps the core library on disk and records in SharedPreferences which file is current. The
 * current name (core.jar by default) and an optional rollback name share one preference file, and
 * getCoreLib resolves the current name inside a private app directory. A new library arrives in
 * one of two ways: as bytes from another app through syncCoreLib, or from a background download
 * whose MD5 must match before it is handed to PushReceiver.updateCoreLib. Installing stores the
 * previous name as the rollback target and then restarts the service. connectSuccess clears the
 * target, and a third connectFailed since the last success, with a target still set, rolls back
 * and restarts.
 */
package com.unicom.push.shell;

import android.content.Context;
import android.content.SharedPreferences;

import com.unicom.push.shell.utils.MsgLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 核心库文件管理：安装、同步、升级和回滚<br>
 * 当前核心库的文件名和回滚目标记录在SharedPreferences中
 *
 * @see ShellReflect
 */
public final class CoreLibHelper {
	private static final String TAG = CoreLibHelper.class.getName();

	/**
	 * Directory name given to Context.getDir; each library is written here under its own file
	 * name.
	 */
	private static final String LIB_FOLDER = "core_lib";
	/**
	 * Directory for optimized dex output, which checkCoreLib prunes.
	 */
	private static final String CACHE_FOLDER = "core_cache";
	private static final String DEFAULT_LIB = "core.jar";

	private static final String SP_NAME = "core_lib_pref";
	private static final String SP_KEY_CURRENT = "current_lib";
	private static final String SP_KEY_ROLLBACK = "rollback_lib";
	/**
	 * Number of connection failures since the last success or rollback.
	 */
	private static final String SP_KEY_FAILED = "connect_failed";

	/**
	 * Number of failures in a row that triggers a rollback, including the current failure.
	 */
	private static final int MAX_CONNECT_FAILED = 3;

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	private static File getLibFolder(Context context) {
		return context.getDir(LIB_FOLDER, Context.MODE_PRIVATE);
	}

	/**
	 * With nothing recorded this falls back to core.jar, so a fresh install resolves to the
	 * bundled asset's name.
	 */
	private static String getCurrentName(Context context) {
		return getPreferences(context).getString(SP_KEY_CURRENT, DEFAULT_LIB);
	}

	/**
	 * 当前核心库的路径
	 */
	public static String getCoreLib(Context context) {
		return new File(getLibFolder(context), getCurrentName(context)).getAbsolutePath();
	}

	/**
	 * 优化后dex的缓存目录
	 */
	public static String getCacheFolder(Context context) {
		return context.getDir(CACHE_FOLDER, Context.MODE_PRIVATE).getAbsolutePath();
	}

	/**
	 * 尚未安装核心库时，安装应用assets中自带的core.jar（如果有）
	 */
	public static void check(Context context) {
		// Any file already at the current path is kept, even if it is not the bundled one.
		if (new File(getCoreLib(context)).exists()) {
			return;
		}
		try {
			// A missing asset throws IOException, which is only logged, so no library is
			// installed.
			write(new File(getLibFolder(context), DEFAULT_LIB), read(context.getAssets().open(DEFAULT_LIB)));
			// commit writes synchronously, so the name is stored before check returns.
			getPreferences(context).edit().putString(SP_KEY_CURRENT, DEFAULT_LIB).commit();
		} catch (IOException e) {
			MsgLogger.e(TAG, "no core lib installed or bundled: " + e);
		}
	}

	/**
	 * 创建缓存目录，并删除比核心库旧的缓存，避免替换后的核心库被旧的优化结果遮蔽
	 */
	public static void checkCoreLib(String dexPath, String cachePath) {
		File cache = new File(cachePath);
		cache.mkdirs();
		// lastModified is 0 for a missing library, so then no cache file counts as older and none
		// is removed.
		long libTime = new File(dexPath).lastModified();
		File[] files = cache.listFiles();
		if (files != null) {
			for (File file : files) {
				// Example: with the library modified at 2000, a cached file at 1500 is deleted and
				// one at 2500 is kept.
				if (file.lastModified() < libTime) {
					file.delete();
				}
			}
		}
	}

	/**
	 * 安装其他应用同步来的、或升级下载的核心库，并重启服务以加载它
	 */
	public static void syncCoreLib(Context context, String fileName, byte[] content) {
		try {
			File current = new File(getCoreLib(context));
			// Compares content digests rather than names, so the same bytes under a new name are
			// not installed again.
			if (current.exists() && md5(read(new FileInputStream(current))).equals(md5(content))) {
				MsgLogger.i(TAG, "core lib is already current: " + fileName);
				return;
			}
			// The file is written before the preferences change, so a failed write leaves the
			// current library in place.
			write(new File(getLibFolder(context), fileName), content);
		} catch (IOException e) {
			MsgLogger.e(TAG, "install core lib failed: " + e);
			return;
		}
		// Both keys change in one commit, and any rollback target not yet cleared by
		// connectSuccess is replaced.
		getPreferences(context).edit().putString(SP_KEY_ROLLBACK, getCurrentName(context))
				.putString(SP_KEY_CURRENT, fileName).commit();
		// Restarts the service so that it loads the new file.
		PushReceiver.restart(context);
	}

	/**
	 * 把当前核心库同步给其他应用
	 */
	public static void syncCoreLib(Context context) {
		File current = new File(getCoreLib(context));
		if (!current.exists()) {
			return;
		}
		try {
			PushReceiver.syncCoreLib(context, current.getName(), read(new FileInputStream(current)));
		} catch (IOException e) {
			MsgLogger.e(TAG, "read core lib failed: " + e);
		}
	}

	/**
	 * 后台下载新的核心库，MD5一致时广播给所有应用安装
	 */
	public static void updateCoreLib(final Context context, final String url, final String md5) {
		// Runs on its own thread because the download is blocking I/O; the caller learns the
		// result only from the logs or the PushReceiver broadcast.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					byte[] content;
					try {
						content = read(conn.getInputStream());
					} finally {
						// disconnect runs even when reading fails.
						conn.disconnect();
					}
					// The computed digest is lower-case hex, so the comparison ignores case and
					// accepts an upper-case expected value.
					if (!md5(content).equalsIgnoreCase(md5)) {
						MsgLogger.e(TAG, "md5 mismatch, update dropped: " + url);
						return;
					}
					String path = new URL(url).getPath();
					// The file name is the last path segment, so a path of /libs/core2.jar gives
					// core2.jar and a path ending in / gives an empty name.
					PushReceiver.updateCoreLib(context, path.substring(path.lastIndexOf('/') + 1), content);
				} catch (IOException e) {
					MsgLogger.e(TAG, "download core lib failed: " + url + ", " + e);
				}
			}
		}).start();
	}

	/**
	 * 连接成功，核心库可用：清除失败计数和回滚目标
	 */
	public static void connectSuccess(Context context) {
		// With the counter at zero and no target left, the library now installed is kept from this
		// point on.
		getPreferences(context).edit().putInt(SP_KEY_FAILED, 0).remove(SP_KEY_ROLLBACK).commit();
	}

	/**
	 * 连续失败达到3次且有回滚目标时，回滚并重启服务
	 */
	public static void connectFailed(Context context) {
		SharedPreferences sp = getPreferences(context);
		// Example: a stored count of 2 becomes 3 here, which reaches the limit.
		int failed = sp.getInt(SP_KEY_FAILED, 0) + 1;
		// Without a rollback target the counter keeps growing past 3 and nothing rolls back.
		if (failed >= MAX_CONNECT_FAILED && sp.contains(SP_KEY_ROLLBACK)) {
			// The counter is reset before the rollback, so the restored library starts a fresh
			// count.
			sp.edit().putInt(SP_KEY_FAILED, 0).commit();
			rollback(context);
			PushReceiver.restart(context);
		} else {
			sp.edit().putInt(SP_KEY_FAILED, failed).commit();
		}
	}

	/**
	 * 删除当前核心库，恢复回滚目标
	 */
	public static void rollback(Context context) {
		SharedPreferences sp = getPreferences(context);
		String target = sp.getString(SP_KEY_ROLLBACK, null);
		if (target != null) {
			// Deletes the library being abandoned; the code does not check that the target file
			// exists.
			new File(getCoreLib(context)).delete();
			sp.edit().putString(SP_KEY_CURRENT, target).remove(SP_KEY_ROLLBACK).commit();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads to the end of the stream and closes it in every case, so each caller passes a
			// stream it has just opened.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void write(File file, byte[] content) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(content);
		} finally {
			out.close();
		}
	}

	private static String md5(byte[] content) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
				// Two lower-case hex digits per byte, which gives 32 characters for MD5.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
