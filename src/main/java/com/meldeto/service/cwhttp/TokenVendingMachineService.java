/*
 * Sends HTTP requests for Request objects and turns each reply into a string that a
 * ResponseHandler parses. sendRequest calls request.executeRequest, which in the subclasses
 * reaches one of the static execute methods here. Each of those opens an HttpURLConnection, writes
 * a query string or a multipart/form-data body, and reads the reply through getResponse. Failures
 * are caught inside each method: the execute methods then return null, while getResponse returns
 * the "Internal Server Error" text.
 */
package com.meldeto.service.cwhttp;

import android.util.Log;

import com.meldeto.service.cwhttp.result.Response;
import com.meldeto.util.CwLog;
import com.meldeto.util.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TokenVendingMachineService {
	
	private static final String LOGTAG = "TokenVendingMachineService";
	/**
	 * Both getResponse overloads return this text when reading fails, so their callers get it
	 * instead of null.
	 */
	private static final String ERROR = "Internal Server Error";
	/**
	 * Passed to CwLog.d to switch the debug lines tagged LOGTAG; the lines tagged "Register" and
	 * "postRequest" pass true and ignore it.
	 */
	private static boolean isLog = true;
	
	/**
	 * Runs the request and returns whatever the handler makes of the raw string. If executeRequest
	 * throws, responseString is still null, so the handler gets null. If the handler itself
	 * throws, it is called once more with the same string, and an exception from that second call
	 * leaves this method.
	 */
	public static Response sendRequest(Request request,ResponseHandler reponseHandler) {
		Response result = null;
		String responseString = null;

		try {
			responseString = request.executeRequest();
			CwLog.d(isLog, LOGTAG, "Response length : " + (responseString == null ? 0 : responseString.length()));
			result = reponseHandler.handleResponse(responseString);
		} catch (Exception ex) {
			Log.w(LOGTAG, ex);
			result = reponseHandler.handleResponse(responseString);
		}
		return result;
	}
	
	/**
	 * Appends params to url as a query string and returns the reply body, or null when building
	 * the URL, connecting or reading throws. Keys are written as they are and only values go
	 * through HttpUtils.urlEncode; the pairs follow the map's iteration order.
	 */
	protected static String executeGetRequest(String url,Map<String,String> params) {
		String res = null;
		HttpURLConnection conn = null;
		try {
			// A null or empty map leaves url untouched, so no bare "?" is added.
			if (params != null && params.size() > 0) {
				url += "?";
				Set<String> keys = params.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String keyString = it.next();
					url += keyString
							+ "="
							+ HttpUtils.urlEncode(params.get(keyString))
							+ "&";
				}

				// Every pair ends with "&", so the last one is trimmed: {a=1, b=2} gives
				// "url?a=1&b=2&", which becomes "url?a=1&b=2".
				if (url.endsWith("&")) {
					url = url.substring(0, url.length() - 1);
				}
			}
			
			// the query string carries the token, so only the base url is logged
			int query = url.indexOf('?');
			CwLog.d(isLog,LOGTAG,"executeGetRequest:url=" + (query >= 0 ? url.substring(0, query) : url));
			URL url_ = new URL(url);
			conn = (HttpURLConnection) url_.openConnection();
			conn.connect();
			res = getResponse(conn);
			CwLog.d(true, "Register", "res length=" + (res == null ? 0 : res.length()));

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(conn != null){
				try {
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}
	
	/**
	 * Uploads the file at filedir as one multipart part named fileKey with Content-Type fileType,
	 * plus one text part per entry in params, and returns the reply body or null. The whole file
	 * is read into memory first, in an array sized by File.length cast to int.
	 */
	protected static String excutePostRequestWithFile(String url,String filedir,Map<String, String> params,String fileType,String fileKey) {
		String res = null;
		HttpURLConnection conn = null;
		OutputStream dos = null;
		try{
			InputStream in = null;
			File fileupload = new File(filedir);
			in = new FileInputStream(fileupload);
			byte[] file = new byte[(int) fileupload.length()];
			try {
				in.read(file);
			} finally {
				in.close();
			}
			URL url_ = new URL(url);
			// The same boundary goes into the Content-Type header, into each part's opening line
			// and into the closing line, so all three must stay equal.
			String BOUNDARY = "---------7d4a6d158c9";
			String MULTIPART_FORM_DATA = "multipart/form-data";
			conn = (HttpURLConnection) url_.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");	
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + "; boundary=" + BOUNDARY);

			StringBuilder fileSb = new StringBuilder("");
			fileSb.append("--").append(BOUNDARY).append("\r\n");
			// The part header ends with a blank line and the raw file bytes follow it directly;
			// endSb then starts with CRLF to close the file part.
			fileSb.append("Content-Disposition: form-data; name=\""+fileKey+"\"; filename=\"").append(fileupload.getName()).append("\"").append("\r\n");
			fileSb.append("Content-Type:").append(fileType).append("\r\n");
			fileSb.append("\r\n");

			StringBuilder stringSb = new StringBuilder("");
			Iterator<String> parIter = params.keySet().iterator();
			while (parIter.hasNext()) {
				String name = parIter.next();
				String value = params.get(name);
				stringSb.append("--").append(BOUNDARY).append("\r\n");
				stringSb.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append("\r\n").append("\r\n");
				stringSb.append(value).append("\r\n");	
			}
			
			StringBuilder endSb = new StringBuilder("");
			endSb.append("\r\n").append("--").append(BOUNDARY).append("--").append("\r\n");
			
			// The sum of the byte lengths of the four pieces, in the platform default charset used
			// when they are written. The write order below differs, but the sum is the same: 200
			// bytes of text parts, a 100-byte file header, a 5000-byte file and a 30-byte end give
			// 5330.
			int length = fileSb.toString().getBytes().length
					+ file.length
					+ stringSb.toString().getBytes().length
					+ endSb.toString().getBytes().length;// 内容长度
			conn.setRequestProperty("Content-Length", String.valueOf(length));

			dos = new DataOutputStream(conn.getOutputStream());

			dos.write(stringSb.toString().getBytes());
			dos.write(fileSb.toString().getBytes());
			dos.write(file, 0, file.length);
			dos.write(endSb.toString().getBytes());

			dos.flush();

			res = getResponse(conn);
			CwLog.d(true, "Register", "res length=" + (res == null ? 0 : res.length()));
			
		}catch(OutOfMemoryError e){
			// file too large to buffer; give up and return null
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(conn != null){
				try {
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(dos != null){
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}
	
	/**
	 * Posts params as a multipart/form-data body with text parts only and returns the reply body,
	 * or null on any exception. It uses the same boundary and part layout as the file upload,
	 * without the file part.
	 */
	protected static String executePostRequest(String url,Map<String, String> params) {
		String res = null;
		HttpURLConnection conn = null;
		OutputStream dos = null;
		try {
			URL url_ = new URL(url);
			String BOUNDARY = "---------7d4a6d158c9";
			String MULTIPART_FORM_DATA = "multipart/form-data";
			conn = (HttpURLConnection) url_.openConnection();

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
					+ "; boundary=" + BOUNDARY);

			StringBuilder stringSb = new StringBuilder("");
			
			Iterator<String> iter = params.keySet().iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				String value = params.get(name);
				stringSb.append("--").append(BOUNDARY).append("\r\n");
				stringSb.append("Content-Disposition: form-data; name=\"")
						.append(name).append("\"").append("\r\n").append("\r\n");
				stringSb.append(value).append("\r\n");

				// Each field is logged, with the value of the "token" field masked as "***".
				CwLog.d(true, "postRequest", name + " : " + ("token".equals(name) ? "***" : value));
			}
			
			StringBuilder endSb = new StringBuilder("");
			endSb.append("\r\n").append("--").append(BOUNDARY).append("--").append("\r\n");
			
			// Covers exactly the two pieces written below, counted in default-charset bytes.
			int length = stringSb.toString().getBytes().length
					+ endSb.toString().getBytes().length;

			conn.setRequestProperty("Content-Length", String.valueOf(length));

			dos = new DataOutputStream(conn.getOutputStream());
			dos.write(stringSb.toString().getBytes());
			dos.write(endSb.toString().getBytes());
			dos.flush();

			res = getResponse(conn);
			CwLog.d(isLog,LOGTAG,"executePostRequest:url=" + url);
			CwLog.d(true, "Register", "res length=" + (res == null ? 0 : res.length()));

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(conn != null){
				try {
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(dos != null){
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}
	
	/**
	 * Reads stream to its end in 1024-byte chunks and decodes the bytes with the platform default
	 * charset. If a read throws, the ERROR text is returned instead, and the stream is closed
	 * either way.
	 */
	protected static String getResponse(InputStream stream) {
		String response = ERROR;
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream(1024);
		ByteArrayOutputStream responseStream = null;
		try {
			responseStream = new ByteArrayOutputStream(1024);
			byte[] buffer = new byte[1024];

			int length;

			do {
				length = stream.read(buffer);

				if (length == -1) {
					break;
				}

				responseStream.write(buffer, 0, length);

			} while (true);

			response = responseStream.toString();

		} catch (Exception ex) {
			Log.w(LOGTAG, ex);
		} finally {

			try {
				outBuffer.close();
			} catch (Exception ex) {
				Log.w(LOGTAG, ex);
			}

			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {
					Log.w(LOGTAG, ex);
				}
			}
		}
		return response;
	}
	
	/**
	 * Reads the reply the same way as the stream overload. getResponseCode sends the request if it
	 * has not gone yet. Code 200 reads the normal body and any other code reads the error stream,
	 * so a server error page is returned as text. If anything throws, the ERROR text comes back.
	 */
	protected static String getResponse(HttpURLConnection httpUrlConnection) {
		String response = ERROR;
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream(1024);
		ByteArrayOutputStream responseStream = null;
		InputStream stream = null;
		try {
			responseStream = new ByteArrayOutputStream(1024);
			byte[] buffer = new byte[1024];

			int length;
			if(httpUrlConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
			stream = httpUrlConnection.getInputStream();
			}else{
				stream = httpUrlConnection.getErrorStream();
			}
			do {
				length = stream.read(buffer);

				if (length == -1) {
					break;
				}

				responseStream.write(buffer, 0, length);

			} while (true);

			response = responseStream.toString();

		} catch (Exception ex) {
			Log.w(LOGTAG, ex);
		} finally {
			try {
				outBuffer.close();
			} catch (Exception ex) {
				Log.w(LOGTAG, ex);
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {
					Log.w(LOGTAG, ex);
				}
			}

		}
		return response;
	}

}
