/*
 * Two-level bitmap cache keyed by URL: an in-memory map of soft references, plus PNG files in a
 * directory on external storage. put stores a bitmap in memory at once and queues the file write
 * on a single background thread. get checks memory first, then decodes the file, either full size
 * or subsampled, and puts any decoded result back into memory. URLs become keys through a static,
 * synchronized URL-to-key map, and getFilePathV2 spreads files over subdirectories named after two
 * characters of the URL. Text after a '#' is dropped before disk paths are built, but memory keys
 * use the full URL.
 */
package com.meldeto.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.meldeto.util.UtilFuncs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebImageCache implements BitmapMemCacheInterface {

	public static final String DISK_CACHE_PATH = "CwImages";
	/**
	 * Static and shared by all instances; each constructor overwrites it, and the static path
	 * helpers fill it in when it is still unset.
	 */
	private static String diskCachePath = null;

	/**
	 * Remembers URL-to-key conversions and is guarded by synchronizing on the map itself; nothing
	 * in this class removes entries, so it grows with each distinct URL.
	 */
	private static final HashMap<String, String> url2keyMap = new HashMap<String, String>();

	private boolean diskCacheEnabled = false;
	/**
	 * Soft references let the VM reclaim bitmaps under memory pressure, and a cleared reference
	 * reads back as a miss.
	 */
	private final ConcurrentHashMap<String, SoftReference<Bitmap>> memoryCache;
	/**
	 * A single worker thread, so disk writes run one at a time in the order they were queued.
	 */
	private final ExecutorService writeThread;

	public WebImageCache() {
		diskCachePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/coupleWorld/"
				+ DISK_CACHE_PATH;
		File chacheDir = new File(diskCachePath);
		// mkdir creates only the last directory level, so disk caching stays off when the parent
		// folder does not exist; the exists() check decides.
		chacheDir.mkdir();
		diskCacheEnabled = chacheDir.exists();
		memoryCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
		writeThread = Executors.newSingleThreadExecutor();
	}

	public static String getDiskCachePath() {
		if (TextUtils.isEmpty(diskCachePath)) {
			diskCachePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/coupleWorld/" + DISK_CACHE_PATH;
		}
		return diskCachePath;
	}

	@Override
	public void cacheBitmapToMemory(String imgUrl, Bitmap bitmap) {
		memoryCache.put(getCacheKey(imgUrl), new SoftReference<Bitmap>(bitmap));
	}

	private void cacheBitmapToDisk(final String imgUrl, final Bitmap bitmap) {
		writeThread.execute(new Runnable() {
			@Override
			public void run() {
				// The flag is read when the task runs, not when it was queued.
				if (diskCacheEnabled) {
					BufferedOutputStream bos = null;
					try {
						// A bitmap recycled between queueing and running is skipped rather than
						// compressed.
						if (bitmap.isRecycled())
							return;
						// The '#' fragment is cut so that variants of one URL share a single file.
						String filePath = getFilePathV2(imgUrl.split("#")[0]);
						File localFile = new File(filePath);
						localFile.getParentFile().mkdirs();
						bos = new BufferedOutputStream(new FileOutputStream(
								localFile), 2 * 1024);
						// PNG is lossless, so the quality argument has no effect here.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						try {
							if (bos != null) {
								try {
									bos.flush();
								} finally {
									bos.close();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
							// A failed flush or close can leave a partial PNG, so the file is
							// deleted to keep a later read from decoding it.
							new File(getFilePathV2(imgUrl.split("#")[0])).delete();
						}
					}
				}
			}
		});
	}

	public static String getFilePathV2(final String url) {
		if (diskCachePath == null) {
			diskCachePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/coupleWorld/" + DISK_CACHE_PATH;
		}
		final String cacheKey = getCacheKey(url);
		// Example: 'a/photo_ab12.jpg' splits on '_' into ['a/photo', 'ab12.jpg'], and 'a/photo'
		// gives subdirectory 'to'; with no '_', 'x/pic.png' splits on '.' into ['x/pic', 'png']
		// and gives 'ic'.
		String[] ss = url.split("\\_");
		if (ss.length < 2)
			ss = url.split("\\.");
		String first = "null";

		if (ss.length >= 2) {
			// When that segment is shorter than two characters, the last two characters of the
			// whole URL are used; a URL with neither separator lands in the directory named
			// 'null'.
			if (ss[ss.length - 2].length() < 2) {
				if (url.length() >= 2)
					first = url.substring(url.length() - 2);
			} else {
				first = ss[ss.length - 2]
						.substring(ss[ss.length - 2].length() - 2);
			}
		}
		String dir = diskCachePath + "/" + first + "/";
		// The directory is created as a side effect, so lookups and removals create it too.
		createDir(dir);
		return dir + cacheKey;
	}

	private static void createDir(final String dir) {
		final File dirFile = new File(dir);
		if (!dirFile.isDirectory())
			dirFile.mkdirs();

	}

	/**
	 * Get the cache key.
	 */
	public static String getCacheKey(final String url) {
		if (url == null) {
			throw new RuntimeException("Null url passed in");
		} else {
			String ret = "";
			synchronized (url2keyMap) {
				if (url2keyMap.containsKey(url)) {
					ret = url2keyMap.get(url);
				} else {
					ret = url.replaceAll("[.:/,%?&=]", "_").replaceAll("[+]+", "_");
					url2keyMap.put(url, ret);
				}
			}
			return ret;
		}
	}

	@Override
	public Bitmap getBitmapFromMemory(String url) {
		SoftReference<Bitmap> ref = memoryCache.get(getCacheKey(url));
		Bitmap ret = (ref == null) ? null : ref.get();
		// Recycled bitmaps count as misses, but their entry stays in the map.
		return ((ret == null) || ret.isRecycled()) ? null : ret;
	}

	private Bitmap getBitmapFromDisk(String url) {
		if (url == null) {
			return null;
		}
		url = url.split("#")[0];
		Bitmap ret = null;
		if (diskCacheEnabled) {
			// An OutOfMemoryError while decoding is swallowed and reported as a miss.
			try {
				String path = getFilePathV2(url);
				File f = new File(path);
				if (f.exists()) {
					ret = BitmapFactory.decodeFile(path);
					// A file that fails to decode is deleted so the next lookup does not retry it.
					if (ret == null) {
						new File(path).delete();
					}
				}
			} catch (OutOfMemoryError e) {
			}
		}
		return ret;
	}

	private Bitmap getThumbBmpFromDisk(String url) {
		if (url == null) {
			return null;
		}
		url = url.split("#")[0];
		Bitmap ret = null;
		if (diskCacheEnabled) {
			try {
				String path = getFilePathV2(url);
				File f = new File(path);
				if (f.exists()) {
					// The sample size grows with the square root of the file size in 200000-byte
					// units. A 900000-byte file gives 900000/200000 = 4, whose root is 2, so
					// compression is called with 3; a file under 200000 bytes gets 1.
					int sample = (int) Math.sqrt((f.length() / 200000L));
					ret = UtilFuncs.compression(f, (sample + 1));
					if (ret == null) {
						new File(path).delete();
					}
				}
			} catch (OutOfMemoryError e) {
			}
		}
		return ret;
	}

	public void put(String url, Bitmap bitmap, Context context) {
		cacheBitmapToDisk(url, bitmap);
		cacheBitmapToMemory(url, bitmap);
	}

	public Bitmap get(String url, Context context, boolean isThumb) {
		Bitmap ret = getBitmapFromMemory(url);
		// Any Throwable from the disk path is swallowed, and whatever ret already held is
		// returned.
		try {
			if (ret == null) {
				if (isThumb)
					ret = getThumbBmpFromDisk(url);
				else
					ret = getBitmapFromDisk(url);
				if (ret != null) {
					// Disk hits are promoted to memory; nothing is written back to disk.
					cacheBitmapToMemory(url, ret);
				}
			}
		} catch (Throwable e) {
		}
		return ret;
	}

	/**
	 * 删除图片
	 */
	public void remove(final String url) {

		if (url != null) {
			// As in put, memory uses the full-URL key while the file path drops the '#' fragment.
			memoryCache.remove(getCacheKey(url));
			File f = new File(getFilePathV2(url.split("#")[0]));
			if (f.exists() && f.isFile())
				f.delete();
		}
	}

	/**
	 * 只删除内存中的
	 */
	public void removeFromMemoryCache(String path) {
		if (!TextUtils.isEmpty(path)) {
			memoryCache.remove(getCacheKey(path));
		}
	}

	/**
	 * 删除全部图片
	 */
	public void clear() {
		// Deletes files at the top level and one level of subdirectories, matching the layout from
		// getFilePathV2; the subdirectories themselves are kept.
		memoryCache.clear();
		File file = new File(diskCachePath);
		if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {
				if (f.isDirectory()) {
					File[] subFiles = f.listFiles();
					if (subFiles != null) {
						for (File s : subFiles) {
							if (s.isFile())
								s.delete();
						}
					}
				}
				if (f.exists() && f.isFile())
					f.delete();
			}
		}
	}
}
