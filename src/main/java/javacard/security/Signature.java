package javacard.security;

import javacard.framework.Util;

/**
 * The Signature base class is used to create a digital signature or 
 * to verify it. The signature is an 8 byte xor checksum of the key
 * material followed by the signed data.
 */
public class Signature {



    /* Private variables */
    private XORPublicKey key; 
    /**
     * Running xor checksum of exactly SIGNATURE_LENGTH bytes. init() zeroes it and then preloads
     * it with the key bytes.
     */
    private byte[] signature; 
    private byte mode;      // this variable records the last init() called
    /**
     * Index of the next signature byte to fold into, kept in 0..7. It carries over between
     * update() calls, so splitting the data into chunks gives the same result.
     */
    private short offset;   // current offset offset;
    public static final short SIGNATURE_LENGTH=(short)8;
    
    
    /**
     * Create a Signature object instance. The algorithm is not checked.
     * @param algorithm the desired signature algorithm.
     * @param externalAccess <code>true</code> when the implementation will be shared
     * with external applet instances, otherwise <code>false</code>. 
     * @return a new <code>Signature</code> object instance.
     * @exception  CryptoException declared for API compatibility.
     */
    public static final Signature getInstance(byte algorithm,
                                              boolean externalAccess) throws CryptoException {
	return new Signature();
    }

    
    /**
     * Initialize this Signature object with the Key. Common code
     * to be used by all the signature implementations. 
     * It is called by the other init function to initialize.
     * Any other mode keeps the previously set key.
     * @param theKey the key object used for computing the signature.
     * @param theMode one of MODE_SIGN or MODE_VERIFY
     * @exception  CryptoException declared for API compatibility.
     */
    public void init(Key theKey, byte theMode) throws CryptoException
    {
	this.mode=theMode;
	switch (theMode) {
	// Signing preloads the public form derived from the private key. Verification passes only when
	// the verifier's XORPublicKey holds exactly these derived bytes.
	case MODE_SIGN:
	    // we are creating signature, use the private key
	    byte[] refKey =((XORPrivateKey)theKey).getEncoded();
	    
	    // highly insecure authentication operation, just for
	    // testing purpose, don't use it for real application
	    byte[] publicKey = new byte[(short)(refKey.length / 2)];
	    // Each public byte is the xor of a pair of private bytes, e.g. 0x0F and 0xF0 give 0xFF. A
	    // 16-byte private key yields 8 bytes, and an odd final byte is dropped.
	    for (short i = 0; i < publicKey.length; i++)
		publicKey[i] = (byte)(refKey[(short)(i * 2)] ^
				      refKey[(short)(i * 2 + 1)]);
	    key = new
		XORPublicKey(publicKey, (short)0, (short)publicKey.length);
	    break;
	// theKey must be an XORPublicKey, or the cast throws ClassCastException.
	case MODE_VERIFY:
	    // we are verifying signature, use the public key
	    key = (XORPublicKey) theKey;
	    break;
	// Any other mode, including the 0 passed by sign() and verify(), keeps the current key. A key
	// must already have been set by an earlier MODE_SIGN or MODE_VERIFY call, otherwise
	// getEncoded() below throws NullPointerException.
	default:
	    break;
	}
	 
	// initialize the signature to zero.
	byte[] data = key.getEncoded();
	// The offset must restart at 0 before the preload, so the key bytes line up with signature
	// byte 0 on every init.
	offset=(short)0;
	for (short x = 0; x < SIGNATURE_LENGTH; x++)
	    signature[x] = 0;
		 
	// preload with the key material at the beginning
	update(data, (short)0, (short)data.length);
    }


