/*
 * Static helpers for a chat client. They wrap and unwrap message payloads in paired marker
 * strings, check user input with regular expressions, decode, scale, crop and save bitmaps, and
 * handle files, zip extraction, dialogs, XML attributes and relative-time text. Every decoder
 * finds the first start marker and the first end marker with indexOf and returns the text between
 * them, so the encoders and decoders work as pairs and must use the same constants.
 * getMsgTypeFromBody classifies a body by which markers it holds and falls back to
 * parseSystemMessage. The only mutable shared state is lastClickTime, which isFastDoubleClick
 * reads and writes.
 */
package com.meldeto.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.meldeto.R;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.IEvent;
import com.meldeto.ui.activity.chat.Expression;
import com.meldeto.ui.activity.chat.Expression2;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * 小工具
 *
 * 1.图片处理类 
 * 2.校验类函数
 */
public class UtilFuncs {
	/**
	 * Each START/END pair wraps a payload as START + payload + END. Payloads are appended
	 * verbatim, so a payload that itself contains the matching end marker is cut short when
	 * decoded, because decoders stop at the first end marker.
	 */
	public static final String ACTION_START="<QBYACTION>";
	public static final String ACTION_END="</QBYACTION>";
	
	public static final String LETTER_START="<QBYLETTER>";
	public static final String LETTER_END="</QBYLETTER>";

	public static final String CHAT_TXT_START = "<QBYTXT>";
	public static final String CHAT_TXT_END = "</QBYTXT>";
	public static final String CHAT_BG_START = "<QBYBG>";
	public static final String CHAT_BG_END = "</QBYBG>";
	public static final String CHAT_MOOD_START = "<QBYMOOD>";
	public static final String CHAT_MOOD_END = "</QBYMOOD>";
	public static final String CHAT_STATUS_START = "<QBYSTATUS>";
	public static final String CHAT_STATUS_END = "</QBYSTATUS>";
	public static final String CHAT_CHECKIN_START = "<QBYCHECKIN>";
	public static final String CHAT_CHECKIN_END = "</QBYCHECKIN>";
	public static final String CHAT_CHECKIN_ADDR_START = "<QBYADDR>";
	public static final String CHAT_CHECKIN_ADDR_END = "</QBYADDR>";
	public static final String CHAT_CHECKIN_MAPVIEW_START = "<QBYMAPVIEW>";
	public static final String CHAT_CHECKIN_MAPVIEW_END = "</QBYMAPVIEW>";
	
	/**
	 * Image and thumbnail markers differ in name, so a body can carry both an image URL and its
	 * thumbnail URL, and each decoder picks out its own pair.
	 */
	public static final String IMAGE_START_TAG = "<QBYIMG>";
	public static final String IMAGE_END_TAG = "</QBYIMG>";
	public static final String THUMB_IMAGE_START_TAG = "<QBYTHUMBIMG>";
	public static final String THUMB_IMAGE_END_TAG = "</QBYTHUMBIMG>";

	public static final String VOICE_START_TAG = "<QBYVOICE>";
	public static final String VOICE_END_TAG = "</QBYVOICE>";

	public static final String VOICE_TIME_START_TAG = "<VOICETIME>";
	public static final String VOICE_TIME_END_TAG = "</VOICETIME>";

	public static final String USERNAME_START = "<USERNAME>";
	public static final String USERNAME_END = "</USERNAME>";

	public static final String JID_START = "<JID>";
	public static final String JID_END = "</JID>";

	public static final String PASSWD_START = "<PASSWD>";
	public static final String PASSWD_END = "</PASSWD>";

	/**
	 * Self-closing markers carry no payload; parseSystemMessage only tests whether the body
	 * contains them.
	 */
	public static final String SEP_TAG = "<QBYSEP/>";
	public static final String SYSTEM_RELOGIN = "<QBYRELOGIN/>";
	public static final String SYSTEM_NEWEVENT = "<QBYNEWEVENT/>";
	public static final String SYSTEM_NEWINVITE = "<QBYNEWINVITE/>";

	public static final String BREAKUP_TAG = "<QBYBREAKUP/>"; // 发送分手
	public static final String BREAKUP_CANCEL_TAG = "<QBYBREAKUP_CANCEL/>"; // 撤销分手
	public static final String MATCH_SUCCESS_TAG = "<MATCH_SUCCESS_TAG/>"; // 匹配成功需要通知对方
	public static final String EVENT_START = "<QBYALARM>";

	/**
	 * These are key prefixes, each ending with an opening quote, inside the JSON-like text held in
	 * the check-in address section. The check-in decoders cut a value from just after such a
	 * prefix to the quote that ends it.
	 */
	public static final String LOCATION = "\"location\":\"";
	public static final String LATITUDE = "\"latitude\":\"";
    public static final String LONGITUDE = "\"longitude\":\"";
	
	private final static String LOGTAG = "[UtilFuncs]";
	
	/**
	 * Compile-time constant passed to CwLog.d, which also receives the flag, so the debug calls
	 * here always run.
	 */
	private static final boolean isLog = true;

	/**
	 * Returns 0 when valid, -1 when the byte length is outside 2..30, and -2 when neither pattern
	 * matches. Length is counted in bytes of the default charset, so a multibyte character counts
	 * more than once. Example: "ab" has 2 bytes and passes the length check, but the first pattern
	 * needs 4 to 30 characters and the second needs 3 to 30, so the result is -2. A null name
	 * throws before any check.
	 */
	public static int checkUserNameValid(String userName) {
		int bret = 0;
		int len = userName.getBytes().length;
		if(len < 2 || len > 30) { //用户名过长，过短
			bret = -1;
		} else {
			//首个字符为字母或汉字，后面字符可以是字母，数字，汉字，_和.
			Pattern p = Pattern.compile("^[a-zA-Z一-龥][一-龥a-zA-Z0-9_\\.]{3,29}$");
			Matcher m = p.matcher(userName);
			// Second accepted form: 3 to 30 letters, Chinese characters or underscores, with no
			// digits or dots, and the first character may be an underscore.
			Pattern p2 = Pattern.compile("^[一-龥a-zA-Z_]{3,30}$");
			Matcher m2 = p2.matcher(userName);
			if(!m.matches() && ! m2.matches()) {
				bret = -2;
			}
		}
		return bret;
	}
	
	public static int checkRegisterNickNameValid(String nickName) {
		int result = 0;
		try {
			// Byte length must be 3 to 32. Any exception here, such as a null name, is logged and
			// the result stays 0, which means valid.
			int len = nickName.getBytes().length;
			if(len < 3 || len > 32) { //用户名过长，过短
				result = -1;
			}
		} catch(Exception e) {
			CwLog.e(e);
		}
		return result;
	}
	
	public static boolean checkEmailValid(String email) {
		boolean result = false;
		// An empty string gives false without matching. A null argument is not equal to "" and
		// reaches the matcher.
		if(!"".equals(email)) {
			String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"; //匹配的格式，可以换成你自己想要的  
            Pattern p = Pattern.compile(regex);  
            Matcher m = p.matcher(email);  
            result = m.matches(); //boolean变量得到返回结果，ok为true时，合法，ok为false时，不合法。
		}
		return result;
	}
	
