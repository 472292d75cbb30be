package com.meldeto.util;

import android.util.Log;

/**
 * A message is written only when the caller's isLog and the class switch are both true.
 */
public class CwLog {
	/** ERROR LOG等级开关 */
	private static final boolean IS_ERROR_LOG = true;
	
	/** DEBUG LOG等级开关 */
	private static final boolean IS_DEBUG_LOG = true;
	
	private static final String COUPLE_WORLD = "[MeldeTo]"; 

	/** 错误前缀,在控制台中较醒目,易于提取出错信息 */
	private static final String TYPE_ERROR = "[ERROR]";

	public static final String SPLIT = "\n-------------------------------------------------------------------------\n";

	
	/**
	 * 写DEBUG信息
	 * 
	 * @param logTag
	 *            LOGTAG
	 * @param msg
	 *            内容
	 */
	public static void d(boolean isLog,String logTag,String msg){
		if(isLog){
			if(!IS_DEBUG_LOG){
				return;
			}
			try{
				Log.d(COUPLE_WORLD + logTag, msg);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 写错误信息
	 * 
	 * @param logTag
	 *            LOGTAG
	 * @param logMsg
	 *            错误内容
	 */
	public static void e(boolean isLog,String logTag, String logMsg) {
		if(isLog){
		if (!IS_ERROR_LOG) {
			return;
		}
		// The tag appears twice in the final text. For logTag "X" and msg "m", the result is
		// "[ERROR]X[MeldeTo]X::m", which is handed to e(Exception).
		String errorMsg = COUPLE_WORLD + logTag + "::" + logMsg;
		e(new Exception(TYPE_ERROR + logTag +  errorMsg));
		}
	}

	/**
	 * Sends the message and every stack frame to CrashHandler. If reporting throws, that is
	 * ignored, and the stack trace is still printed.
	 */
	public static void e(Exception e,String logTag,String msg) {
		String errorMsg = e.getMessage() + "\n" + e.getLocalizedMessage();
		
		try{
			StringBuilder sb =  new StringBuilder();
			sb.append(errorMsg);
			sb.append(errorMsg + "\n");
			sb.append("LOGTAG:" + logTag + "\n");
			sb.append("msg"   + msg + "\n");
			StackTraceElement[] elements =  e.getStackTrace();
			if(elements!=null){
				for(int i=0;i<elements.length;i++){
					StackTraceElement element = elements[i];
					sb.append("File:" + element.getFileName() +" \t\t");
					sb.append("Class:" + element.getClassName() + "\t\t");
					sb.append("Method:" + element.getMethodName() + "\t\t");
					sb.append("LineNumber" + element.getLineNumber()+"\n");
				}
			}
			
			CrashHandler.getInstance().reportError(sb.toString());
		}catch (Exception e1) {
		}
		
			e.printStackTrace();
	
		
	}
	
	/**
	 * Writes only the message and the localized message under the [MeldeTo] tag, with no
	 * caller tag.
	 */
	public static void e(Exception e) {

		try{
			String errorMsg = e.getMessage() + "\n" + e.getLocalizedMessage();
			Log.e(COUPLE_WORLD, errorMsg);
			e.printStackTrace();
		}catch(Exception e2){
			e2.printStackTrace();
		}
		
	}
	
}
