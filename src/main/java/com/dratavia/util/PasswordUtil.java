/*
 * Converts strings to and from Base64 text through Apache Commons Codec, falling back to UTF-8
 * when no charset is given, and checks input against a stored encoded value.
 */
package com.dratavia.util;

import org.apache.commons.codec.binary.Base64;

public class PasswordUtil {

	public String encode(String origin) throws Exception {
		return encode(origin, "utf-8");
	}

	public String decode(String data) throws Exception {
		return decode(data, "utf-8");
	}

	/**
	 * Static, unlike its overloads; the charset is used both to read the input bytes and to build
	 * the output string.
	 */
	public static String encode(String origin, String charset) throws Exception {
		if (charset == null || charset.length() == 0) {
			charset = "utf-8";
		}
		return new String(Base64.encodeBase64(origin.getBytes(charset)), charset);
	}

	public String decode(String data, String charset) throws Exception {
		if (charset == null || charset.length() == 0) {
			charset = "utf-8";
		}
		return new String(Base64.decodeBase64(data.getBytes(charset)), charset);
	}

	/**
	 * True only when the UTF-8 Base64 form of userInput equals pwd exactly; a null userInput
	 * throws.
	 */
	public boolean checkPwd(String userInput, String pwd) throws Exception {
		return encode(userInput).equals(pwd);
	}
	
	/**
	 * Prints the decoded form of a fixed Base64 literal, or the stack trace of any exception.
	 */
	public static void main(String[] args) {
		
		try {
			PasswordUtil pu = new PasswordUtil();
			String enstr = "MTkyNg==" ;

			System.out.println("??enstr=" + pu.decode(enstr));

		} catch (Exception e) {

			e.printStackTrace();
				
	}

}
}
