package javacard.security;

/**
 * The <code>DESKey</code> interface is the base interface for 
 * the DES and XDES secret (symmetric) keys.
 */
public interface DESKey extends SecretKey {

    /**
     * Sets the DES key value.
     * The DES key consists of an 8 byte array input parameter. 
     * Every 8th bit of the key byte is ignored.
     * 
     * @param key the byte array buffer input parameter containing
     * the key value.
     * @param kOff the starting offset within the array buffer.
     * @throws ArrayIndexOutOfBoundsException if the operation causes an 
     * access of an out of bounds array element
     * beyond the key array object bounds.
     * @throws NullPointerException if the key array reference <code>key</code>
     * is set to null.
     * @throws CryptoException with the following reasons:
     * <ul>
     * <li><code>ILLEGAL_USE</code> - This key size is not supported and 
     * the <code>persistent</code> field in this key object instance is <code>true</code>.</li>
     * <li><code>ILLEGAL_VALUE</code> - This key size is not supported and 
     * the <code>persistent</code> field in this key object instance is <code>false</code>.</li>
     * <li><code>UNINITIALIZED_KEY</code> - this key does not contain a value
     * and <code>ALG_DES_OFB64</code> cipher algorithm requires one.</li>
     * </ul>
     */
    public void setKey(byte[] key, short kOff)
        throws ArrayIndexOutOfBoundsException, NullPointerException, 
           CryptoException;

    /**
     * Returns the DES key value.
     * The DES key consists of an array input parameter. 
     * The key value is contained in the first
     * <code>(getSize()+7)/8</code> bytes.
     * The <code>getSize()</code> function returns the actual size of the key in bits.
     * 
     * @param key the array buffer parameter receiving the key value.
     * @param kOff the starting offset within the array buffer.
     * @return the key size in bytes.
     */
    public byte getKey(byte[] key, short kOff);

}
