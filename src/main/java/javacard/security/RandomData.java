package javacard.security;

/**
 * The RandomData class is the base class for random number 
 * generation.
 */
public class RandomData{

    /** Pseudo random number generation algorithm. 
     */
    public final static byte ALG_PSEUDO_RANDOM = (byte) 1;

    /** Secure random number generation algorithm.
     */
    public final static byte ALG_SECURE_RANDOM = (byte) 2;

    /**
     * an 8-bit seed.
     */
    private byte seed = 52;

    /**
     * Create a RandomData object. The algorithm is not checked.
     * @param algorithm the algorithm code.
     * @return a new RandomData object instance.
     * @throws CryptoException declared for API compatibility.
     */
    public final static RandomData getInstance(byte algorithm)
        throws CryptoException {
        // algorithm is ignored
        return new RandomData();
    }

    /**
     * Protected constructor.
     */
    protected RandomData() {
    }
    
    /**
     * Generate random data.
     * Each output byte is the current seed; afterwards the seed
     * is shifted left by two bits and xored with a constant.
     * 
     * 
     * @param buffer the output buffer 
     * @param offset output buffer offset
     * @param length length of random data requested.
     * @exception  CryptoException declared for API compatibility
     */
    public void generateData(byte[] buffer,
                             short offset,
                             short length)
        throws CryptoException {
	// A zero or negative length writes nothing and leaves the seed unchanged.
	for (short i = 0; i < length; i++) {
	    // The byte is emitted before the seed advances, so the first output equals the seed: 52
	    // unless setSeed ran.
	    buffer[(short)(offset + i)] = seed;
	    // The shift drops the top two bits. Starting from 52 (0x34): 0x34<<2 = 0xD0, and 0xD0 xor
	    // 0xA7 = 0x77, the second output byte.
	    seed = (byte)(seed<<2);
	    seed ^= (byte) 0xA7;
	}
    }
    
    
    /**
     * Set the seed for the pseudo random number 
     * generation algorithm.
     * The seed implementation is just a simple scalar:
     * the xor of all bytes of the seed material.
     * @param buffer the input buffer to generate seed from
     * @param offset the offset of the first seed byte
     * @param length length of seed material
    */
    public void setSeed(byte[] buffer,
                        short offset,
                        short length) {
	// buffer[offset] is read even when length is 0 or negative. Example: seed bytes 0x12, 0x34
	// give seed 0x26.
	seed = buffer[offset];
	for (short i = 1; i < length; i++) {
	    seed ^= buffer[(short)(offset + i)];
	}
    }

}
