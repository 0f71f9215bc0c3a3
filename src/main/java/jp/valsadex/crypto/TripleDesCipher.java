/*
 * Encrypts and decrypts bytes with a DESede key derived from a caller key by SHA-256. The String
 * and byte overloads all funnel into encryptBytes or decryptBytes. String keys and text become
 * bytes in the platform default charset, so the encrypting and decrypting sides must share that
 * charset. Failures are printed and turned into a null result instead of being thrown, so callers
 * must check for null.
 */
package jp.valsadex.crypto;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import jp.valsadex.app.gardendiary.AchievementAdapter;

public class TripleDesCipher {

	private static final byte[] zeroBytes = {0};
	
	public static String encryptWithDefaultKey(String text, String algorithm){
		return encrypt("DEFAULT_KEY_PLACEHOLDER", text, algorithm);
	}
	
	public static String encrypt(String key, String text, String algorithm){
		return encrypt(key, text.getBytes(), algorithm);
	}
	
	public static String encrypt(String key, byte[] binary, String algorithm){
		return encrypt(key.getBytes(), binary, algorithm);
	}
	
	public static String encrypt(byte[] key, byte[] binary, String algorithm){
		// The raw ciphertext is handed to AchievementAdapter.encode to become a String, and a null
		// from encryptBytes is passed along as it is.
		return AchievementAdapter.encode(encryptBytes(key, binary, algorithm));
	}
	
	// The DESede key is the first 24 bytes of the SHA-256 digest of the given key.
	private static SecretKey deriveKey(byte[] key, String algorithm){
		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			sha256.update(key);
			byte[] sha256Bytes = sha256.digest();
			// SHA-256 always yields 32 bytes, so copying the first 24 stays in range for any key,
			// even an empty one, and DESedeKeySpec needs at least 24 bytes.
			byte[] keyBytes = new byte[24];
			for(int i=0;i<keyBytes.length;i++){
				keyBytes[i] = sha256Bytes[i];
			}
			// The same algorithm string names both this key factory and the later Cipher, so it
			// must be a plain algorithm name such as DESede; a full transformation such as
			// DESede/CBC/PKCS5Padding is rejected here and the caller gets null.
			return SecretKeyFactory.getInstance(algorithm).generateSecret(
					new DESedeKeySpec(keyBytes));
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean isNullOrEmpty(String str){
		return str == null || str.length() == 0;
	}
	
	public static byte[] encryptBytes(String key, byte[] binary, String algorithm){
		return encryptBytes(key.getBytes(), binary, algorithm);
	}

	// Without an algorithm the input is returned unchanged; without a usable key, null.
	public static byte[] encryptBytes(byte[] key, byte[] binary, String algorithm){
		if(isNullOrEmpty(algorithm)){
			return binary;
		}
		SecretKey secretKey = deriveKey(key, algorithm);
		if(secretKey == null){
			return null;
		}
		try {
			Cipher cipher;
			cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			byte[] cipherBin = cipher.doFinal(binary);
			return cipherBin;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static byte[] decryptBytes(String key, byte[] binary, String algorithm){
		return decryptBytes(key.getBytes(), binary, algorithm);
	}
	
	// Without an algorithm the input is returned unchanged; without a usable key, null.
	public static byte[] decryptBytes(byte[] key, byte[] binary, String algorithm){
		if(isNullOrEmpty(algorithm)){
			return binary;
		}
		// Decryption only works with the same key bytes and algorithm used to encrypt, because
		// deriveKey maps equal inputs to equal keys.
		SecretKey secretKey = deriveKey(key, algorithm);
		if(secretKey == null){
			return null;
		}
		try {
			Cipher cipher;
			cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			byte[] cipherBin = cipher.doFinal(binary);
			return cipherBin;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			// A wrong key or damaged ciphertext usually fails here, and the method then returns
			// null.
			e.printStackTrace();
		}
		return null;
	}
}
