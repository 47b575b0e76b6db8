package javacard.security;

/**
 * The private key of the XOR signature: its public key is made of
 * the xor of each pair of its bytes.
 */
public class XORPrivateKey extends XORAsymmetricKey implements PrivateKey {

    /**
     * Create an XORPrivateKey object instance.
     * @param buffer the buffer holding the key value.
     * @param offset the offset of the key value within the buffer.
     * @param length the length of the key value in bytes.
     */
    public XORPrivateKey(byte[] buffer, short offset, short length) {
	// Its public key is half as long, since each pair of private bytes gives one public byte.
	super(buffer, offset, length);
    }

    /**
     * Returns the Key type code. 
     * @return the Key type code of this key.
     */
    public byte getType() {
	// Matches Terminal.TYPE_XOR_PRIVATE, the type sent when a private key is put.
	return (byte) 0x88;
    }
}