    /**
     * Initializes the Signature object with the appropriate key. 
     * The additional parameters are ignored.
     * @param theKey the key object used for computing the signature.
     * @param theMode one of MODE_SIGN or MODE_VERIFY
     * @param bArray ignored.
     * @param bOff ignored.
     * @param bLen ignored.
     * @exception  CryptoException declared for API compatibility.
     */
    public void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen) throws CryptoException {
	// Delegates to the two-argument init, so the extra parameters have no effect.
	init(theKey, theMode);
    }


    /**
     * Constructor to set up the local variables.
     */
    protected Signature() {
	// Allocated once here. init() and update() only rewrite its bytes.
	signature = new byte[SIGNATURE_LENGTH];
                 
	// initialize the signature to zero.
	for (short x = 0; x < SIGNATURE_LENGTH; x++)
	    signature[x] = 0;
	offset=(short)0;
    }

    
    /**
     * Returns the Signature algorithm code.
     * @return always 0.
     */
    public byte getAlgorithm()
    {
	// intentionally left blank
	return (byte)0;
    }

    
    
    /**
     * Returns the number of bytes in the signature and
     * should be used before the signature is performed to request
     * for a buffer of sufficient size.
     * @return the number of bytes in the signature.
     * @throws  CryptoException declared for API compatibility.
     */
    public short getLength() throws CryptoException {
	return SIGNATURE_LENGTH;
    }

    
    /**
     * Accumulate input data into the signature for a subsequent
     * sign or verify operation.
     * @param inBuff  the input buffer containing the input message block.
     * @param inOffset the offset in the buffer containing the input message block.
     * @param inLength the length of the input message block.
     * @exception  CryptoException declared for API compatibility.
     */
    public void update(byte[] inBuff, short inOffset, short inLength) throws CryptoException {
	// perform xor operation for all of buffer
	for (short i = inOffset; i < (short)(inOffset + inLength); i++) {
	    // A zero or negative inLength leaves both the checksum and the offset unchanged.
	    signature[offset] = (byte)(signature[offset]
				       ^ inBuff[i]);
	    // Wraps modulo 8, so stream byte k (key bytes first, then data) lands in signature[k % 8].
	    // With an 8-byte key and 3 data bytes, the data fold over the key bytes at positions 0, 1
	    // and 2.
	    offset=(short)((short)(offset+1)%SIGNATURE_LENGTH);
	}
    }


    /**  
     * Generate the signature of all, or last chunk of, the input message.
     * @param inBuff  the input buffer containing the input message block.
     * @param inOffset the offset within the input block data.
     * @param inLength the length of the input block data.
     * @param outBuff the output buffer, may be the same
     * as the input buffer.
     * @param outOffset the offset within the output buffer.
     * @return the length of the message signature.
     * @exception  CryptoException declared for API compatibility.
     */
    public short sign(byte[] inBuff, short inOffset, short inLength,
		     byte[] outBuff, short outOffset) throws CryptoException{
	// The final chunk is folded in before the checksum is copied. outBuff needs 8 bytes from
	// outOffset.
	update(inBuff, inOffset, inLength);
	// After the copy, init(key, 0) falls to the default case. The key is kept, the checksum is
	// zeroed and preloaded again, and mode becomes 0, so the next message can be signed without
	// another init.
	Util.arrayCopy(signature, (short)0, outBuff, outOffset, SIGNATURE_LENGTH);
	// start again from the key material, as after init
	init(key, (byte) 0);

	return SIGNATURE_LENGTH;
    }

    
    /**  
     * Verify the signature of all, or last chunk of, the input message.
     * Always 8 signature bytes are compared.
     * @param inBuff  the input buffer containing the input message block.
     * @param inOffset the offset within the input block data.
     * @param inLength the length of the input block data.
     * @param sigBuff the signature buffer, may be the same
     * as the input buffer or output buffer.
     * @param sigOffset the offset within the signature buffer.
     * @param sigLength the length of the signature (ignored).
     * @return <code>true</code> if signature verifies
     * correctly, <code>false</code> if not.
     * @exception  CryptoException declared for API compatibility.
     */

    public boolean verify(byte[] inBuff, short inOffset, short inLength,
		    byte[] sigBuff, short sigOffset,
		    short sigLength) throws CryptoException {

	update(inBuff, inOffset, inLength);
	// Exactly SIGNATURE_LENGTH bytes are compared, whatever sigLength says, and arrayCompare
	// returns 0 only when all match. The result is captured before the reset below wipes the
	// checksum.
	short compared = Util.arrayCompare(sigBuff, sigOffset,
					   signature, (short)0,
					   SIGNATURE_LENGTH);
	// start again from the key material, as after init
	init(key, (byte) 0);
	if (compared == 0)
	    return true;
	else
	    return false;
    }

    
    // JCAPI Definitions
	
    /** Signature algorithm ALG_DES_MAC4_NOPAD. */
    public final static byte ALG_DES_MAC4_NOPAD = (byte) 1;

    /** Signature algorithm ALG_DES_MAC8_NOPAD. */
    public final static byte ALG_DES_MAC8_NOPAD = (byte) 2;

    /** Signature algorithm ALG_DES_MAC4_ISO9797_M1. */
    public final static byte ALG_DES_MAC4_ISO9797_M1 = (byte) 3;

    /** Signature algorithm ALG_DES_MAC8_ISO9797_M1. */
    public final static byte ALG_DES_MAC8_ISO9797_M1 = (byte) 4;

    /** Signature algorithm ALG_DES_MAC4_ISO9797_M2. */
    public final static byte ALG_DES_MAC4_ISO9797_M2 = (byte) 5;

    /** Signature algorithm ALG_DES_MAC8_ISO9797_M2. */
    public final static byte ALG_DES_MAC8_ISO9797_M2 = (byte) 6;

    /** Signature algorithm ALG_DES_MAC4_PKCS5. */
    public final static byte ALG_DES_MAC4_PKCS5 = (byte) 7;

    /** Signature algorithm ALG_DES_MAC8_PKCS5. */
    public final static byte ALG_DES_MAC8_PKCS5 = (byte) 8;

    /** Signature algorithm ALG_RSA_SHA_ISO9796. */
    public final static byte ALG_RSA_SHA_ISO9796 = (byte) 9;

    /** Signature algorithm ALG_RSA_SHA_PKCS1. */
    public final static byte ALG_RSA_SHA_PKCS1 = (byte) 10;

    /** Signature algorithm ALG_RSA_MD5_PKCS1. */
    public final static byte ALG_RSA_MD5_PKCS1 = (byte) 11;

    /** Signature algorithm ALG_RSA_RIPEMD160_ISO9796. */
    public final static byte ALG_RSA_RIPEMD160_ISO9796 = (byte) 12;

    /** Signature algorithm ALG_RSA_RIPEMD160_PKCS1. */
    public final static byte ALG_RSA_RIPEMD160_PKCS1 = (byte) 13;

    /** Signature algorithm ALG_DSA_SHA. */
    public final static byte ALG_DSA_SHA = (byte) 14;

    /** Signature algorithm ALG_RSA_SHA_RFC2409. */
    public final static byte ALG_RSA_SHA_RFC2409 = (byte) 15;

    /** Signature algorithm ALG_RSA_MD5_RFC2409. */
    public final static byte ALG_RSA_MD5_RFC2409 = (byte) 16;
    
    /** Signature algorithm ALG_ECDSA_SHA. */
    public final static byte ALG_ECDSA_SHA = (byte) 17;

    /** Signature algorithm ALG_AES_MAC_128_NOPAD. */
    public final static byte ALG_AES_MAC_128_NOPAD = (byte) 18;

    /** Signature algorithm ALG_DES_MAC4_ISO9797_1_M2_ALG3. */
    public final static byte ALG_DES_MAC4_ISO9797_1_M2_ALG3 = (byte) 19;

    /** Signature algorithm ALG_DES_MAC8_ISO9797_1_M2_ALG3. */
    public final static byte ALG_DES_MAC8_ISO9797_1_M2_ALG3 = (byte) 20;

    /** Signature algorithm ALG_RSA_SHA_PKCS1_PSS. */
    public final static byte ALG_RSA_SHA_PKCS1_PSS = (byte) 21;

    /** Signature algorithm ALG_RSA_MD5_PKCS1_PSS. */
    public final static byte ALG_RSA_MD5_PKCS1_PSS = (byte) 22;

    /** Signature algorithm ALG_RSA_RIPEMD160_PKCS1_PSS. */
    public final static byte ALG_RSA_RIPEMD160_PKCS1_PSS = (byte) 23;

    /** Signature mode sign. */
    public final static byte MODE_SIGN = (byte) 1;

    /** Signature mode verify. */
    public final static byte MODE_VERIFY = (byte) 2;
} 
/* end of class Signature */
