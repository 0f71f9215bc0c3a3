/*
 * Checked exception for cryptographic errors, with or without a message.
 */
package jp.valsadex.crypto.errors;

public class CryptoException extends Exception {

	public CryptoException(){
		super();
	}
	
	public CryptoException(String message){
		super(message);
	}
}
