package javacardx.crypto;

import javacard.security.CryptoException;
import javacard.security.DESKey;
import javacard.security.Key;
import javacard.security.XORAsymmetricKey;

/**
 * The XOR cipher: the data is xored with the key bytes, repeated as
 * often as needed. Encryption and decryption are the same operation.
 */
public class XORCipher extends Cipher {

    /**
     * Holds either a fresh copy of a DES key's bytes or the very array of an XOR asymmetric key.
     */
    private byte[] key;

    /**
     * Initialize the cipher with the key bytes of a <code>DESKey</code>
     * or of an XOR public or private key.
     * @param theKey the key object used for these transformation operations.
     * @param theMode one of MODE_ENCRYPT or MODE_DECRYPT.
     * @exception  CryptoException if an illegal mode is passed
     * or the key is not initialized or not supported.
     */
    public void init(Key theKey, byte theMode) throws CryptoException {
	// The mode is only validated: encryption and decryption run the same xor.
	if (theMode != MODE_ENCRYPT && theMode != MODE_DECRYPT)
	    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	// A cleared key reports itself uninitialized and is refused like a new one.
	if (theKey == null || !theKey.isInitialized())
	    CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
	if (theKey instanceof DESKey) {
	    // A 64-bit DES key gives 8 key bytes.
	    key = new byte[(short) (theKey.getSize() / 8)];
	    ((DESKey) theKey).getKey(key, (short) 0);
	} else if (theKey instanceof XORAsymmetricKey) {
	    key = ((XORAsymmetricKey) theKey).getEncoded();
	} else {
	    // Throws before assigning, so the key from an earlier init stays in place.
	    CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
	}
    }

    /**
     * Initialize the cipher; the initialization data is ignored.
     * @param theKey the key object used for these transformation operations.
     * @param theMode one of MODE_ENCRYPT or MODE_DECRYPT.
     * @param bArray ignored.
     * @param bOff ignored.
     * @param bLen ignored.
     * @exception  CryptoException if an illegal mode is passed or the
     * key is not initialized or not supported.
     */
    public void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen)
	throws CryptoException {
	init(theKey, theMode);
    }

    /**
     * Returns the Cipher algorithm code.
     * @return <code>ALG_XOR</code>.
     */
    public byte getAlgorithm() {
	return ALG_XOR;
    }

    /**
     * Xor the input with the key bytes.
     * @param inBuff the input buffer of data to be encrypted/decrypted.
     * @param inOffset the offset within the input block data.
     * @param inLength the byte length to be encrypted/decrypted.
     * @param outBuff the output buffer, may be the same 
     * as the input buffer.
     * @param outOffset the offset within the output buffer.
     * @exception  CryptoException if the cipher is not initialized.
     * @return the number of output bytes, <code>inLength</code>.
     */
    public short doFinal(byte[] inBuff, short inOffset, short inLength,
			 byte[] outBuff, short outOffset) throws CryptoException {
	if (key == null)
	    CryptoException.throwIt(CryptoException.INVALID_INIT);
	// The key index restarts at 0 on every call. Split input therefore matches a single call only
	// when split at a multiple of the key length. With an 8-byte key, byte 9 is xored with key
	// byte 1. A zero length writes nothing and returns 0.
	for (short i = 0; i < inLength; i++)
	    outBuff[(short) (outOffset + i)] =
		(byte) (inBuff[(short) (inOffset + i)] ^ key[(short) (i % key.length)]);
	return inLength;
    }

    /**
     * Xor the input with the key bytes, as <code>doFinal</code> does.
     * @param inBuff  the input buffer containing the input message block.
     * @param inOffset the offset within the input block data.
     * @param inLength the length of the input block.
     * @param outBuff the output buffer, may be the same
     * as the input buffer.
     * @param outOffset the offset within the output buffer.
     * @exception  CryptoException if the cipher is not initialized.
     * @return the number of output bytes, <code>inLength</code>.
     */
    public short update(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) throws CryptoException {
	// Keeps no position between calls, so this is exactly a separate doFinal.
	return doFinal(inBuff, inOffset, inLength, outBuff, outOffset);
    }
}
