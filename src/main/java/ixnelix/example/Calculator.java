package ixnelix.example;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.Util;
import javacard.framework.service.BasicService;

import ixnelix.Constants;
import ixnelix.server.Session;

/**
 * The example's remote object: each method answers the sum of its
 * parameters, which the Session has written plain from offset 9.
 */
public class Calculator extends BasicService {

	/**
	 * Answers only INVOKE commands and returns false for any other instruction or an unknown
	 * method ID, leaving those commands to the caller.
	 */
	public boolean processCommand(APDU apdu) {
		if (getINS(apdu) != Session.INS_INVOKE) {
			return false;
		}

		byte[] buffer = apdu.getBuffer();
		short result;

		// The method ID is at offsets 7 and 8
		switch (Util.getShort(buffer, (short) 7)) {
			case CalculatorApplet.ADD:
			case CalculatorApplet.ADD_SECRET:
			case CalculatorApplet.ADD_SIGNED:
				// The three add methods compute the same sum, since the Session has already left
				// each parameter plain from offset 9. The cast wraps the sum at 16 bits.
				result = (short) (Util.getShort(buffer, (short) 9) + Util.getShort(buffer, (short) 11));
				break;
			case CalculatorApplet.SUM:
				// Element count, elements, then the short
				short count = buffer[9];
				// Layout from offset 9 is a count byte, then count single bytes, then the short.
				// With count 3, elements 1, 2, 4 and b = 10, the result is 17.
				result = Util.getShort(buffer, (short) (10 + count));
				for (short i = 0; i < count; i++) {
					// Each element is added as a signed byte.
					result += buffer[(short) (10 + i)];
				}
				break;
			default:
				return false;
		}

		// Answer: tag, return value
		buffer[ISO7816.OFFSET_CDATA] = Constants.NORMAL_TAG;
		// The result goes to offsets 6 and 7, right after the tag at OFFSET_CDATA (5), so an
		// output length of 3 covers the tag and the short.
		Util.setShort(buffer, (short) 6, result);
		setOutputLength(apdu, (short) 3);
		return succeed(apdu);
	}
}
