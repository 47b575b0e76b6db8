package ixnelix.example;

import javacard.framework.AID;
import javacard.security.Signature;
import javacard.security.XORKey;
import javacard.security.XORPrivateKey;
import javacard.security.XORPublicKey;

import com.licel.jcardsim.base.Simulator;
import com.licel.jcardsim.utils.AIDUtil;

import javacardx.crypto.Cipher;

import ixnelix.Constants;
import ixnelix.server.Session;

/**
 * The terminal's part of the example: it installs the example applet on
 * jcardsim's simulated card, puts keys, logs in and invokes remote methods.
 */
public class Terminal {
	/**
	 * These type codes match getType of XORPrivateKey and XORPublicKey.
	 */
	public static final byte TYPE_XOR_PRIVATE = (byte) 0x88;
	public static final byte TYPE_XOR_PUBLIC = (byte) 0x89;
	public static final byte TYPE_DES = (byte) 0x03;

	// The card's key pair (role 0) and the user's (role 1): public[i] = private[2i] ^ private[2i+1]
	public static final byte[] CARD_PRIVATE = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x08,
		0x19, 0x2A, 0x3B, 0x4C, 0x5D, 0x6E, 0x7F, 0x10};
	/**
	 * Each byte is the xor of a pair of private bytes, for example 0x11 ^ 0x22 = 0x33 and 0x33 ^
	 * 0x44 = 0x77.
	 */
	public static final byte[] CARD_PUBLIC = {0x33, 0x77, 0x33, 0x7F, 0x33, 0x77, 0x33, 0x6F};
	public static final byte[] USER_PRIVATE = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, 0x0A, 0x1B, 0x2C,
		0x3D, 0x4E, 0x5F, 0x60, 0x71, 0x02, 0x13, 0x24};
	public static final byte[] USER_PUBLIC = {0x22, 0x22, (byte) 0x83, 0x37, 0x73, 0x3F, 0x73, 0x37};

	private static final byte[] NONCE = {1, 2, 3, 4, 5, 6, 7, 8};

	// Attributes
	private Simulator simulator;
	private XORPublicKey cardKey;		// checks the card's signatures
	private Signature signature;		// signs the calls and checks the card's signatures
	private XORPrivateKey roleKey;		// signs for the logged in role
	private Cipher cipher;
	private XORKey sessionKey;
	/**
	 * Starts at 0 and is advanced once by each signed call and once by each checked signed result.
	 * As a byte it wraps after 127.
	 */
	byte counter;						// freshness counter of the role, as the card keeps it
	boolean trace;						// print each command and answer

	public Terminal() {
		// The simulated card supports object deletion (Session requests it)
		System.setProperty("com.licel.jcardsim.object_deletion_supported", "1");
		simulator = new Simulator();
		AID aid = AIDUtil.create("F0000000010001");
		simulator.installApplet(aid, CalculatorApplet.class);
		simulator.selectApplet(aid);
		cardKey = new XORPublicKey(CARD_PUBLIC, (short) 0, (short) CARD_PUBLIC.length);
		signature = Signature.getInstance((byte) 0, false);
		cipher = Cipher.getInstance(Cipher.ALG_XOR, false);
	}

	/** Sends a command (CLA 0x80, P1 = P2 = 0) and returns its answer: data and status word. */
	public byte[] transmit(byte ins, byte[] data) {
		// Lc is one byte, so data longer than 255 bytes wraps. P1 and P2 stay 0 and no Le is sent.
		byte[] command = new byte[5 + data.length];
		command[0] = (byte) 0x80;
		command[1] = ins;
		command[4] = (byte) data.length;
		System.arraycopy(data, 0, command, 5, data.length);
		byte[] answer = simulator.transmitCommand(command);
		if (trace) {
			System.out.println("  > " + hex(command));
			System.out.println("  < " + hex(answer));
		}
		return answer;
	}

	/** Puts a key for a role: role, key algorithm, key type, key length, key bytes. */
	public byte[] putKey(byte role, byte keyType, byte[] key) {
		return transmit(Session.INS_PUT_KEY, concat(new byte[] {role, Cipher.ALG_XOR, keyType, (byte) key.length}, key));
	}

	/**
	 * Logs in as a role in two steps: checks the card's signature on the
	 * terminal's nonce, signs the card's nonce with the role's private key
	 * and decrypts the session key with the role's public key.
	 * @return the answer of the second step.
	 */
	public byte[] login(byte role, byte[] privateKey, byte[] publicKey) {
		// Step one sends the role, a 0 and the terminal's nonce. The answer carries the card's
		// nonce at offsets 1 to 8 and its signature on our nonce at 10 to 17.
		byte[] answer = transmit(Session.INS_LOGIN, concat(new byte[] {role, 0}, NONCE));
		signature.init(cardKey, Signature.MODE_VERIFY);
		if (!signature.verify(NONCE, (short) 0, (short) 8, answer, (short) 10, (short) 8)) {
			throw new SecurityException("the card's signature on the nonce is wrong");
		}

		// Step two sends a length byte of 8, then the role's signature on the card's nonce.
		byte[] signed = new byte[9];
		signed[0] = 8;
		roleKey = new XORPrivateKey(privateKey, (short) 0, (short) privateKey.length);
		signature.init(roleKey, Signature.MODE_SIGN);
		signature.sign(answer, (short) 1, (short) 8, signed, (short) 1);
		answer = transmit(Session.INS_LOGIN, signed);

		// A status of 1 means logged in. 2 means the signature was refused and 0 an empty body.
		// Only on 1 does the answer carry a length of 8 at offset 2 and the encrypted session key
		// at 3 to 10.
		if (answer[1] == 1) {
			byte[] key = new byte[8];
			cipher.init(new XORPublicKey(publicKey, (short) 0, (short) publicKey.length), Cipher.MODE_DECRYPT);
			cipher.doFinal(answer, (short) 3, (short) 8, key, (short) 0);
			sessionKey = new XORKey();
			sessionKey.setKey(key, (short) 0);
		}
		return answer;
	}

	/**
	 * Invokes a remote method of the example's object (ID 1). The sections hold
	 * the parameters as the method's JDF entry places them; crypt is encrypted
	 * here with the session key. A signed call passes its signed parameters in
	 * order and carries the next freshness counter and a signature.
	 */
	public byte[] invoke(byte method, byte[] uncrypt, byte[] crypt, byte[] authentic, byte[] signed) {
		// Object ID 1 and the method ID, each as a big-endian short.
		byte[] header = {0, 1, 0, method};
		byte[] encrypted = new byte[crypt.length];
		// Needs a prior successful login: with no session key, init throws even when crypt is
		// empty.
		cipher.init(sessionKey, Cipher.MODE_ENCRYPT);
		cipher.doFinal(crypt, (short) 0, (short) crypt.length, encrypted, (short) 0);

		// An unsigned call sends counter 0 and signature length 0.
		byte[] trailer = {0, 0};
		if (signed != null) {
			trailer = new byte[10];
			// Pre-incremented, so the first signed call after a counter of 0 carries 1.
			trailer[0] = ++counter;
			trailer[1] = 8;
			signature.init(roleKey, Signature.MODE_SIGN);
			// The signature covers the method ID, then the counter, then the signed parameters in
			// that order.
			signature.update(header, (short) 2, (short) 2);
			signature.update(trailer, (short) 0, (short) 1);
			signature.sign(signed, (short) 0, (short) signed.length, trailer, (short) 2);
		}
		// Order is header, three length-prefixed sections, trailer.
		return transmit(Session.INS_INVOKE, concat(header, section(uncrypt), section(encrypted), section(authentic), trailer));
	}

	/**
	 * Decodes a short return value as the method's return modifier says:
	 * decrypts it, and checks the card's signature and the freshness counter.
	 */
	public short result(byte[] answer, byte modifier) {
		byte[] value = new byte[2];
		// Offset 0 holds the tag.
		short offset = 1;
		if ((modifier & Constants.SECURITY_CONFIDENTIAL) != 0) {
			if ((modifier & Constants.SECURITY_AUTHENTIC) != 0) {
				offset++;		// length of the encrypted value
			}
			cipher.init(sessionKey, Cipher.MODE_DECRYPT);
			cipher.doFinal(answer, offset, (short) 2, value, (short) 0);
		} else {
			System.arraycopy(answer, offset, value, 0, 2);
		}
		offset += 2;

		if ((modifier & Constants.SECURITY_AUTHENTIC) != 0) {
			// The card's counter must be exactly one past ours. The first signed call carries 1,
			// so its result carries 2.
			if (answer[offset] != (byte) (counter + 1)) {
				throw new SecurityException("the card's freshness counter is wrong");
			}
			// Advanced before the signature check, so a refused signature still uses up this
			// counter.
			counter++;
			signature.init(cardKey, Signature.MODE_VERIFY);
			// The card signs the counter byte, then the plain value.
			signature.update(answer, offset, (short) 1);
			if (!signature.verify(value, (short) 0, (short) 2, answer, (short) (offset + 1), Signature.SIGNATURE_LENGTH)) {
				throw new SecurityException("the card's signature on the result is wrong");
			}
		}
		// Big-endian, matching Util.getShort on the card.
		return (short) (((value[0] & 0xFF) << 8) | (value[1] & 0xFF));
	}

	private static byte[] section(byte[] bytes) {
		// One length byte, so a section over 255 bytes gets a wrapped length.
		return concat(new byte[] {(byte) bytes.length}, bytes);
	}

	static byte[] concat(byte[]... parts) {
		int length = 0;
		for (byte[] part : parts) {
			length += part.length;
		}
		byte[] all = new byte[length];
		length = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, all, length, part.length);
			length += part.length;
		}
		return all;
	}

	static byte[] bytes(short value) {
		return new byte[] {(byte) (value >> 8), (byte) value};
	}

	static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02X ", b));
		}
		return text.toString().trim();
	}

	/** Runs the example: puts the keys, logs in and invokes two methods. */
	public static void main(String[] args) {
		Terminal terminal = new Terminal();
		terminal.trace = true;
		byte[] empty = {};

		System.out.println("Put the card's XOR private key (role 0)");
		terminal.putKey(Session.ROLE_CARD, TYPE_XOR_PRIVATE, CARD_PRIVATE);
		System.out.println("Put the user's XOR public key (role 1)");
		terminal.putKey(CalculatorApplet.ROLE_USER, TYPE_XOR_PUBLIC, USER_PUBLIC);

		System.out.println("Log in as role 1 (the card's signature on the nonce is checked)");
		byte[] answer = terminal.login(CalculatorApplet.ROLE_USER, USER_PRIVATE, USER_PUBLIC);
		byte[] key = new byte[8];
		terminal.sessionKey.getKey(key, (short) 0);
		System.out.println("  logged in: " + (answer[1] == 1) + ", session key " + hex(key));

		System.out.println("Invoke add(20, 22): plain parameters and result");
		answer = terminal.invoke(CalculatorApplet.ADD, concat(bytes((short) 20), bytes((short) 22)), empty, empty, null);
		// 0x03 and 0x13 are the return modifiers that the JDF gives ADD and ADD_SECRET.
		System.out.println("  add(20, 22) = " + terminal.result(answer, (byte) 0x03));

		System.out.println("Invoke addSecret(100, 23): encrypted parameter a and result");
		// For addSecret, a = 100 goes in the encrypted section and b = 23 in the plain one.
		answer = terminal.invoke(CalculatorApplet.ADD_SECRET, bytes((short) 23), bytes((short) 100), empty, null);
		System.out.println("  addSecret(100, 23) = " + terminal.result(answer, (byte) 0x13));
	}
}
