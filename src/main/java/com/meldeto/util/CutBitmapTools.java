/*
 * Crops a bitmap from its top-left corner to the width:height ratio, keeping the full width or the
 * full height; for example 1000x800 cropped to 4:3 gives 1000x750. It returns null on
 * OutOfMemoryError or on any exception, including a zero width or height.
 */
package com.meldeto.util;

import android.graphics.Bitmap;

public class CutBitmapTools {
	
	// 按目标宽高比从左上角裁剪图片
	public static Bitmap ImageCrop(Bitmap bitmap,int width,int height) {
		Bitmap resultBitmap =null;
		try{
			int w = bitmap.getWidth(); // 得到图片的宽，高
			int h = bitmap.getHeight();
			int retX = 0;
			int retY = 0;
			int nw = w;
			int nh = h;
			if (h > (nw * height) / width)
				nh = (nw * height) / width;
				
			else {
				nw = (nh * width) / height;
			}
			 resultBitmap = Bitmap.createBitmap(bitmap, retX, retY, nw, nh, null,
						false);
			
		}catch(OutOfMemoryError e){
		}catch(Exception e){
			CwLog.e(e);
		}
		return resultBitmap;
		
	}
}
