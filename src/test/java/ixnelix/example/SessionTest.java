/*
 * Drives the example applet on the simulated card through Terminal and checks the exact answer
 * bytes and status words. Before each test, putKeys makes a fresh Terminal and card, then stores
 * the card's private key for role 0 and the user's public key for role 1. The tests log in, invoke
 * the remote methods and expect refusals for wrong signatures, wrong counters and roles not listed
 * for a method. They also expect that a failed or unfinished login leaves no usable session key.
 * Terminal.counter mirrors the card's freshness counter, so a test that sets it by hand chooses
 * the counter the card sees.
 */
package ixnelix.example;

import static ixnelix.example.Terminal.bytes;
import static ixnelix.example.Terminal.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import ixnelix.server.Session;

/** The jobs of Session, run through the example applet on jcardsim as Terminal.main does. */
public class SessionTest {
	/**
	 * OK is status word 0x9000; REFUSED is 0x6982, the ISO 7816 word for a security status that is
	 * not satisfied.
	 */
	private static final byte[] OK = {(byte) 0x90, 0x00};
	private static final byte[] REFUSED = {(byte) 0x69, (byte) 0x82};
	private static final byte[] EMPTY = {};
	private static final byte USER = CalculatorApplet.ROLE_USER;
	/**
	 * Role 2 is the third of the applet's NUM_ROLES = 3 and has no key until a test puts one.
	 */
	private static final byte GUEST = (byte) 2;

	private Terminal terminal;

	@Before
	public void putKeys() {
		terminal = new Terminal();
		assertArrayEquals(OK, terminal.putKey(Session.ROLE_CARD, Terminal.TYPE_XOR_PRIVATE, Terminal.CARD_PRIVATE));
		assertArrayEquals(OK, terminal.putKey(USER, Terminal.TYPE_XOR_PUBLIC, Terminal.USER_PUBLIC));
	}

	private byte[] login(byte[] privateKey) {
		return terminal.login(USER, privateKey, Terminal.USER_PUBLIC);
	}

	@Test
	public void putKeyTakesDesKeyAndRefusesUnknownTypeOrLength() {
		// An 8-byte DES key is taken, but an unknown type 0x77 or a 5-byte DES key is refused.
		assertArrayEquals(OK, terminal.putKey(USER, Terminal.TYPE_DES, new byte[8]));
		assertArrayEquals(REFUSED, terminal.putKey(USER, (byte) 0x77, new byte[8]));
		assertArrayEquals(REFUSED, terminal.putKey(USER, Terminal.TYPE_DES, new byte[5]));
	}

	@Test
	public void loginHandsOutSessionKey() {
		byte[] answer = login(Terminal.USER_PRIVATE);
		// Expected layout: role, 1 for logged in, 8 for the length of the encrypted session key, 8
		// key bytes at 3 to 10, then the status word at 11 and 12.
		assertArrayEquals(new byte[] {USER, 1, 8}, Arrays.copyOf(answer, 3));
		assertArrayEquals(OK, Arrays.copyOfRange(answer, 11, 13));
	}

	@Test
	public void loginAnswersTwoForWrongSignatureAndZeroForEmptyBody() {
		// Signing the card's nonce with the card's private key fails the check against the user's
		// public key, so the card answers status 2 and sends no key.
		assertArrayEquals(concat(new byte[] {USER, 2}, OK), login(Terminal.CARD_PRIVATE));

		terminal.transmit(Session.INS_LOGIN, new byte[] {USER, 0, 1, 2, 3, 4, 5, 6, 7, 8});
		// A second step whose body is a single zero length byte, with no signature, gets status 0.
		assertArrayEquals(concat(new byte[] {USER, 0}, OK), terminal.transmit(Session.INS_LOGIN, new byte[] {0}));
	}

	@Test
	public void failedOrUnfinishedLoginLeavesNoRoleLoggedIn() {
		login(Terminal.USER_PRIVATE);
		login(Terminal.CARD_PRIVATE);
		byte[] answer = terminal.invoke(CalculatorApplet.ADD_SECRET, bytes((short) 23), bytes((short) 100), EMPTY, null);
		// Terminal keeps the old session key when a login fails, so a correct 123 here would mean
		// the card still used that key.
		assertNotEquals(123, terminal.result(answer, (byte) 0x13));

		login(Terminal.USER_PRIVATE);
		// Starts a new first step and never finishes it.
		terminal.transmit(Session.INS_LOGIN, new byte[] {USER, 0, 1, 2, 3, 4, 5, 6, 7, 8});
		answer = terminal.invoke(CalculatorApplet.ADD_SECRET, bytes((short) 23), bytes((short) 100), EMPTY, null);
		assertNotEquals(123, terminal.result(answer, (byte) 0x13));
	}

