package javacard.framework.service;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.Util;

/**
 * Stand-in for the Java Card <code>BasicService</code>: jcardsim ships this
 * class as an empty API stub, so this small working version replaces it.
 * Only the members that <code>Session</code> and the example call are here.
 * The state of a command is kept in the APDU buffer: the output length at
 * <code>OFFSET_LC</code>, the status word at <code>OFFSET_P1</code> and
 * <code>OFFSET_P2</code>, and a processed command has its CLA byte set to 0xFF.
 */
public class BasicService implements Service {

    /** CLA byte value that marks a command as processed. */
    private static final byte PROCESSED = (byte) 0xFF;

    /**
     * Does nothing; a service overrides it.
     * @param apdu the command being processed.
     * @return <code>false</code>.
     */
    public boolean processDataIn(APDU apdu) {
	return false;
    }

    /**
     * Does nothing; a service overrides it.
     * @param apdu the command being processed.
     * @return <code>false</code>.
     */
    public boolean processCommand(APDU apdu) {
	return false;
    }

    /**
     * Does nothing; a service overrides it.
     * @param apdu the command being processed.
     * @return <code>false</code>.
     */
    public boolean processDataOut(APDU apdu) {
	return false;
    }

    /**
     * Returns the instruction byte of the command.
     * @param apdu the command being processed.
     * @return the INS byte.
     */
    public byte getINS(APDU apdu) {
	return apdu.getBuffer()[ISO7816.OFFSET_INS];
    }

    /**
     * Stores the length of the response data, which starts at
     * <code>OFFSET_CDATA</code>.
     * @param apdu the command being processed.
     * @param length the length of the response data.
     */
    public void setOutputLength(APDU apdu, short length) {
	// No range check here: the byte cast stores 256 as 0, which reads back as 0, while the Java
	// Card class throws a ServiceException for lengths above 256.
	apdu.getBuffer()[ISO7816.OFFSET_LC] = (byte) length;
    }

    /**
     * Returns the length of the response data.
     * @param apdu the command being processed.
     * @return the stored output length.
     */
    public short getOutputLength(APDU apdu) {
	return (short) (apdu.getBuffer()[ISO7816.OFFSET_LC] & 0xFF);
    }

    /**
     * Returns the status word of the response.
     * @param apdu the command being processed.
     * @return the stored status word.
     */
    public short getStatusWord(APDU apdu) {
	return Util.getShort(apdu.getBuffer(), ISO7816.OFFSET_P1);
    }

    /**
     * Returns whether a service has processed the command.
     * @param apdu the command being processed.
     * @return <code>true</code> once <code>succeed</code> or <code>fail</code> was called.
     */
    public boolean isProcessed(APDU apdu) {
	return apdu.getBuffer()[ISO7816.OFFSET_CLA] == PROCESSED;
    }

    /**
     * Marks the command processed with status word 0x9000.
     * @param apdu the command being processed.
     * @return <code>true</code>.
     */
    public boolean succeed(APDU apdu) {
	return fail(apdu, ISO7816.SW_NO_ERROR);
    }

    /**
     * Marks the command processed with the given status word.
     * @param apdu the command being processed.
     * @param sw the status word of the response.
     * @return <code>true</code>.
     */
    public boolean fail(APDU apdu, short sw) {
	byte[] buffer = apdu.getBuffer();
	Util.setShort(buffer, ISO7816.OFFSET_P1, sw);
	buffer[ISO7816.OFFSET_CLA] = PROCESSED;
	return true;
    }
}
