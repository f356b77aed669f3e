/*
 * Static HTTP helpers: read a response stream into text, build a URL-encoded query from a map, and
 * hash a string to lowercase hex with a named MessageDigest algorithm.
 */
package ru.talmefen.tadriver.nonmarket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

class HttpFunctions {

	/**
	 * Reads the whole stream with the platform default charset and puts "\n" after every line. So
	 * "a\r\nb" becomes "a\nb\n", and an empty stream gives "". The input stream is closed even if
	 * reading fails.
	 */
	static String convertStreamToString(InputStream is) throws IOException {

	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line).append("\n");
	        }
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Pairs follow HashMap iteration order and both keys and values are UTF-8 form-encoded, so
	 * {"a": "x y"} gives "a=x+y".
	 */
	static String getQuery(HashMap<String, String> params) throws UnsupportedEncodingException
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (String key: params.keySet()) {
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(URLEncoder.encode(key, "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(params.get(key), "UTF-8"));
	    }

	    return result.toString();
	}
	
	/**
	 * Hashes the platform-default bytes of plainText. An unknown algorithm name returns "" instead
	 * of throwing.
	 */
	static String getHash(String type, String plainText) {
		byte[] digest = null;
		byte[] buffer = plainText.getBytes();
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(type);
			messageDigest.reset();
			messageDigest.update(buffer);
			digest = messageDigest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if(digest == null) return "";
		return convertToHex(digest);  
	}
	
	/**
	 * Writes two lowercase hex digits per byte, high nibble first. For byte 0xAB, (b >>> 4) & 0x0F
	 * is 10, which gives 'a', and b & 0x0F is 11, which gives 'b', so the result is "ab". The
	 * do-while runs exactly twice per byte.
	 */
	private static String convertToHex(byte[] data) {
		final StringBuilder buf = new StringBuilder();
	    for (byte b : data) {
	    	int halfbyte = (b >>> 4) & 0x0F;
	        int two_halfs = 0;
	        do {
	        	if ((0 <= halfbyte) && (halfbyte <= 9))
	        		buf.append((char) ('0' + halfbyte));
	        	else 
	        		buf.append((char) ('a' + (halfbyte - 10)));
	        	halfbyte = b & 0x0F;
	        } while(two_halfs++ < 1);
	    }
	    return buf.toString();
	}
}