	@Test
	public void invocationRefusesRoleNotListedForMethod() {
		assertArrayEquals(OK, terminal.putKey(GUEST, Terminal.TYPE_XOR_PUBLIC, Terminal.USER_PUBLIC));
		terminal.login(GUEST, Terminal.USER_PRIVATE, Terminal.USER_PUBLIC);
		byte[] answer = terminal.invoke(CalculatorApplet.ADD_SECRET, bytes((short) 23), bytes((short) 100), EMPTY, null);
		assertEquals(123, terminal.result(answer, (byte) 0x13));		// role 0 in the JDF: anybody
		// ADD_SIGNED lists only role 1, so the guest's signed call gets REFUSED with no data.
		assertArrayEquals(REFUSED, terminal.invoke(CalculatorApplet.ADD_SIGNED, bytes((short) 7), EMPTY, bytes((short) 5), bytes((short) 5)));
	}

	@Test
	public void invocationWritesPlainParametersBack() {
		login(Terminal.USER_PRIVATE);
		byte[] answer = terminal.invoke(CalculatorApplet.ADD, concat(bytes((short) 20), bytes((short) 22)), EMPTY, EMPTY, null);
		// The answer is the tag 0x81, then 20 + 22 = 42 as a big-endian short, then 0x9000.
		assertArrayEquals(concat(new byte[] {(byte) 0x81, 0, 42}, OK), answer);
	}

	@Test
	public void responseEncryptsResult() {
		login(Terminal.USER_PRIVATE);
		byte[] answer = terminal.invoke(CalculatorApplet.ADD_SECRET, bytes((short) 23), bytes((short) 100), EMPTY, null);
		// The 5 bytes are the tag, 2 encrypted result bytes and the status word. answer[2] holds
		// the low byte of the ciphertext.
		assertEquals(5, answer.length);
		assertNotEquals(123, answer[2]);
		assertEquals(123, terminal.result(answer, (byte) 0x13));
	}

	@Test
	public void signedInvocationsAndResultsCarryCountersAndSignatures() {
		login(Terminal.USER_PRIVATE);

		// addSigned(signed a = 5, b = 7): call counter 1, result counter 2
		byte[] answer = terminal.invoke(CalculatorApplet.ADD_SIGNED, bytes((short) 7), EMPTY, bytes((short) 5), bytes((short) 5));
		// Return modifier 0x23 is signed but not encrypted, so the value sits at 1 and 2 and the
		// card's counter at 3. result then moves Terminal's counter to 2.
		assertEquals(2, answer[3]);
		assertEquals(12, terminal.result(answer, (byte) 0x23));

		// sum(encrypted and signed {1, 2, 4}, encrypted b = 10): call counter 3, result counter 4
		byte[] values = {3, 1, 2, 4};
		answer = terminal.invoke(CalculatorApplet.SUM, EMPTY, concat(values, bytes((short) 10)), EMPTY, values);
		// For the encrypted and signed return, byte 1 is the length 2 of the encrypted value, the
		// value sits at 2 and 3, and the counter at 4. The sum is 1 + 2 + 4 + 10 = 17.
		assertEquals(2, answer[1]);
		assertEquals(4, answer[4]);
		assertEquals(17, terminal.result(answer, (byte) 0x33));
	}

	@Test
	public void invocationRefusesWrongCounterOrSignature() {
		login(Terminal.USER_PRIVATE);
		// invoke pre-increments, so the call carries 2.
		terminal.counter = 1;		// the call carries counter 2, the card expects 1
		assertArrayEquals(REFUSED, terminal.invoke(CalculatorApplet.ADD_SIGNED, bytes((short) 7), EMPTY, bytes((short) 5), bytes((short) 5)));

		// The refused call used up no counter
		terminal.counter = 0;
		login(Terminal.USER_PRIVATE);
		byte[] answer = terminal.invoke(CalculatorApplet.ADD_SIGNED, bytes((short) 7), EMPTY, bytes((short) 5), bytes((short) 5));
		assertEquals(12, terminal.result(answer, (byte) 0x23));

		// Right counter, signature over another value
		assertArrayEquals(REFUSED, terminal.invoke(CalculatorApplet.ADD_SIGNED, bytes((short) 7), EMPTY, bytes((short) 5), bytes((short) 6)));
	}
}
