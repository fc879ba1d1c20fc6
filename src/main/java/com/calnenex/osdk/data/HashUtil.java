/*
 * Computes the MD5 of a byte array, or of a string's default-charset bytes, as 32 lowercase hex
 * characters. A new MessageDigest is made on every call, so calls never share state, and null is
 * returned if hashing fails.
 */
package com.calnenex.osdk.data;

import java.security.MessageDigest;

/**
 * 一些Hash算法 
 * 
 */
public final class HashUtil {
	//md5 hash
	private static String md5Hex(byte[] buffer){
		char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		try{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(buffer);
			byte[] digest = md.digest();
			char[] hex = new char[32];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte b = digest[i];
				// >>> binds tighter than &, so this is (b >>> 4) & 0xf: b is sign-extended to an
				// int first and the mask keeps only the high nibble, so 0xAB gives 0xA.
				hex[k++] = hexDigits[b >>> 4 & 0xf];
				hex[k++] = hexDigits[b & 0xf];
			}
			return new String(hex);
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	private static String md5Hex(String source){
		byte[] buffer = source.getBytes();
		char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		try{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(buffer);
			byte[] digest = md.digest();
			char[] hex = new char[32];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte b = digest[i];
				hex[k++] = hexDigits[b >>> 4 & 0xf];
				hex[k++] = hexDigits[b & 0xf];
			}
			return new String(hex);
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}
}
