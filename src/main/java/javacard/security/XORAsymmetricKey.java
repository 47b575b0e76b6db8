package javacard.security;

/**
 * The key material shared by <code>XORPrivateKey</code> and
 * <code>XORPublicKey</code>: any number of key bytes.
 */
public abstract class XORAsymmetricKey implements Key {

    private byte[] key;
    private boolean initialized;

    /**
     * Create a key from the given key bytes.
     * @param buffer the buffer holding the key value.
     * @param offset the offset of the key value within the buffer.
     * @param length the length of the key value in bytes.
     */
    protected XORAsymmetricKey(byte[] buffer, short offset, short length) {
	// Copies the bytes, so later changes to the caller's buffer leave the key unchanged. A
	// negative length throws NegativeArraySizeException.
	key = new byte[length];
	for (short i = 0; i < length; i++)
	    key[i] = buffer[(short) (i + offset)];
	initialized = true;
    }

    /**
     * Returns the key value.
     * @return the key bytes.
     */
    public byte[] getEncoded() {
	// Returns the internal array itself, so XORCipher keeps using it and clearKey zeroes the bytes
	// such a cipher works with.
	return key;
    }

    /** 
     * Returns whether this key object's instance 
     * has been initialized with a key value.
     * @return whether this key object's instance 
     * has been initialized.
     */
    public boolean isInitialized() {
	return initialized;
    }

    /**
     * Clears the key's value.
     */ 
    public void clearKey() {
	for (short x = 0; x < key.length; x++)
	    key[x] = 0;
	initialized = false;
    }

    /**
     * Returns the size of this key value in bits.
     * @return the key size in bits.
     */
    public short getSize() {
	// A 16-byte private key reports 128 and an 8-byte public key 64.
	return (short) (key.length * 8);
    }
}