	/**
	 * 判断是否为数字
	 * @param userName
	 * @return
	 */
	public static boolean checkIsUserNameId(String userName) {
        Pattern p = Pattern.compile("^[0-9]{1,20}$");
        Matcher m = p.matcher(userName);
        return m.matches();
    }

	/**
	 * 从URL中抽取最后一个"/"之后的文件名，无法抽取时返回当前时间戳
	 * @param Url Url
	 * @return 最后一个名字
	 */
	public static String getFileNameFromUrl(String Url) {
		if (!"".equals(Url)) {
			int i = Url.lastIndexOf("/");
			if (i > 0 && i < Url.length()) {
				return Url.substring(i + 1);
			}
		}
		return String.valueOf((new Date()).getTime());
	}

	/**
	 * 判断是否为手机号码
	 * @param str 被检查的字符串
	 * @return
	 */
	public static boolean checkIsPhoneNum(String str) {
		boolean bret = false;
		if (!"".equals(str)) {
			// Exactly 11 digits, the first of which is 1.
			Pattern p = Pattern.compile("^1[0-9]{10}$");
			Matcher m = p.matcher(str);
			bret = m.matches();
		}
		return bret;
	}

	/**
	 * 将声音文件的路径编码成特定的字符串消息
	 * @param filePath 声音文件的路径
	 * @return 编码之后的字符串
	 */
	public static String encodeVoiceMessage(String filePath) {
		// An empty path gives "" instead of a pair of markers around nothing.
		if ("".equals(filePath)) {
			return "";
		} else {
			return VOICE_START_TAG + filePath + VOICE_END_TAG;
		}
	}

	//编码发送图片的缩略图，包装服务器上得到的缩略图的URL地址，然后后续做相关的展示
	//由于未知因素的发生，必须保证每条调用到这里的消息都是经过encode之后的字符串
	public static String encodeImageThumbMessage(String thumbUrl) {
		if ("".equals(thumbUrl)) {
			return "";
		} else {
			return THUMB_IMAGE_START_TAG + thumbUrl + THUMB_IMAGE_END_TAG;
		}
	}

	//解码发送便聊对话内容中包装的缩略图地址
	public static String decodeImageThumbMessage(String messageText) {
		String result = "";
		if ("".equals(messageText)) {
		} else {
			// Only the start marker is tested, so the body must also hold the end marker after it
			// for the substring to succeed.
			if (messageText.contains(THUMB_IMAGE_START_TAG)) {
				int start = messageText.indexOf(THUMB_IMAGE_START_TAG);
				int end = messageText.indexOf(THUMB_IMAGE_END_TAG);
				result = messageText
						.substring(start + THUMB_IMAGE_START_TAG.length(), end);
			}
		}
		return result;
	}

	/**
	 * 对需要发送的图片加入特定的标识符
	 * @param sourceUrl 远程发送的信息
	 * @return
	 */
	public static String encodeImageMessage(String sourceUrl) {
		if (!"".equals(sourceUrl)) {
			return IMAGE_START_TAG + sourceUrl + IMAGE_END_TAG;
		} else {
			return "";
		}
	}
	
	/**
	 * 解析图片的URL地址
	 * @param msgBody 消息内容
	 * @return 图片的URL地址
	 */
	public static String decodeImageMessage(String msgBody) {
		String result = "";
		if (!"".equals(msgBody)) {
			// Both markers must be present, but their order is not checked. An end marker before
			// the start marker makes substring throw.
			if (msgBody.contains(IMAGE_START_TAG)
					&& msgBody.contains(IMAGE_END_TAG)) {
				int start = msgBody.indexOf(IMAGE_START_TAG);
				int end = msgBody.indexOf(IMAGE_END_TAG);
				result = msgBody.substring(
						start + IMAGE_START_TAG.length(), end);
			}
		}
		return result;
	}
	
	/**
	 * 对行为消息编码
	 * @param msgBody 行为消息内容
	 * @return
	 */
	public static String encodeActionMsg(String msgBody) {
		String result = "";
		if(!"".equals(msgBody)) {
			result = ACTION_START + msgBody +ACTION_END;
		}
		return result;
	}
	
	/**
	 * 对行为消息解码
	 * @param msgBody
	 * @return
	 */
	public static String decodeActionMsg(String msgBody) {
		String result = "";
		if(!"".equals(msgBody)) {
			// Both markers must be present. The text between the first ACTION_START and the first
			// ACTION_END is returned, and "" is returned when either marker is missing.
			if(msgBody.contains(ACTION_START) && msgBody.contains(ACTION_END)) {
				int start = msgBody.indexOf(ACTION_START); 
				int end = msgBody.indexOf(ACTION_END) ;
				result = msgBody.substring(start + ACTION_START.length(), end);
			}
		}
		return result;
	}

