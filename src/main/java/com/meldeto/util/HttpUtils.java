/*
 * Offers URL encoding and a blocking download that replaces a file with the body fetched from a
 * URL.
 */
package com.meldeto.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class HttpUtils
{

	public static String urlEncode(String text)
	{
		// The one-argument URLEncoder.encode uses the platform default charset.
		return URLEncoder.encode(text);
	}

	private static final int BUFFER_SIZE = 10000;

	/**
	 * Blocks the calling thread; the file is deleted and recreated before connecting, so a
	 * connection failure throws IOException and leaves an empty file behind.
	 */
	public static void downloadFile(String url, File file) throws IOException
	{
		//下载函数  
        long curPos = 0;  
        int len = 0;  
        byte[] buf = new byte[BUFFER_SIZE];  
        URL uRl = new URL(url);  
        if(file.exists()){  
        	file.delete();  
        }  
        file.createNewFile();  
        if(uRl != null){  
            URLConnection con = uRl.openConnection();  
            con.setAllowUserInteraction(true);  
            BufferedInputStream bis = new BufferedInputStream(con.getInputStream());  
            RandomAccessFile fos = null;
            try {
            fos = new RandomAccessFile(file, "rw"); 
            int length = con.getContentLength();  
            curPos = 0;  
            // Reads until the content length or end of stream. With no length (-1) it reads to
            // the end of the stream.
            while(length < 0 || curPos < length){  
            	len = bis.read(buf, 0, BUFFER_SIZE);  
                if (len == -1) {  
                    break;  
                }  
                fos.write(buf, 0, len);  
                curPos = curPos + len;  
                
            }  
            } finally {
                // The nested finally closes fos even if closing bis throws.
                try {
                    bis.close();  
                } finally {
                    if (fos != null) {
                        fos.close();  
                    }
                }
            }
        } 
        
	}

	

}
