/*
 * Caches decoded bitmaps under string keys (a resource id as text, an asset name or a file path)
 * and keeps a reference count for each bitmap. Each cached getter first calls getBitmap, which
 * bumps the count on a hit. On a miss it decodes through UtilFuncs and registers the result with
 * addNewBitmapToMap at count 1. Callers hand each bitmap back through recycleBitmap, which
 * decrements the count and recycles and forgets the bitmap only at zero. The three maps are tied
 * together by bitmap.hashCode() and by the key, so they must be updated together through these
 * methods; recycleAll empties all of them.
 */
package com.meldeto.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ResourceManager {
	private static final String LOGTAG = "[ResourceManager]";
	
    /**
     * 存储Bitmap的集合，key=Bitmap的key，value=这个Bitmap
     */
    protected HashMap<String, WeakReference<Bitmap>> mBitmaps        = new HashMap<String, WeakReference<Bitmap>>();
    /**
     * 存储Bitmap的引用计数，key=bitmap.hashCode()，value=bitmap被引用的次数
     */
    protected HashMap<Integer, Integer>              mBitmapRefCountMap = new HashMap<Integer, Integer>();
    /**
     * key=bitmap.hashCode(),value=bitmap自己的key
     */
    private HashMap<Integer, String>        	     mBitmapToKeyMap = new HashMap<Integer, String>();

    /**
     * Source for resource-id decoding and asset streams; every resource and asset getter reads
     * through it.
     */
    protected Resources resourcesholder = null;
    private boolean isLog = true;
    
    public ResourceManager(Resources resources) {
        this.resourcesholder = resources;
    }
    
    /**
     * 获取一个资源Id对应的Drawable，如果集合里没有，则根据Id创建一个并加入集合，如果出错返回null
     */
    public Drawable getDrawableByResId(int iresId) {
        BitmapDrawable drawable = null;
        String resId = String.valueOf(iresId);
        try {
            Bitmap bitmap = getBitmap(resId);
            if (bitmap == null) {
                bitmap = UtilFuncs.compressImageFromResId(iresId, resourcesholder, 1);
                addNewBitmapToMap(resId, bitmap);
            }
            // A new BitmapDrawable wraps the shared cached bitmap on every call. Any exception,
            // including a failed decode, yields null instead.
            drawable = new BitmapDrawable(bitmap);
        } catch (Exception e) {
        	CwLog.e(e);
            return null;
        }
        return drawable;
    }

    /**
     * 从集合中获取一张Bitmap并增加其引用计数，如果不存在或已被回收，则返回null
     */
    private Bitmap getBitmap(String key) {
        Bitmap bitmap = null;
        // A key whose weak reference was cleared by the garbage collector, or whose bitmap was
        // recycled, counts as a miss, so the caller decodes again.
        if (mBitmaps.containsKey(key) && mBitmaps.get(key).get() != null && !mBitmaps.get(key).get().isRecycled()) {
            bitmap = mBitmaps.get(key).get();
            int bitmapKey = bitmap.hashCode();
            if (mBitmapRefCountMap.containsKey(bitmapKey)) {
                plusRef(bitmapKey);
            } else {
                // A cached bitmap with no count entry restarts at 1 rather than being incremented.
                mBitmapRefCountMap.put(bitmapKey, 1);
            }
        }
        return bitmap;
    }
    
    private void plusRef(int key) {
    	if (mBitmapRefCountMap.containsKey(key)) {
    		int ref = mBitmapRefCountMap.get(key);
            mBitmapRefCountMap.put(key, ref + 1);
    	}
    }
    
    private int minusRef(int key) {
    	// Returns -1 for an untracked bitmap; otherwise it returns the count after decrementing,
    	// never below 0, so 2 becomes 1 and 0 stays 0.
    	int iret = -1;
    	if (mBitmapRefCountMap.containsKey(key)) {
    		int ref = mBitmapRefCountMap.get(key);
            if (ref > 0) {
            	mBitmapRefCountMap.put(key, --ref);
            }
            iret = ref;
    	}
    	return iret;
    }

    /**
     * 回收一张Bitmap，减少引用数，引用次数为0则回收
     * @return 返回-2说明传入的Bitmap为null，返回2说明该Bitmap不纳入资源管理器管理
     *         返回0说明回收成功，返回1则说明该Bitmap还有引用
     */
    public int recycleBitmap(Bitmap bitmap) {
    	int iret = -2;
        if (bitmap == null) {
        	CwLog.e(new Exception("[recycleBitmap][try to recycle a null bitmap]"));
        } else {
            int bmpKey = bitmap.hashCode();
            if (mBitmapToKeyMap.containsKey(bmpKey) && mBitmapRefCountMap.containsKey(bmpKey)) { 
            	// Fetching a bitmap twice leaves count 2. The first call here drops it to 1 and
            	// returns 1; the second drops it to 0, recycles it and returns 0.
            	int ref = minusRef(bmpKey);
            	String key = mBitmapToKeyMap.get(bmpKey);
            	if (ref == 0) {
                    if (mBitmaps.containsKey(key)) {
                        mBitmaps.remove(key);
                        // The bitmap is recycled only while its key still maps to it in mBitmaps;
                        // the count and key entries are cleared either way.
                        bitmap.recycle();
                    }
                    mBitmapRefCountMap.remove(bmpKey);
                    mBitmapToKeyMap.remove(bmpKey);
                    iret = 0;
            	} else {
            		key += "对应的bitmap仍然被引用，计数减1";
                    CwLog.d(isLog, LOGTAG, key);
                    iret = 1;
            	}
            } else {
            	iret = 2;
            	String errStr = "要回收一张不在资源管理器里的Bitmap";
        		CwLog.e(isLog, LOGTAG, errStr);
            }
        }

        return iret;
    }

    /**
     * 往集合里添加一个Bitmap，key用来存储它，如果已经存在一个key相同的Bitmap，则将其删除
     */
    private void addNewBitmapToMap(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (bitmap == null) {
            return;
        }
        // When a live bitmap already sits under this key and has the same hashCode, the same
        // bitmap was handed in again, so only its count grows. Otherwise the old count entry is
        // dropped, and the old bitmap is recycled only if its count was 0.
        if (mBitmaps.containsKey(key)) {
            if (mBitmaps.get(key).get() != null && !mBitmaps.get(key).get().isRecycled()) {
                //检查该key对应的旧Bitmap的引用计数
                Bitmap bmp = mBitmaps.get(key).get();
                if (mBitmapRefCountMap.containsKey(bmp.hashCode())) {
                    int ref = mBitmapRefCountMap.get(bmp.hashCode());
                    int bmpKey = bmp.hashCode();
                    //避免出现同一个Bitmap出现多次添加的情况
                    if (bitmap.hashCode() == bmpKey) {
                    	String errStr = "重复添加一个Bitmap到集合中,key=" + key;
                        CwLog.e(isLog, LOGTAG, errStr);
                        plusRef(bitmap.hashCode());
                        return;
                    }

                    if (ref > 0) {
                        String errStr = "addBitmapToMap错误，该key对应的Bitmap仍然有引用，但却new了一个新的bitmap，key=" + key;
                        CwLog.e(isLog, LOGTAG, errStr);
                    } else {
                        bmp.recycle();
                        String errStr = "addBitmapToMap包含了一个引用计数为0的Bitmap，但是却又new了一个新的Bitmap,key=" + key;
                        CwLog.e(isLog, LOGTAG, errStr);
                    }
                    mBitmapRefCountMap.remove(bmpKey);
                } else {
                    String errStr = "mBitmaps中包含了一个mBitmapRefCountMap没有包含的Bitmap,key=" + key;
                    CwLog.e(isLog, LOGTAG, errStr);
                }
            }
            mBitmaps.remove(key);
        }
        // Clearing any reverse entry for this hashCode keeps mBitmapToKeyMap pointing at the new
        // key.
        if (mBitmapToKeyMap.containsKey(bitmap.hashCode())) {
            mBitmapToKeyMap.remove(bitmap.hashCode());
        }
        CwLog.d(isLog, LOGTAG, "添加了一张新的图片,key=" + key + ",bitmap=" + bitmap.hashCode());
        // Only a weak reference is kept, so the cache alone does not keep the bitmap alive.
        mBitmaps.put(key, new WeakReference<Bitmap>(bitmap));
        mBitmapToKeyMap.put(bitmap.hashCode(), key);
        mBitmapRefCountMap.put(bitmap.hashCode(), 1);
    }

    public Drawable getDrawableFromAssets(String fileName) {
        BitmapDrawable drawable = null;
        String resId = fileName;

        try {
            Bitmap bitmap = getBitmap(resId);
            if (bitmap == null) {
                bitmap = UtilFuncs.compression(resourcesholder.getAssets().open(fileName), 1);
                addNewBitmapToMap(resId, bitmap);
            }

            drawable = new BitmapDrawable(bitmap);

        } catch (Exception e) {
            CwLog.e(e);
            return null;
        }
        return drawable;
    }

    /**
     * 从Asset中获取一个文件并转换为Bitmap
     */
    public Bitmap getBitmapFromAssets(String fileName) {
        Bitmap bitmap = null;
        String resId = fileName;

        try {
            bitmap = getBitmap(resId);
            if (bitmap == null) {
                bitmap = UtilFuncs.compression(resourcesholder.getAssets().open(fileName), 1);
                addNewBitmapToMap(resId, bitmap);
            }

        } catch (Exception e) {
            CwLog.e(e);
            return null;
        }
        return bitmap;
    }

    public Bitmap getBitmapByFile(File file, int size) {
        if (file != null) {
            try {
            	// The absolute path alone is the key, so a file first decoded at one size is
            	// returned at that size for later calls with another size.
            	String key = file.getAbsolutePath();
            	CwLog.d(isLog, LOGTAG, "getBitmapByFile" + file.getName() + ":" + key);
                Bitmap bitmap = getBitmap(key);
                if (bitmap == null) {
                    bitmap = UtilFuncs.compression(file, size);
                    addNewBitmapToMap(key, bitmap);
                }
                return bitmap;
            } catch (OutOfMemoryError e) {
                return null;
            } catch (Exception e) {
            	CwLog.e(e);
            }
        }
        return null;
    }
    
    public Bitmap getBitmapByFilePath(String filePath, int size) {
    	try {
			if (!"".equals(filePath) && filePath != null) {
				// The key is the path string as passed, while getBitmapByFile uses the absolute
				// path, so the two share an entry only when those strings match. A missing file
				// returns null and caches nothing.
				String key = filePath;
				Bitmap bitmap = getBitmap(key);
				if (bitmap == null) {
					File file = new File(filePath);
					if (file.exists()) {
						bitmap = UtilFuncs.compression(file, size);
						addNewBitmapToMap(key, bitmap);
					}
				}
				return bitmap;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
    	return null;
    }
    
    public Bitmap getBitmapByFile3(File file, int size, float w) {
        if (file != null) {
            try {
            	// Size and target width are part of the key, so each thumbnail variant of a file
            	// is cached separately.
            	String key = file.getAbsolutePath() + "_" + size + "_" + w;
            	CwLog.d(isLog, "getBitmapByFile", file.getName() + ":" + key);
                Bitmap bitmap = getBitmap(key);
                if (bitmap == null) {
                	Bitmap bmp = UtilFuncs.compression(file, size);
                	// The height keeps the aspect ratio: a 400x300 decode with w = 200 gives
                	// 200/400*300 = 150.
                	int h = (int) ((double)w/bmp.getWidth() * bmp.getHeight());
                	if (bmp != null) {
                		bitmap = UtilFuncs.createBitmapThumbnail(bmp, (int) w, h);
                		if (bitmap == null) {
                			CwLog.e(new Exception("bitmap is null"));
                			// When no thumbnail can be made, the full decode is returned without
                			// being cached.
                			return bmp;
                		}
                		//缩略图已生成，回收原图
            			if (bmp != null && !bmp.isRecycled()) {
            				// The full decode is freed once the thumbnail exists, and only the
            				// thumbnail enters the cache.
            				bmp.recycle();
            			}
                	} else {
                		return bitmap;
                	}
                    addNewBitmapToMap(key, bitmap);
                }
                return bitmap;
            } catch (OutOfMemoryError e) {
                return null;
            } catch (Exception e) {
            	CwLog.e(e);
            }
        }
        return null;
    }

    public Bitmap getBitmapByResId(int iresId) {
        Bitmap bitmap = null;
        try {
            String resId = String.valueOf(iresId);
            bitmap = getBitmap(resId);
            if (bitmap == null) {
                bitmap = UtilFuncs.compressImageFromResId(iresId, resourcesholder, 1);
                addNewBitmapToMap(resId, bitmap);
            }
        } catch (Exception e) {
        	CwLog.e(e);
            return null;
        }
        return bitmap;
    }

    /**
     * 压缩比可以自己设置
     */
    public Bitmap getBitmapByResId(int iresId, int size) {
        Bitmap bitmap = null;

        try {
            // The key is the resource id alone, so a bitmap first decoded at one size is returned
            // for any later size.
            String resId = String.valueOf(iresId);
            bitmap = getBitmap(resId);
            if (bitmap == null) {
                bitmap = UtilFuncs.compressImageFromResId(iresId, resourcesholder, size);
                addNewBitmapToMap(resId, bitmap);
            }
        } catch (Exception e) {
        	CwLog.e(e);
            return null;
        }
        return bitmap;
    }

    /**
     * 对集合中的每张Bitmap执行一次回收，然后清空所有集合
     */
    public void recycleAll() {
    	try {
			if (mBitmaps != null && mBitmaps.size() > 0) {
			    // Iterating over a copy lets recycleBitmap remove entries from mBitmaps during the
			    // loop.
			    HashMap<String, WeakReference<Bitmap>> bitmaps = new HashMap<String, WeakReference<Bitmap>>();
			    bitmaps.putAll(mBitmaps);
			    for (String key : bitmaps.keySet()) {
			        WeakReference<Bitmap> val = bitmaps.get(key);
			        if (val.get() != null && !val.get().isRecycled()) {
			            CwLog.d(isLog, LOGTAG, "recycle:key=" + key + ",bitmap=" + val.get().hashCode());
			            // Each live bitmap gets a single decrement, so one with a count above 1 is
			            // not recycled here. The clears below still drop it from tracking.
			            recycleBitmap(val.get());
			        }
			    }
			    bitmaps.clear();
			    mBitmaps.clear();
			    mBitmapRefCountMap.clear();
			    mBitmapToKeyMap.clear();
			    System.gc();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
    }

    /**
     * Static and outside the cache, it cuts a region from the top-left corner in the aspect ratio
     * width:height.
     */
    public static Bitmap ImageCrop(Bitmap bitmap, int width, int height) {

        Bitmap bm = null;
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int hh = h;
            // A bitmap too tall for the ratio keeps its full width and is trimmed in height, so
            // 400x600 at 1:1 gives 400x400. Otherwise the height is kept and the width trimmed, so
            // 400x300 at 1:1 gives 300x300. A zero width or height throws ArithmeticException,
            // which is caught and yields null.
            if (h > height * w / width) {
                hh = height * w / width;
            }
            int ww = w;
            if (h > height * w / width) {
                ww = w;
            } else {
                ww = width * h / height;
            }
            bm = Bitmap.createBitmap(bitmap, 0, 0, ww, hh, null, false);
            return bm;
        } catch (Exception e) {
            CwLog.e(e);
        } catch (OutOfMemoryError e) {

        }
        return null;
    }

}
