package javacard.security;

/**
 * The public key of the XOR signature and cipher.
 */
public class XORPublicKey extends XORAsymmetricKey implements PublicKey {

    /**
     * Create an XORPublicKey object instance.
     * @param buffer the buffer holding the key value.
     * @param offset the offset of the key value within the buffer.
     * @param length the length of the key value in bytes.
     */
    public XORPublicKey(byte[] buffer, short offset, short length) {
	// Serves both to verify XOR signatures and as an XOR cipher key.
	super(buffer, offset, length);
    }

    /**
     * Returns the Key type code. 
     * @return the Key type code of this key.
     */
    public byte getType() {
	// Matches Terminal.TYPE_XOR_PUBLIC, the type sent when a public key is put.
	return (byte) 0x89;
    }
}
