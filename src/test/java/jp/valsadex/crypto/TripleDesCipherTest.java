package jp.valsadex.crypto;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The cipher helper: a key that can't be made for the algorithm gives no result, not the input back as if it were done. */
public class TripleDesCipherTest {

	@Test
	public void aKeyThatCannotBeMadeGivesNoResult() {
		String transformation = "DESede/ECB/PKCS5Padding";
		assertNull(TripleDesCipher.encryptBytes("key", "secret".getBytes(), transformation));
		assertNull(TripleDesCipher.decryptBytes("key", "secret".getBytes(), transformation));
	}
}
