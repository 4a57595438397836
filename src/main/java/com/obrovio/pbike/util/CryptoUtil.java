/*
 * Encrypts bytes or strings with a password in JNCryptor's AES-256 format and returns the
 * ciphertext as Base64 text. The String overloads convert the data with the platform default
 * charset and the password to a char array, then call the byte-array method. A CryptorException is
 * printed and null is returned.
 */
package com.obrovio.pbike.util;

import android.util.Base64;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class CryptoUtil {
	
	public static String encrypt(byte[] data, char[ ] password) {
		
		String encryptedData = null;
		
		JNCryptor cryptor = new AES256JNCryptor();
		byte[] ciphertext;
		try {
			ciphertext = cryptor.encryptData(data, password);
			// Base64.DEFAULT wraps long output with line breaks, so the returned text can contain
			// newlines.
			encryptedData = Base64.encodeToString(ciphertext, Base64.DEFAULT);
		} catch (CryptorException e) {
			e.printStackTrace();
		}
		
		return encryptedData;
		
	}
	
	public static String encrypt(String data, char[ ] password) {
		return encrypt(data.getBytes(), password);
	}
	
	public static String encrypt(String data, String password) {
		return encrypt(data.getBytes(), password.toCharArray());
	}

	public static String encrypt(byte[] data, String password) {
		return encrypt(data, password.toCharArray());
	}


}
