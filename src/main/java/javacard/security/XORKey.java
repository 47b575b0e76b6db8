package javacard.security;

/**
 * A simple 8 byte XOR key implementing the <code>DESKey</code> interface.
 */
public class  XORKey implements DESKey {

    /** Length of the key in bytes. */
    public static final byte KEYLENGTH = (byte) 8;
    /**
     * Always exactly KEYLENGTH bytes. setKey and clearKey overwrite it in place.
     */
    private byte[] key;
    private boolean initialized;

    /** 
     * Create an XORKey object instance.
     */
    public XORKey() {
	key=new byte[KEYLENGTH];
	initialized=false;
    }

    /**
     * Sets the XOR key value.
     * The key consists of an 8 byte array input parameter. 
     * 
     * @param bArray the byte array buffer input parameter containing
     * the key value.
     * @param bOff the starting offset within the array buffer.
     * @throws ArrayIndexOutOfBoundsException if the operation causes an 
     * access of an out of bounds array element
     * beyond the key array object bounds.
     * @throws NullPointerException if the key array reference <code>bArray</code>
     * is set to null.
     * @throws CryptoException declared for API compatibility.
     */
    public void setKey(byte[] bArray, short bOff) 
    throws ArrayIndexOutOfBoundsException, 
	NullPointerException, 
	CryptoException {
	// Reads exactly 8 bytes starting at bOff. If the buffer is too short, the copy stops with an
	// exception after writing some bytes, and initialized keeps its old value.
	for (short i = 0; i < KEYLENGTH; i++)
	    key[i] = bArray[(short) (i + bOff)];
	initialized = true;
    }

    /**
     * Returns the key value.
     * The 8 key bytes are copied into the given buffer.
     * 
     * @param buffer the array buffer parameter receiving the key value.
     * @param offset the starting offset within the array buffer.
     * @return the key size in bytes.
     */
    public byte getKey(byte[] buffer, short offset) {
	// Copies whatever is stored, even when isInitialized() is false: zeros before any setKey and
	// after clearKey.
	for (short i = 0; i < KEYLENGTH; i++)
	    buffer[(short) (i + offset)] = key[i];
	// Size in bytes here, while getSize() reports bits.
	return KEYLENGTH;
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
	for (short x = 0; x < KEYLENGTH; x++)
	    key[x] = 0;
	initialized = false;
    }

    /**
     * Returns the Key type code. 
     * @return the Key type code of this key.
     */
    public byte getType() {
	return KeyBuilder.TYPE_DES;
    }

    /**
     * Returns the size of this key value in bits.
     * A 64 bit key returns 64 as the size.
     * @return the key size in bits.
     */
    public short getSize() {
	// KEYLENGTH is a constant, so 8*8 = 64 is a constant expression and narrows to short without a
	// cast.
	return KEYLENGTH*8;
    }
}
