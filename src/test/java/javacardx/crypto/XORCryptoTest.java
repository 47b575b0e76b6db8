/*
 * Tests the XOR cipher and XOR signature that the example runs on. The cipher must give the same
 * ciphertext from an XORKey, a DES key and an XOR public key that hold the same 8 bytes.
 * Decrypting with update must restore the data. init must refuse an illegal mode and an
 * uninitialized key. A signature made with an XOR private key must verify with the public key
 * derived from it, and only over the same data.
 */
package javacardx.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import javacard.security.CryptoException;
import javacard.security.DESKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacard.security.Signature;
import javacard.security.XORKey;
import javacard.security.XORPrivateKey;
import javacard.security.XORPublicKey;

/** The toy XOR crypto that Session runs on. */
public class XORCryptoTest {
	private static final byte[] DATA = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

	@Test
	public void cipherXorsWithRepeatedKeyBytesBothWays() {
		byte[] keyBytes = {0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, (byte) 0x80};
		XORKey xorKey = new XORKey();
		xorKey.setKey(keyBytes, (short) 0);
		// XORCipher copies getSize() / 8 = 64 / 8 = 8 bytes from a DES key, so this key xors with
		// the same bytes as the other two.
		DESKey desKey = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES, false);
		desKey.setKey(keyBytes, (short) 0);
		Key[] keys = {xorKey, desKey, new XORPublicKey(keyBytes, (short) 0, (short) 8)};

		for (Key key : keys) {
			Cipher cipher = Cipher.getInstance(Cipher.ALG_XOR, false);
			cipher.init(key, Cipher.MODE_ENCRYPT);
			byte[] encrypted = new byte[DATA.length];
			assertEquals(DATA.length, cipher.doFinal(DATA, (short) 0, (short) DATA.length, encrypted, (short) 0));
			// 1 ^ 0x10 = 0x11.
			assertEquals(0x11, encrypted[0]);
			assertEquals(0x2A, encrypted[9]);		// 10 ^ 0x20: the key bytes repeat

			cipher.init(key, Cipher.MODE_DECRYPT);
			byte[] decrypted = new byte[DATA.length];
			// Encryption and decryption are the same xor, so update with the same key restores
			// DATA.
			cipher.update(encrypted, (short) 0, (short) DATA.length, decrypted, (short) 0);
			assertArrayEquals(DATA, decrypted);
		}
	}

	@Test
	public void cipherRefusesIllegalModeAndUninitializedKey() {
		Cipher cipher = Cipher.getInstance(Cipher.ALG_XOR, false);
		try {
			cipher.init(new XORPublicKey(DATA, (short) 0, (short) 8), (byte) 2);
			fail("illegal mode taken");
		} catch (CryptoException e) {
			assertEquals(CryptoException.ILLEGAL_VALUE, e.getReason());
		}
		XORKey cleared = new XORKey();
		cleared.setKey(DATA, (short) 0);
		cleared.clearKey();
		// One key was never set and one was set, then cleared. Both are expected to fail init with
		// UNINITIALIZED_KEY.
		for (XORKey key : new XORKey[] {new XORKey(), cleared}) {
			try {
				cipher.init(key, Cipher.MODE_ENCRYPT);
				fail("uninitialized key taken");
			} catch (CryptoException e) {
				assertEquals(CryptoException.UNINITIALIZED_KEY, e.getReason());
			}
		}
	}

	@Test
	public void signatureOfPrivateKeyVerifiesWithItsPublicKey() {
		// public[i] = private[2i] ^ private[2i+1]
		byte[] privateKey = {125, 44, 48, 127, 112, 79, 112, 65, 111, 9, 86, 92, 62, 65, 11, 86};
		// Pairs of the private key xor to 1^3=2, 5^6=3, 7^15=8, 0^1=1, and the last four pairs are
		// equal, which gives 0.
		byte[] publicKey = {2, 3, 8, 1, 0, 0, 0, 0};
		byte[] signed = new byte[8];
		Signature signer = Signature.getInstance(Signature.ALG_DES_MAC8_NOPAD, false);
		signer.init(new XORPrivateKey(privateKey, (short) 0, (short) 16), Signature.MODE_SIGN);
		// The signature is expected to be 8 bytes long, matching the public key's length.
		assertEquals(8, signer.sign(DATA, (short) 0, (short) DATA.length, signed, (short) 0));
		byte[] again = new byte[8];
		signer.sign(DATA, (short) 0, (short) DATA.length, again, (short) 0);
		assertArrayEquals(signed, again);		// each signature starts again from the key

		Signature verifier = Signature.getInstance(Signature.ALG_DES_MAC8_NOPAD, false);
		verifier.init(new XORPublicKey(publicKey, (short) 0, (short) 8), Signature.MODE_VERIFY);
		// Verifying over DATA from offset 1, which is different data, must fail. The full DATA
		// must match.
		assertFalse(verifier.verify(DATA, (short) 1, (short) 9, signed, (short) 0, (short) 8));
		assertTrue(verifier.verify(DATA, (short) 0, (short) DATA.length, signed, (short) 0, (short) 8));
	}
}
