package ixnelix.example;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

import ixnelix.server.KeyStore;
import ixnelix.server.Session;

/**
 * Example applet: runs its commands through a Session and answers the
 * invocations of its remote object, a Calculator.
 */
public class CalculatorApplet extends Applet {
	/**
	 * Sizes the KeyStore, so only roles 0 to 2 can hold a key.
	 */
	public static final byte NUM_ROLES = (byte) 3;		// the card, the user and one more role
	public static final byte ROLE_USER = (byte) 1;

	// The remote methods
	public static final byte ADD = (byte) 1;			// add(short a, short b): plain
	public static final byte ADD_SECRET = (byte) 2;		// addSecret(encrypted short a, short b): encrypted result
	public static final byte ADD_SIGNED = (byte) 3;		// addSigned(signed short a, short b): signed result
	public static final byte SUM = (byte) 4;			// sum(encrypted and signed byte[] values, encrypted short b): both

	// Compiled JDF: method ID, roles, return modifier, parameter modifiers
	static final byte[] JDF = {
		4,
		0, ADD, 0, 0x03, 2, 0x03, 0x03,
		0, ADD_SECRET, 1, 0, 0x13, 2, 0x13, 0x03,
		0, ADD_SIGNED, 1, ROLE_USER, 0x23, 2, 0x23, 0x03,
		0, SUM, 1, ROLE_USER, 0x33, 2, 0x39, 0x13
	};

	// Attributes
	private Session session;
	private Calculator calculator;

	private CalculatorApplet() {
		// Each JDF entry is a two-byte method ID, a role count, the listed roles, the return
		// modifier, a parameter count and one modifier per parameter. The leading 4 counts the
		// entries, and role 0 lets any role call.
		session = new Session(new KeyStore(NUM_ROLES), JDF);
		calculator = new Calculator();
		// Registers only after the session and calculator exist, so a command never finds them
		// unset.
		register();
	}

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new CalculatorApplet();
	}

	public void process(APDU apdu) {
		if (selectingApplet()) {
			return;
		}

		// The Session handles the command first. The calculator runs only when neither Session
		// step has taken it.
		if (!session.processDataIn(apdu) && !session.processCommand(apdu)) {
			calculator.processCommand(apdu);
		}
		// Runs on every command, whoever processed it.
		session.processDataOut(apdu);

		// A command nobody took is answered with SW_INS_NOT_SUPPORTED. A processed one can still
		// fail with the Session's status word.
		if (!session.isProcessed(apdu)) {
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
		short sw = session.getStatusWord(apdu);
		if (sw != ISO7816.SW_NO_ERROR) {
			ISOException.throwIt(sw);
		}

		// Send the output from OFFSET_CDATA
		short length = session.getOutputLength(apdu);
		// setOutgoing may run only once per command, so it is skipped when the APDU is already
		// outgoing.
		if (apdu.getCurrentState() < APDU.STATE_OUTGOING) {
			apdu.setOutgoing();
		}
		apdu.setOutgoingLength(length);
		// The output always starts at OFFSET_CDATA, where Calculator writes its tag.
		apdu.sendBytes(ISO7816.OFFSET_CDATA, length);
	}
}