	// 传入从服务端接收到的ｘｍｌ格式的语音文件下载地址
	public static String decodeVoiceMessage(String messageText) {
		String result = "";
		// Unlike the image decoders, any substring failure is caught here and the result stays "".
		try {
			if ("".equals(messageText)) {
			} else {
				if (messageText.contains(VOICE_START_TAG)
						&& messageText.contains(VOICE_END_TAG)) {
					int start = messageText.indexOf(VOICE_START_TAG);
					int end = messageText.indexOf(VOICE_END_TAG);
					result = messageText.substring(start
							+ VOICE_START_TAG.length(), end);
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return result;
	}

	/**
	 * Decodes the file at 1/sampleSize of its width and height. Example: a 4000x3000 image with
	 * sampleSize 4 becomes 1000x750, which is about 1.5 MB at RGB_565's two bytes per pixel.
	 * Returns null for a null, missing or non-regular file, and also when decoding fails or runs
	 * out of memory.
	 */
	public static Bitmap compression(File file, int sampleSize) {
		Bitmap bitmap = null;
		InputStream is = null;
		if (file == null) {
			return null;
		}
		if (!file.exists() || !file.isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			if(isLog) {
			 CwLog.d(isLog, LOGTAG ,"Compression file.length()=" + file.length());
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			if(isLog) {
				CwLog.d(isLog, LOGTAG ,"inSampleSize:" + sampleSize );
			}
			options.inDither = false; // 这里先设置为false试试
			options.inPreferredConfig = Bitmap.Config.RGB_565; // 默认是Bitmap.Config.ARGB_8888,改成这个似乎可以计算图片占用内存要低一点
			is = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(is, null, options);
			// The stream is closed here on success. closeQuietly in finally closes it again, which
			// covers the error paths.
			is.close();
		} catch (OutOfMemoryError err) { // 内存溢出
			CwLog.e(isLog,"utilFuns","compression OutOfMemoryError");
			err.printStackTrace();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				System.gc();
			}
		} catch (Exception e) {
			CwLog.e(e);
		} finally {
			closeQuietly(is);
		}
		return bitmap;
		
	}

	/**
	 * Same decode settings as the File overload, but the caller owns the stream: it is neither
	 * closed nor reset here. Out-of-memory errors and other failures give null.
	 */
	public static Bitmap compression(InputStream is, int sampleSize) {
		Bitmap bitmap = null;
		if (is == null) {
			return null;
		}
		if (is == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			options.inDither = false; // 这里先设置为false试试
			options.inPreferredConfig = Bitmap.Config.RGB_565; // 默认是Bitmap.Config.ARGB_8888,改成这个似乎可以计算图片占用内存要低一点
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} catch (OutOfMemoryError err) { // 内存溢出
			err.printStackTrace();
		} catch (Exception e) {
			CwLog.e(e);
		}
		return bitmap;
	}

	/**
	 * Decodes a resource at 1/sampleSize scale in RGB_565. An out-of-memory error is swallowed and
	 * the method returns null.
	 */
	public static Bitmap compressImageFromResId(int resId, Resources resources,
			int sampleSize) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			options.inPreferredConfig = Bitmap.Config.RGB_565; // 默认是Bitmap.Config.ARGB_8888,改成这个似乎可以计算图片占用内存要低一点
			bitmap = BitmapFactory.decodeResource(resources, resId, options);
		} catch (OutOfMemoryError e) {

		}
		return bitmap;
	}

	public static Bitmap zoomBitmapInSize(Bitmap bitmap) {
		int width, height;
		float ratio;
		if (bitmap != null) {
			try {
				width = bitmap.getWidth();
				height = bitmap.getHeight();
				ratio = (float)width * 1.0f / (float)height;
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		return bitmap;
	}

	/**
	 * Creates a new bitmap scaled by the two factors, with filtering on. Example: 200x100 with 0.5
	 * and 0.5 gives 100x50. The source bitmap is not recycled. On an exception, or when a side is
	 * zero, the original is returned.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, float scaleWidth,
			float scaleHeight) {
		if (bitmap != null) {
			try {
				int height = 0;
				int width = 0;
				Matrix matrix = null;
				height = bitmap.getHeight();
				width = bitmap.getWidth();

				// 建立新的bitmap，大小，形状，其内容是对原始图片的缩放后的图片
				Bitmap nBitmap = null;
				matrix = new Matrix();

				matrix.postScale(scaleWidth, scaleHeight);
				if (width == 0 || height == 0) {
					return bitmap;
				}
				nBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
						matrix, true);

				bitmap = nBitmap;
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		return bitmap;
	}

	// 把Drawable转化成Bitmap的方法
	public static Bitmap drawableToBitmap(Drawable drawable) {
		try {
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			// 将drawable 的颜色格式转换为BITMAP颜色格式的，然后创建一个BITMAP对象
			Bitmap.Config config = Bitmap.Config.RGB_565;
			Bitmap bitmap = Bitmap.createBitmap(width, height, config);
			// 创建一个BITMAP的画布，将Drawable的图形画在此画布上
			Canvas canvas = new Canvas(bitmap);
			// draw() paints only within the bounds, so the bounds are set to the full bitmap
			// first.
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);// 将Drawable的内容画在Canvas上，所以Canvas上就有了Drawable的东西。
			return bitmap;
		} catch (Exception e) {
			CwLog.e(e);
			return null;
		}
	}

	// 把Res文件夹下各图片资源转成位图
	public static Bitmap resourceToBitmap(Resources res, int resId) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeResource(res, resId);
		} catch (OutOfMemoryError e) {
			return bitmap;
		}
		return bitmap;
	}

	// 把资源图片先上下翻转，再旋转180度
	public static Bitmap fanzhuanResId(Resources res, int resId) {
		try {
			Bitmap bitmap = null;
			bitmap = resourceToBitmap(res, resId);
			Matrix mx = new Matrix();
			Canvas ca = new Canvas();
			ca.drawBitmap(bitmap, 0, 0, null);
			mx.setScale(1f, -1f);// 上下翻转
			Bitmap btt = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), mx, true);
			ca.drawBitmap(btt, 0, 0, null);
			mx.setRotate(180);// 180度翻转
			Bitmap bt2 = Bitmap.createBitmap(btt, 0, 0, btt.getWidth(),
					btt.getHeight(), mx, true);
			ca.drawBitmap(bt2, 0, 0, null);
			return bt2;
	
		} catch (Exception e) {
			CwLog.e(e);
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		}
		return null;
	}
	
	
	// 把Drawable转换成从（x,y）开始宽，高是wide,high的Bitmap对象
	public static Bitmap drawableToBitmap(Drawable drawable, int x, int y,
			int wide, int high) {
		try {
			// Crops the region (x, y, wide, high) out of the full-size bitmap. The region must lie
			// inside the drawable's intrinsic size, or createBitmap throws and null is returned.
			Bitmap bitmap = drawableToBitmap(drawable);
			Bitmap bp = Bitmap.createBitmap(bitmap, x, y, wide, high);
			// createBitmap can return its source when the region covers all of it, so the
			// intermediate is recycled only when a distinct crop came back.
			if (bp != bitmap) {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
					System.gc();
				}
			}
			return bp;
		} catch (Exception e) {
			CwLog.e(e);
			return null;
		}
	}

	// 把Drawable重新生成为BitmapDrawable，w和h未使用
	public static Drawable zoomDrawable(Drawable drawable, int w, int h) {
		// drawable转换成bitmap
		Bitmap oldbmp = drawableToBitmap(drawable);
		return new BitmapDrawable(oldbmp);
	}
	
	/**
	 * 获取消息中的缩略图地址
	 * @param msgBody 消息正文
	 * @return
	 */
	public static String getThumbUrl(String msgBody) {
		String result = "";
		try {
			if("".equals(msgBody)) {
				return result;
			} else {
				// Unlike decodeImageThumbMessage, this requires both markers and start < end, and
				// otherwise returns "", so out-of-order markers do not throw.
				if(msgBody.contains(THUMB_IMAGE_START_TAG) && msgBody.contains(THUMB_IMAGE_END_TAG)) {
					int start = msgBody.indexOf(THUMB_IMAGE_START_TAG);
					int end = msgBody.indexOf(THUMB_IMAGE_END_TAG);
					if (start < end) {
						result = msgBody.substring(start+THUMB_IMAGE_START_TAG.length(), end);
					} 
				}
			}			
		} catch (Exception e) {
			CwLog.e(e);
		}
		return result;
	}
	
	/**
	 * 获取消息中的图片URL
	 * @param msgBody 消息正文
	 * @return
	 */
	public static String getImageUrl(String msgBody) {
		String result = "";
		try{
			if("".equals(msgBody)) {
				return result;
			} else {
				// Same rules as getThumbUrl but for the full image markers: both must be present,
				// start must precede end, and "" is returned otherwise.
				if(msgBody.contains(IMAGE_START_TAG) && msgBody.contains(IMAGE_END_TAG)) {
					int start = msgBody.indexOf(IMAGE_START_TAG);
					int end = msgBody.indexOf(IMAGE_END_TAG);
					if (start < end) {
						result = msgBody.substring(start+IMAGE_START_TAG.length(), end);
					} 
				}
			}			
		} catch (Exception e) {
			CwLog.e(e);
		}
		return result;
	}

	/**
	 * 格式化日期字符串
	 * @param date date
	 * @return
	 */
	public static String formatDateString(Date date) {
		String retStr = "";
		if (date != null) {
			try {
				// toGMTString writes the date in GMT, independent of the device time zone.
				retStr = date.toGMTString();
				CwLog.d(isLog, LOGTAG, "FormatDateString retStr = " + retStr);
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		return retStr;
	}

	/**
	 * 字符串转换成日期
	 * @param dateStr
	 * @return
	 */
	public static Date FormatString2Date(String dateStr) {
		try {
			if (!"".equals(dateStr)) {
				// A null or unparsable string is caught and logged, and null is returned, as it is
				// for "".
				return new Date(Date.parse(dateStr));
			} else {
				return null;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return null;
	}

	public static String encodeUserIdPasswd(String userName, String Jid,
			String passwd) {
		// Concatenates the three values in a fixed order, each inside its own marker pair, with no
		// escaping.
		StringBuilder sb = new StringBuilder();
		sb.append(USERNAME_START).append(userName).append(USERNAME_END)
				.append(JID_START).append(Jid).append(JID_END)
				.append(PASSWD_START).append(passwd).append(PASSWD_END);
		return sb.toString();
	}

	/**
	 * 从消息中获取消息的类别
	 * @param messageBody 消息内容
	 * @return int类型
	 */
	public static int getMsgTypeFromBody(String messageBody) {
		int type ;
		// The order of the tests decides the type when a body holds several markers: text (2) wins
		// over voice (3), letter (5) and event (6). Only EVENT_START is tested for events, with no
		// end marker. A null body throws.
		if (messageBody.contains(CHAT_TXT_START)
				&& messageBody.contains(CHAT_TXT_END)) {
			type = 2; // 文本消息
		} else if (messageBody.contains(VOICE_START_TAG)
				&& messageBody.contains(VOICE_END_TAG)) {
			type = 3; // 语音消息
		} else if (messageBody.contains(LETTER_START)
				&& messageBody.contains(LETTER_END)) {
			type = 5; // 信件
		} else if (messageBody.contains(EVENT_START)) {
			type = 6; // 提醒事件
		} else {
			type = parseSystemMessage(messageBody);
		}
		return type;
	}

	public static int parseSystemMessage(String messageBody) {
		int type;
		// System markers map to 15 to 19. A body with none of them, including one with only
		// SYSTEM_NEWINVITE, is treated as text (2).
		if (messageBody.contains(SYSTEM_RELOGIN)) {
			type = 15;
		} else if (messageBody.contains(SYSTEM_NEWEVENT)) {
			type = 16;
		} else if (messageBody.contains(BREAKUP_TAG)) {
			type = 17;
		} else if (messageBody.contains(BREAKUP_CANCEL_TAG)) {
			type = 18;
		} else if (messageBody.contains(MATCH_SUCCESS_TAG)) {
			type = 19;
		} else {
			type = 2; // 默认按文本消息处理
		}
		return type;
	}

	// 从firmjid或sendjid中获取名称，调用时保证不会传入集合名称形式Jid。
	public static String parseJidName(String jid) {
		// Returns everything before the first "@". Example: "alice@host/res" gives "alice". A
		// value without "@" comes back unchanged, and "" or null is returned as given.
		if (!"".equals(jid) && jid != null) {
			if(jid.contains("@")){
				return jid.substring(0, jid.indexOf("@"));
			} else {
				return jid;
			}
		} else {
			return jid;
		}
	}

	/**
	 * 编码将生成包含时间字符串的消息
	 * @param time 编码之前的时间值
	 * @return 编码之后的结果
	 */
	public static String encodeVoiceTimeStr(long time) {
		// Example: 12 gives "<VOICETIME>12</VOICETIME>". decodeVoiceTimeStr returns "12" from
		// that, while getTailVoiceTime returns the whole marked string.
		return VOICE_TIME_START_TAG + Long.toString(time) + VOICE_TIME_END_TAG;
	}

	/**
	 * 解码对应的时间信息
	 * @param timeStr 编码之后的时间消息字符串
	 * @return 具体的时间信息
	 */
	public static String decodeVoiceTimeStr(String timeStr) {
		String result = "";
		// A null argument throws, because contains runs before any null check.
		if (timeStr.contains(VOICE_TIME_START_TAG)
				&& timeStr.contains(VOICE_TIME_END_TAG)) {
			try {
				int start = timeStr.indexOf(VOICE_TIME_START_TAG);
				int end = timeStr.indexOf(VOICE_TIME_END_TAG);
				if (start < end) {
					result = timeStr.substring(start + VOICE_TIME_START_TAG.length(), end);
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		return result;
	}
	
	/**
	 * 解码背景信息
	 * @param msgBody
	 * @return
	 */
	public static String decodeBgMsg(String msgBody) {
		String result = "";
		// The background, status and mood decoders share one rule: both markers must be present
		// and the first start marker must come before the first end marker, otherwise "" is
		// returned or substring throws.
		if(!"".equals(msgBody)) {
			if(msgBody.contains(CHAT_BG_START) && msgBody.contains(CHAT_BG_END)) {
				int start = msgBody.indexOf(CHAT_BG_START);
				int end = msgBody.indexOf(CHAT_BG_END);
				result = msgBody.substring(start + CHAT_BG_START.length() ,end);
			}
		}
		return result;
		
	}
	
	public static String decodeStatusMsg(String msgBody) {
		String result = "";
		if(!"".equals(msgBody)) {
			if(msgBody.contains(CHAT_STATUS_START) && msgBody.contains(CHAT_STATUS_END)) {
				int start = msgBody.indexOf(CHAT_STATUS_START);
				int end = msgBody.indexOf(CHAT_STATUS_END);
				result = msgBody.substring(start + CHAT_STATUS_START.length() ,end);
			}
		}
		return result;
	}
	
	public static String decodeMoodMsg(String msgBody) {
		String result = "";
		if(!"".equals(msgBody)) {
			if(msgBody.contains(CHAT_MOOD_START) && msgBody.contains(CHAT_MOOD_END)) {
				int start = msgBody.indexOf(CHAT_MOOD_START);
				int end = msgBody.indexOf(CHAT_MOOD_END);
				result = msgBody.substring(start + CHAT_MOOD_START.length() ,end);
			}
		}
		return result;
	}
	
	/**
	 * 封装便聊中签到内容
	 * @param addr 签到地址
	 * @param mapViewUrl 缩略图地址
	 * @return
	 */
	public static String encodeChatCheckIn(String addr,String mapViewUrl) {
		// Builds CHECKIN( ADDR(addr) MAPVIEW(url) ). The decodeCheckIn* methods find the inner
		// pairs anywhere in the body, so they do not need the outer markers.
		StringBuilder sb = new StringBuilder();
		try{
			sb.append(CHAT_CHECKIN_START).append(CHAT_CHECKIN_ADDR_START)
			.append(addr).append(CHAT_CHECKIN_ADDR_END).append(CHAT_CHECKIN_MAPVIEW_START)
			.append(mapViewUrl).append(CHAT_CHECKIN_MAPVIEW_END).append(CHAT_CHECKIN_END);
		} catch (Exception e) {
			CwLog.e(e);
		}
		return sb.toString();
	}
	
	public static String encodeTextMsg(String msgBody) {
		// Always wraps, even an empty string. A null body is appended as the text "null".
		return CHAT_TXT_START + msgBody + CHAT_TXT_END;
	}
	
	public static String decodeTextMsg(String msgBody) {
		// Unlike the other decoders, a body without both markers in order is returned unchanged
		// rather than as "".
		if(!"".equals(msgBody)) {
			if(msgBody.contains(CHAT_TXT_START)&&msgBody.contains(CHAT_TXT_END)) {
				int start = msgBody.indexOf(CHAT_TXT_START);
				int end = msgBody.indexOf(CHAT_TXT_END);
				if(start < end) {
					msgBody = msgBody.substring(start+CHAT_TXT_START.length(), end);
				}
			}
		}
		return msgBody;
	}
	
	public static String decodeCheckInAddr(String msgBody) {
		String result = "";
		if(!"".equals(msgBody)) {
			try{
				if(msgBody.contains(CHAT_CHECKIN_ADDR_START)&&msgBody.contains(CHAT_CHECKIN_ADDR_END)) {
					int start = msgBody.indexOf(CHAT_CHECKIN_ADDR_START);
					int end = msgBody.indexOf(CHAT_CHECKIN_ADDR_END);
					if(start < end) {
						// If the inner location key or the closing quote-brace is missing, the
						// second substring throws. The catch logs it and result keeps the whole
						// address section.
						result = msgBody.substring(start+CHAT_CHECKIN_ADDR_START.length(), end);
					    // 前面的<QBYADDR>之后接着的就是地图字符串，包括地址和经纬度,所以取location之后的字符串
						start = result.indexOf(LOCATION);
						end = result.indexOf("\"}");
						// Example: the section
						// {"latitude":"31.2","longitude":"121.5","location":"Road 1"} gives "Road
						// 1".
						result = result.substring(start + LOCATION.length(), end);
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		return result;
	}
	
	/**
	 * 获取签到的纬度
	 * @param msgBody
	 * @return
	 */
	public static double decodeCheckInLatitude(String msgBody) {
		if(!"".equals(msgBody)) {
			try{
				if(msgBody.contains(CHAT_CHECKIN_ADDR_START)&&msgBody.contains(CHAT_CHECKIN_ADDR_END)) {
					int start = msgBody.indexOf(CHAT_CHECKIN_ADDR_START);
					int end = msgBody.indexOf(CHAT_CHECKIN_ADDR_END);
					if(start < end) {
						String result = msgBody.substring(start+CHAT_CHECKIN_ADDR_START.length(), end);
					    // 前面的<QBYADDR>之后接着的就是地图字符串，包括地址和经纬度,所以取latitude之后的字符串
						start = result.indexOf(LATITUDE);
						// The latitude value runs up to the closing quote before the longitude
						// key, so latitude must come directly before longitude. Example: "31.2"
						// from the section above. A missing key or a non-number is logged and 0.0
						// is returned.
						end = result.indexOf("\",\"longitude\":\"");
						String latitude = result.substring(start + LATITUDE.length(), end);
						return Double.parseDouble(latitude);
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		return 0.0;
	}
	
	/**
	 * 获取签到经度
	 * @param msgBody
	 * @return
	 */
	public static double decodeCheckInLongitude(String msgBody) {
		if(!"".equals(msgBody)) {
			try{
				if(msgBody.contains(CHAT_CHECKIN_ADDR_START)&&msgBody.contains(CHAT_CHECKIN_ADDR_END)) {
					int start = msgBody.indexOf(CHAT_CHECKIN_ADDR_START);
					int end = msgBody.indexOf(CHAT_CHECKIN_ADDR_END);
					if(start < end) {
						String result = msgBody.substring(start+CHAT_CHECKIN_ADDR_START.length(), end);
					    // 前面的<QBYADDR>之后接着的就是地图字符串，包括地址和经纬度,所以取longitude之后的字符串
						start = result.indexOf(LONGITUDE);
						// The longitude value runs up to the quote before the location key, so
						// longitude must come directly before location. Any failure gives 0.0, the
						// same value as a real zero coordinate.
						end = result.indexOf("\",\"location\":\"");
						String longitude = result.substring(start + LONGITUDE.length(), end);
						return Double.parseDouble(longitude);
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		return 0.0;
	}
	
	public static String decodeCheckInMapView(String msgBody) {
		String result = "";
		if(!"".equals(msgBody)) {
			try{
				// Returns the map view URL between the first MAPVIEW markers, or "" when they are
				// missing or out of order.
				if(msgBody.contains(CHAT_CHECKIN_MAPVIEW_START)&&msgBody.contains(CHAT_CHECKIN_MAPVIEW_END)) {
					int start = msgBody.indexOf(CHAT_CHECKIN_MAPVIEW_START);
					int end = msgBody.indexOf(CHAT_CHECKIN_MAPVIEW_END);
					if(start < end) {
						result = msgBody.substring(start+CHAT_CHECKIN_MAPVIEW_START.length(), end);
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		return result;
	}

	public static String getTailVoiceTime(String msgBody) {
		if (msgBody.contains(VOICE_TIME_START_TAG)
				&& msgBody.contains(VOICE_TIME_END_TAG)) {
			try {
				int start = msgBody.indexOf(VOICE_TIME_START_TAG);
				int end = msgBody.indexOf(VOICE_TIME_END_TAG);
				if (start < end) {
					// Unlike decodeVoiceTimeStr, the returned string includes both markers, from
					// the start marker up to the end of the end marker.
					return msgBody.substring(start, end
							+ VOICE_TIME_END_TAG.length());
				}
			} catch (Exception e) {
				CwLog.e(e);
				return "";
			}
		}
		return "";
	}

	/**
	 * Stretches the whole source into exactly widthT x heightT with filtering, ignoring the aspect
	 * ratio. Example: 400x300 to 100x100 squeezes the width more than the height. If either target
	 * side is 0 or less, the source itself is returned. A null bitmap throws at once.
	 */
	public static Bitmap createBitmapThumbnail(Bitmap bitmap, int widthT, int heightT) {
		int bitmap_width = bitmap.getWidth();
		int bitmap_height = bitmap.getHeight();
		CwLog.d(isLog,LOGTAG,"createBitmapThumbnail::"+bitmap_width+":"+bitmap_height);
		Bitmap thumbBitmap = bitmap;
		if (widthT > 0 && heightT > 0) {
			thumbBitmap = Bitmap.createBitmap(widthT, heightT, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas();
			Paint paint = new Paint();
			canvas.setBitmap(thumbBitmap);
			paint.setDither(false);
			paint.setFilterBitmap(true);
			Rect sBounds = new Rect();
			sBounds.set(0, 0, widthT, heightT);
			Rect sOldBounds = new Rect();
			sOldBounds.set(0, 0, bitmap_width, bitmap_height);
			canvas.drawBitmap(bitmap, sOldBounds, sBounds, paint);
			CwLog.d(isLog,LOGTAG,"oldBitmap="+bitmap.hashCode() + ",thumbBitmap=" + thumbBitmap.hashCode());
		}
		return thumbBitmap;
	}

	/**
	 * 使用API方式处理图片该方法得到的图片由于库本身的问题，可能会导致得到的
	 * 图片不够清晰，所以建议使用其他相关的API来做缩放
	 * @param bitmap 需要进行缩放
	 * @param newWidth 新的宽度
	 * @param newHeight 新的高度
	 * @return 缩放后的图片，生成出错时返回null
	 */
	public static Bitmap resizeImage(Bitmap bitmap, float newWidth,
			float newHeight) {
		Bitmap temp = null;
		if (null == bitmap)
			temp = null;
		else {
			try {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// The scale factors are the new size over the old one. Example: 800x600 to 400 and
				// 300 gives 0.5 and 0.5. An IllegalArgumentException from createBitmap is
				// swallowed and null is returned.
				float scaleWidth = newWidth / width;
				float scaleHeight = newHeight / height;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				temp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
						true);
			} catch (IllegalArgumentException e) {
			} catch (java.lang.OutOfMemoryError e) {
				CwLog.e(new Exception(e.getMessage()));
			}
		}
		return temp;
	}
	
	/**
	 * 设置居中图片
	 * @param iv 要进行处理的imageView控件
	 * @param photo 新的Bitmap
	 */
	public static void setImageToCenter(ImageView iv, Bitmap photo) {
		//1， 获取高宽信息
		Matrix tmpMatrix = new Matrix();
		if (photo != null) {
			// The view's size is 0 before layout, so this call gives a centred image only after
			// the ImageView has been measured.
			int rectWidth = iv.getWidth();
			int rectHeight = iv.getHeight();
			int photoWidth = photo.getWidth();
			int photoHeight = photo.getHeight();
			
			// 2, 设置ScaleType
			iv.setScaleType(ImageView.ScaleType.MATRIX);
			//3, 设置Matrix
			int xOffset = (rectWidth - photoWidth) / 2;
			int yOffset = (rectHeight - photoHeight) / 2;
			tmpMatrix.postTranslate(xOffset, yOffset);
			iv.setImageMatrix(tmpMatrix);
		}
		// This runs even for a null photo, which clears the view while keeping its previous scale
		// type and matrix.
		iv.setImageBitmap(photo);
	}
	
	/**
	 * 按屏幕高度和比例缩放图片，保持原图的宽高比
	 */
	public static Bitmap resizeImageAdaptor(Bitmap bitmap, int screenHeight, float rate) {
		// The height becomes rate * screenHeight and the width keeps the source aspect ratio.
		// Example: 400x200 with screenHeight 1000 and rate 0.5 gives 1000x500. A null bitmap
		// throws here, before resizeImage's null check.
		return resizeImage(bitmap, ((float)bitmap.getWidth()/(float)bitmap.getHeight())* rate * screenHeight, rate * screenHeight); 
	}
	
	/**
	 * 封装字符串转换Int函数
	 * @param toInt
	 * @return
	 */
	public static int convertStringToInt(String toInt) {
		int result = 0;
		try{
			// parseInt throws NumberFormatException for null as well as for non-numeric text, so
			// both give 0, the same as a real "0".
			result = Integer.parseInt(toInt);
		}catch(NumberFormatException e) {
			CwLog.e(e);
			result = 0;
		}
		return result;
	}
	
	/**
	 * Int数组合并
	 * @param array1
	 * @param array2
	 * @return
	 */
	public static int[] intArrayMerge(int[] array1, int[] array2) {
		// Keeps the order: array1's elements first, then array2's. A null array throws.
		int result[] = new int[array1.length + array2.length];
		System.arraycopy(array1, 0, result, 0, array1.length);
		System.arraycopy(array2, 0, result, array1.length, array2.length);
		return result;
	}
	
	/**
	 * 获取当前用户的头像URL
	 * @return
	 */
	public static String encodeAvatarUrl(Object id) {
		return SystemInfos.getInstance().getUserMe().getHeadUrl();
	}
	
	public static String encodeAvatarPath(Object id) {
		// The id goes in through its toString. Example: 42 gives "<local path>/42_avatar.jpg".
		return SystemInfos.getInstance().getLocalFilePath()+"/"+id+"_avatar.jpg";
	}
	
	/**
	 * Walks the tree depth first and deletes only regular files, so the directories themselves
	 * remain and end up empty.
	 */
	public static void deleteAllFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] file_list = file.listFiles();
                for (int i = 0; i < file_list.length; i++) {
                    String filePath = file_list[i].getPath();
                    deleteAllFile(filePath);
                }
            }

            if (file.isFile()) {
                file.delete();
            }
        }

    }
	
	/**
	 * extPlace is joined to entry names by plain concatenation, so it needs a trailing separator.
	 * Example: "/sd/out/" + "a/b.txt" gives "/sd/out/a/b.txt". Returns true only after every entry
	 * has been read. Entries that resolve outside extPlace are skipped without failing the call.
	 */
	public static boolean extZipFileList(String zipFileName,String extPlace) {
		ZipInputStream in = null;
		try {
			in = new ZipInputStream(new FileInputStream(zipFileName));
			while (true) {
				ZipEntry entry = in.getNextEntry();
				if (entry == null) {
					break;
				} else {
				String entryName = entry.getName();
				File target = new File(extPlace + entryName);
				if (!isInsideExtractFolder(extPlace, target)) {
					continue;
				}
				// Directory entries only create folders. A file entry's parent folder is created
				// when the archive lists no entry for it.
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Creates the parent folders of a file entry whose directory entry came later or
				// was never listed.
				target.getParentFile().mkdirs();
				FileOutputStream os = new FileOutputStream(target);
				byte[] buf = new byte[1024];
				int len;
				try {
					while ((len = in.read(buf)) > 0) {
						os.write(buf, 0, len);
					}
				} finally {
					os.close();
				}
				// Ends the current entry before getNextEntry moves to the following one.
				in.closeEntry();
			}
		}
		return true;
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			closeQuietly(in);
		}
		// A corrupt or unreadable archive ends the extraction early and reports false.
		return false;
	}
	
	// 判断解压目标是否位于解压目录之内
	private static boolean isInsideExtractFolder(String extPlace, File target) throws IOException {
		// Adding "x" and taking the parent gives the folder that concatenated paths actually land
		// in, with or without a trailing separator. Example: "/sd/out/" gives "/sd/out/". An entry
		// "../etc/p" gives a canonical "/sd/etc/p", which fails the prefix test.
		String base = new File(extPlace + "x").getAbsoluteFile().getParentFile().getCanonicalPath();
		// The trailing separator stops a sibling folder such as "/sd/outer" from passing as a path
		// inside "/sd/out".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}
	
	// 把表情代码表示，转换成HTML表示方式
	private static String expressionCodeToHtm(String expressionCode) {
		try {
			// The first expression table takes precedence over the second. A code found in neither
			// is returned unchanged, brackets included.
			if (Expression.ExpressionRes.getInstance().containsExpCode(expressionCode)) {
				String res = Expression.ExpressionRes.getInstance().getExpressionImg(
						expressionCode);
				StringBuilder sb = new StringBuilder();
				sb.append("<img src=\"").append(res).append("\"/>");
				expressionCode = sb.toString();
			} else if (Expression2.ExpressionRes2.getInstance().containsExpCode(
					expressionCode)) {
				String res = Expression2.ExpressionRes2.getInstance().getExpressionImg(
						expressionCode);
				StringBuilder sb = new StringBuilder();
				sb.append("<img src=\"").append(res).append("\"/>");
				expressionCode = sb.toString();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return expressionCode;
	}
	
	// 把表情代码表示，转换成HTML表示方式
	public static String convertToHtml(String sourceText) {
		// Text without both bracket characters is returned as is, so plain messages skip the scan.
		if ("".equals(sourceText) || !sourceText.contains("[")
				|| !sourceText.contains("]")) {
			return sourceText;
		} else {
			StringBuilder sb = new StringBuilder();
			String temp = null;
			String rest = sourceText;
			while (!"".equals(rest) && rest.contains("[")
					&& rest.contains("]")) {
				int start = rest.indexOf("[");
				int end = rest.indexOf("]");
				// A bracket pair with at least one character inside, such as "[smile]", is passed
				// through expressionCodeToHtm and replaced by an img tag. Example: "hi[smile]!"
				// becomes "hi" + tag + "!".
				if (start >= 0 && start + 2 <= end) { // [和]之间至少有一个字符时作为表情代码处理
					sb.append(rest.substring(0, start));
					temp = rest.substring(start, end + 1);
					CwLog.d(isLog, "[UtilFuncs]", "convertToHtml: expressionCode=" + temp);
					// 根据表情代码获取对应表情
					sb.append(expressionCodeToHtm(temp));
					rest = rest.substring(end + 1);
				} else {
					// 不成对的括号：保留之前的内容，跳过该括号字符
					if (start > end) {
						sb.append(rest.substring(0, start));
						if (rest.length() - start + 1 > 0) {
							rest = rest.substring(start + 1);
						}
					} else {
						sb.append(rest.substring(0, end));
						rest = rest.substring(end + 1);
					}
				}
			}
			if (!"".equals(rest)) {
				sb.append(rest);
			}
			return sb.toString();
		}
	}
	
	/**
	 * The time of the last click accepted by isFastDoubleClick. It is static and shared across
	 * every caller in the process.
	 */
	private static long lastClickTime;

	// 查询可处理该Intent的Activity，目前无论结果如何都返回true
	@SuppressWarnings("unused")
	public static boolean queryIntent(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			return true;
		}
		return true;
	}
	
	/*
	 * 展示错误对话框 annotation：errMsg--提示信息; title--对话框标题; context--对话框所在Activity
	 * 的Context
	 */
	public static void createErrorDialog(String errMsg, String title,
			Context context) {

		try {
			// AlertDialog needs a context that can show windows, usually an Activity. Failures to
			// build or show the dialog are caught and logged.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title).setMessage(errMsg).setCancelable(true)
					.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setNeutralButton(
					R.string.create_account_close_dialog_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog settingsErrDialog = builder.create();
			settingsErrDialog.show();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}	
	
	/**
	 * Cancelable, so dismissing with back or an outside touch runs neither event. Unlike
	 * createErrorDialog, no exception is caught here.
	 */
	public static void createConfireAlertDialog(String title, String confireMsg, Context context, 
			final IEvent confirmEvent, final IEvent cancelEvent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(confireMsg).setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_alert);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The confirm event runs before the dialog is cancelled. A null event just closes
				// the dialog.
				if(null != confirmEvent) {
					confirmEvent.process();
				}
				dialog.cancel();
			}
		});
		builder.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (null != cancelEvent) {
							cancelEvent.process();
						}
						dialog.cancel();
					}
				    }
		);
		AlertDialog settingsErrDialog = builder.create();
		settingsErrDialog.show();
	}
	
	/**
	 * 公共加载中提示框
	 * @param context
	 * @return
	 */
	public static AlertDialog createLoadingDialog(Context context) {
		// The dialog is created but not shown, so the caller must call show() and later dismiss
		// it. Returns null if inflation fails.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.loading_dialog, null);
			builder.setCancelable(true);
			AlertDialog dialog = builder.create();
			// Zero spacing makes the inflated layout fill the dialog without padding.
			dialog.setView(view, 0, 0, 0, 0);
			return dialog;
		} catch(Exception e) {
			CwLog.e(e);
			return null;
		}
	}
	
	
	/**
	 *  解析XML
	 */
	public static String parseXml(String source,String tagName) {
		String temp = null;
		try {
			XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例 
			ByteArrayInputStream is = new ByteArrayInputStream(source.getBytes());
			parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式
			int eventType = parser.getEventType();
			// 文档结束跳出标记
			boolean done = false;
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// Stops at the first start tag with this name and returns the value of its
					// first attribute. Example: "<picture img=\"a.jpg\"/>" with "picture" gives
					// "a.jpg". A matching tag without attributes, no match, or malformed XML gives
					// null.
					if (tagName.equals(name)) {
						// 默认picture的img值为第一个属性
						temp = parser.getAttributeValue(0);
						done = true;
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;

				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
	}
	
	/**
	 * 公共解析字符串是否空或者null的判断
	 * @param str
	 * @return
	 */
	public static boolean isStrNullOrEmpty(String str) {
		// The literal text "null" also counts as empty.
		return (null == str || "".equals(str) || "null".equals(str));
	}
	
	public static String saveBitmap2file(Bitmap bmp){ 
        String result = null;
        if (null == bmp || bmp.isRecycled()) {
        	return result;
        }
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG; 
        int quality = 100; 
        OutputStream stream = null; 
        try { 
        	// mkdir creates only the last folder level, so the parent of the letter-image folder
        	// must already exist.
        	File dir = new File(SystemInfos.getInstance().getmLocalLetterImages());
        	if(!dir.exists()) {
        		dir.mkdir();
        	}
        	// A random UUID name avoids overwriting earlier images. The result is JPEG at quality
        	// 100, and the method returns its absolute path or null on failure.
        	String filePath = dir.getAbsolutePath() + File.separator + UUID.randomUUID() +".jpg"; 
        	File file = new File(filePath);
            stream = new FileOutputStream(file); 
            bmp.compress(format, quality, stream);
            if (file.exists()) {
            	result = file.getAbsolutePath();
            }
        } catch (Exception e) {
        	CwLog.e(e);
        } finally {
        	closeQuietly(stream);
        }
        return result;
	}
	
	/**
	 * 保存Bitmap到文件
	 * @param bmp
	 * @param filePath
	 * @param quality
	 * @return
	 */
	public static boolean saveBitmapToFile(Bitmap bmp, String filePath, int quality) {
		boolean result = false;
		if(null == bmp || bmp.isRecycled()) {
			return result;
		}
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG; 
		OutputStream stream = null;
		try {
			File file = new File(filePath);
			// Any existing file at the path is replaced. quality is the JPEG quality, 0 to 100.
			if(file.exists()) {
				file.delete();
			}
			file.createNewFile();
            stream = new FileOutputStream(file); 
            bmp.compress(format, quality, stream);
			if(file.exists()) {
				result = true;
			}
		}catch (Exception e) {
			CwLog.e(e);
		} finally {
			closeQuietly(stream);
		}
		return result;
	}
	
	public static Drawable bitmap2Drawable(Bitmap bmp) {
		 return new BitmapDrawable(bmp);
	}
	
	/**
	 * 开启系统相机拍摄图片
	 * @param activity
	 */
	public static String startCaptureImage(Activity activity, int requestCode) {
		String savePath = null;
		try {
			String path = SystemInfos.getInstance().getmLocalLetterImages();
	    File dir = new File(path);
	    if(!dir.exists()) {
	    	dir.mkdirs();
	    }
	    // The name holds the current milliseconds, and an existing file with that name is deleted.
	    String fileName = "cw"+new Date().getTime() + ".jpg";
	    File image = new File(path, fileName);
	    if (image.exists()) {
	    	image.delete();
	    }
	    image.createNewFile();
	    if (image != null) {
				Uri uri = Uri.fromFile(image);
				Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera app writes the photo to this file Uri. The path is returned at once,
				// and the file has its content only once the result for requestCode comes back to
				// the activity.
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				captureIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				// savePath is set before the activity starts, so a launch failure is logged but
				// the path is still returned.
				savePath = image.getAbsolutePath();
				activity.startActivityForResult(captureIntent,requestCode);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return savePath;
	}
	
	/**
     * 获取xml文件中定义的字符串
     * @param context 上下文对象
     * @param resId xml资源文件中的资源ID
     * @return
     */
	public static String getStrFromResource(Context context,int resId) {
		return context.getResources().getString(resId);
	}
	
	/**
     * 比较与当前时间的CD信息，转换成输出字符串
     * @param gap 间隔秒数
     * @return
     */
	public static String computeFromNowStr(Context context,long gap) {
		// gap is in seconds. Each unit is reached by integer division, with a month counted as 30
		// days and a year as 12 months. Example: 90000 s gives 1500 min, then 25 h, then "1" with
		// the day string. 119 s gives "1" with the minute string. A negative gap counts as 0
		// seconds.
		long t = gap;
		//less than 1s 
		if(t < 0) {
			t = 0;
		}
		//sec min hour day month year
		int[] danweis = {R.string.home_time_second_ago,R.string.home_time_minute_ago,R.string.home_time_hour_ago,R.string.home_time_day_ago,
			 R.string.home_time_month_ago,R.string.home_time_year_ago};
		int index = 0;
		String danwei = getStrFromResource(context,danweis[index]);
		if(t >= 60) { //1分钟
			t = t/60;
			index ++;
			danwei = getStrFromResource(context,danweis[index]);
			if(t >= 60) {
				t = t/60;
				index ++;
				danwei = getStrFromResource(context,danweis[index]);
				if(t >= 24) {
					t = t/24;
					index ++;
					danwei = getStrFromResource(context,danweis[index]);
					if(t >= 30) {
						t = t/30;
						index ++;
						danwei = getStrFromResource(context,danweis[index]);
						if(t >= 12) {
							t = t/12;
							index ++;
							danwei = getStrFromResource(context,danweis[index]);
						}
					}
				}
			}
		}
		return new StringBuilder().append(t).append(danwei).toString();
	}
	
	/**
	 * 根据图片URL生成本地相册中的文件路径
	 * @param sourceUrl
	 * @return
	 */
	public static String generatePhotoFilePath(String sourceUrl) {
		if(!isStrNullOrEmpty(sourceUrl)) { 
			String fileName = sourceUrl.substring(sourceUrl.lastIndexOf(File.separator)+1);
			if(fileName.length()>0){
					return new StringBuilder().append(SystemInfos.getInstance().getmLocalAlbumImages()).append(File.separator).append(fileName).toString();
			}
				
		} 
		return "";
	}
	
	/**
	 * 检查网络的连接
	 * @param context
	 * @return
	 */
	public static boolean checkNetWorkStatus(Context context) {
		boolean result;
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // With no active network, getActiveNetworkInfo returns null and the result is false.
	    NetworkInfo netinfo = cm.getActiveNetworkInfo();
	    if (netinfo != null && netinfo.isConnected()) {  
	    	result = true;
	    	CwLog.d(isLog, LOGTAG,"The net was connected");
	    } else {  
	    	result = false;
	    	CwLog.d(isLog, LOGTAG,"The net was bad!");
	    }	
		return result;
	}
	
	public static String long2String(long time) {
		String result = null;
		try {
			// The input is in epoch seconds, multiplied by 1000 below. "HH" is the hour in the
			// range 0 to 23, so midnight prints as 00. The default time zone applies.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Example: 0 formats as 1970-01-01 00:00:00 when the default time zone is UTC. A new
			// formatter is built per call, so no formatter state is shared between threads.
			Date date = new Date(time*1000);
		    result = sdf.format(date);
		} catch (Exception e) {
			CwLog.e(e);
		}
		return result;
	}
	
	/**
	 * 根据URL获取本地路径
	 * @param url 远程路径
	 * @return 远程对应的本地路径
	 */
	public static String getLocalFilePathByUrl(String url) {
		// getFileNameFromUrl gives "" only for a trailing slash. A URL without a slash yields a
		// timestamp name, so it still maps to a path in the album folder.
		String fileName = getFileNameFromUrl(url);
		String filePath = "";
		if (!"".equals(fileName)) {
			filePath = SystemInfos.getInstance().getmLocalAlbumImages() + File.separator + fileName;
		}
		return filePath;
	}
	
	public static boolean isFastDoubleClick(){  
        long time = System.currentTimeMillis();   
        long timeD = time - lastClickTime;   
        // A click within 1000 ms of the last accepted click returns true and does not move
        // lastClickTime, so the window counts from the last accepted click. Example: clicks at 0,
        // 500 and 1200 ms give false, true and false. A click in the same millisecond gives timeD
        // 0 and is accepted.
        if ( 0< timeD && timeD < 1000) {   
            return true;   
        }
        lastClickTime = time;   
        return false;    
	}

	/**
	 * Closes a stream or file that may be null. A failure to close is only logged.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				// Exceptions from close, not only IOException, are caught and logged, so a failed
				// close never propagates.
				c.close();
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
	}
}
