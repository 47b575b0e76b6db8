package javacardx.crypto;

import javacard.security.CryptoException;
import javacard.security.Key;

/**
 * This abstract base class provides the fundamental 
 * cryptographic ciphers services. Support of symmetric ciphers are provided
 * here. Initialization is done by passing the mode-of-operation and the key.
 * Successive encryption/decryption  operations can then be performed
 * over the plaintext/ciphertext.
 */
public abstract class Cipher{

    /** Decryption mode */
    public final static byte MODE_DECRYPT =(byte) 0;

    /** Encryption mode */
    public final static byte MODE_ENCRYPT =(byte) 1;

    /** Constants of one symmetric algorithm for demo. */
    public static final byte ALG_XOR = (byte) 0x50;

    /**
     * Base class constructor.
     */
    protected Cipher()
    {
	
    }
    
    /**
     * Create a Cipher object instance. An XOR cipher is always
     * returned, whatever algorithm is requested.
     * @param algorithm the desired cipher algorithm.
     * @param externalAccess <code>true</code> when the implementation will be shared
     * with external applet instances, otherwise <code>false</code>.
     * @return a new <code>Cipher</code> object instance.
     * @exception  CryptoException declared for API compatibility.
     */
    public static final Cipher getInstance(byte algorithm,
					    boolean externalAccess) throws CryptoException {
	// Both arguments are ignored. Each call builds a new XORCipher with no key, so two instances
	// never share a key, and calling doFinal before init throws INVALID_INIT.
	return new XORCipher();
    }
    
    
    // The following methods need to be implemented by the child class.

    
    /** 
     * Initialize this <code>Cipher</code> object with the key and mode of operation.
     * @param key the key object used for these transformation operations.
     * @param theMode one of MODE_ENCRYPT or MODE_DECRYPT.
     * @exception  CryptoException if an illegal mode is passed
     * or the key components are not initialized.
     */
    public abstract void init(Key key, byte theMode)
	throws CryptoException;
	
	
	
    /**
     * Initializes the Cipher object with the appropriate Key
     * and additional initialization data.
     * @param key the key object used for these transformation operations.
     * @param theMode one of MODE_ENCRYPT or MODE_DECRYPT.
     * @param bArray the byte array containing  
     * the initialization data.
     * @param bOff the offset within <code>bArray</code>
     * of the first byte of initialization data.
     * @param bLen the length of initialization data.
     * @exception  CryptoException if an illegal mode is passed or the requested
     * key is unsupported.
     */
    public abstract void init(Key key, byte theMode, byte[] bArray, short bOff, short bLen)
	throws CryptoException;


    
    /**
     * Returns the Cipher algorithm code.
     * @return the Cipher algorithm code defined 
     * in the subclass of this Cipher instance.
     */
    public abstract byte getAlgorithm();
    

    
    
    /**
     * Generate encrypted/decrypted output from the entire input block data.
     * @param inBuff the input buffer of data to be encrypted/decrypted.
     * @param inOffset the offset within the input block data.
     * @param inLength the byte length to be encrypted/decrypted.
     * @param outBuff the output buffer, may be the same 
     * as the input buffer.
     * @param outOffset the offset within the output buffer.
     * @exception  CryptoException if the requested operation is not possible.
     * @return the number of output bytes of encryption data.
     */
    public abstract short doFinal(byte[] inBuff, short inOffset, short inLength,
			  byte[] outBuff, short outOffset)
	
	throws CryptoException; 


    
    /**
     * Generate an encrypted/decrypted partial output for a subsequent doFinal() operation.
     * @param inBuff  the input buffer containing the input message block.
     * @param inOffset the offset within the input block data.
     * @param inLength the length of the input block.
     * @param outBuff the output buffer, may be the same
     * as the input buffer.
     * @param outOffset the offset within the output buffer.
     * @exception  CryptoException if the requested operation is not possible.
     * @return the number of output bytes of encryption data.
     */
    public abstract short update(byte[] inBuff, short inOffset, short inLength,
			     byte[] outBuff, short outOffset) throws CryptoException;


}
