package ixnelix.server;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.framework.service.BasicService;
import javacard.security.CryptoException;
import javacard.security.DESKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacard.security.RandomData;
import javacard.security.Signature;
import javacard.security.XORKey;
import javacard.security.XORPrivateKey;
import javacard.security.XORPublicKey;

import javacardx.crypto.Cipher;

import ixnelix.Constants;

public class Session extends BasicService implements Constants {
	public static final byte INS_INVOKE = (byte) 0x38;
	public static final byte INS_LOGIN = (byte) 0x39;
	public static final byte INS_PUT_KEY = (byte) 0x40;
	public static final byte ROLE_CARD = (byte) 0x00;

	
	// Attributes
	private KeyStore keyStore;			// keys and freshness counters per role
	private byte[] jdf;					// Byte array that stores the compiled JDF
	private boolean isInvoking;			// indicates whether the encryption shall be performed in the processDataOut method
	private boolean isLoggingIn;		// indicates whether the next login command is the second step
	private RandomData randomData;		// nonce generator
	private byte[] clientRandom;		// buffer to store random number from client
	private byte[] serverRandom;		// buffer to store own random number
	private byte role;					// currently active user
	private boolean failure;
	private Signature signature;		// signature object used for all message signatures
	private Cipher cipher;
	private XORKey sessionKey;
	private short methodOffset;
	
	public Session(KeyStore keyStore, byte[] jdf) {
		this.keyStore = keyStore;
		this.jdf = jdf;
		isInvoking = false;
		isLoggingIn = false;
		randomData = RandomData.getInstance(RandomData.ALG_SECURE_RANDOM);
		clientRandom = new byte[8];
		serverRandom = new byte[8];		
	}
	
	public boolean processDataIn(APDU apdu) {
		// Reset for every command. Any failing step sets it, so processCommand and processDataOut
		// return true and skip their work.
		failure = false;
		if (getINS(apdu) == INS_INVOKE) {
			isInvoking = true;
			return decrypt(apdu);
		}
		isInvoking = false;
		return false;
	}

	public boolean processCommand(APDU apdu) {
		// Do nothing if a failure occurred in processDataIn (skip non-byte processing)
		if (failure) {
			return true;
		}

		switch (getINS(apdu)) {
			case INS_LOGIN:
				return login(apdu);
			case INS_PUT_KEY:
				return putKey(apdu);
			default :
				return false;
		}
	}
	
	private boolean login(APDU apdu) {
		byte buffer[] = apdu.getBuffer();

		// First authentication step (CLA, INS, P1, P2, Lc, role, ?, nonce)
		if (!isLoggingIn) {
			signature = Signature.getInstance((byte) 0, false);

			// Set now so the next login command is taken as the second step, whatever it carries.
			isLoggingIn = true;

			apdu.setIncomingAndReceive();

			short offset = ISO7816.OFFSET_CDATA;

			// The role is taken from the first data byte and is only checked in the second step,
			// against a signature under that role's key.
			role = buffer[offset];
			// Skip the role and the byte following it
			offset += 2;

			// Copy nonce
			Util.arrayCopy(buffer, offset, clientRandom, (short) 0, (short) 8);

			// Clear this flag so that the processDataOut method will not perform the encryption
			isInvoking = false;

			// 18 bytes = nonce length byte + 8-byte nonce + signature length byte + signature,
			// which leaves 8 bytes for the signature.
			apdu.setOutgoing();

			// Expect a 18 byte long output (cleartext)
			setOutputLength(apdu, (short) 18);

			// Set seed for nonce
			randomData.setSeed(clientRandom, (short) 0, (short) 8);

			// Calculate nonce
			randomData.generateData(serverRandom, (short) 0, (short) 8);

			// Format of output data:
			// SRNG_LEN | SRNG | SIG_LEN | SIG

			offset = ISO7816.OFFSET_CDATA;

			// Put random nonce into buffer
			buffer[offset] = (byte) serverRandom.length;
			offset++;
			Util.arrayCopy(serverRandom, (short) 0, buffer, offset, (short) serverRandom.length);
			offset += serverRandom.length;

			// Put signature on client's random nonce into buffer
			buffer[offset] = (byte) Signature.SIGNATURE_LENGTH;
			offset++;
			
			// Create signature on client's random nonce
			signature.init(keyStore.getKey(ROLE_CARD), Signature.MODE_SIGN);
			signature.sign(clientRandom, (short) 0, (short) 8, buffer, offset);		
			
			return succeed(apdu);
		} else {
			// Second authentication step (CLA, INS, P1, P2, Lc, signatureLen, signature)
			isLoggingIn = false;

			apdu.setIncomingAndReceive();

			short offset = ISO7816.OFFSET_CDATA;

			short bodyLength = buffer[offset];

			// A zero length means no client signature. The reply is [role, 0] and the session
			// falls back to ROLE_CARD.
			if (bodyLength > 0) {
				signature.init(keyStore.getKey(role), Signature.MODE_VERIFY);
				
				apdu.setOutgoing();

				short outgoingOffset = ISO7816.OFFSET_CDATA;

				buffer[outgoingOffset++] = role; // carry on role for encrypt(...)

				// The client's signature starts right after its length byte, so writing the role
				// over that length byte above does not disturb it.
				if (signature.verify(serverRandom, (short) 0, (short) 8, buffer, outgoingOffset, Signature.SIGNATURE_LENGTH)) {
					buffer[outgoingOffset++] = (byte) 1;

					// Client signature is valid - generate session key
					buffer[outgoingOffset++] = XORKey.KEYLENGTH;
					byte keyData [] = JCSystem.makeTransientByteArray(XORKey.KEYLENGTH, JCSystem.CLEAR_ON_RESET);
					randomData.generateData(keyData, (short) 0, XORKey.KEYLENGTH);
					sessionKey = new XORKey();
					sessionKey.setKey(keyData, (short) 0);	
					// The reply is role, 1, key length and the session key encrypted under the
					// role's key: 3 + KEYLENGTH bytes.
					setOutputLength(apdu, (short) (3 + XORKey.KEYLENGTH));
					
					// Encrypt session key
					cipher = Cipher.getInstance((byte) 0, false);
					cipher.init(keyStore.getKey(role), Cipher.MODE_ENCRYPT);
					cipher.doFinal(keyData, (short) 0, XORKey.KEYLENGTH, buffer, outgoingOffset);
					
					// The cipher stays initialised with the session key so decrypt can decrypt the
					// confidential section of later invoke commands.
					cipher.init(sessionKey, Cipher.MODE_ENCRYPT);	// Prepare cipher for data encryption
				} else {
					// A bad signature replies [role, 2] and drops back to ROLE_CARD, so decrypt
					// then passes invoke commands on undecrypted.
					setOutputLength(apdu, (short) (2));
					buffer[outgoingOffset++] = (byte) 2;
					role = ROLE_CARD;
				}
			} else {
				apdu.setOutgoing();

				short outgoingOffset = ISO7816.OFFSET_CDATA;

				setOutputLength(apdu, (short) (2));
				buffer[outgoingOffset++] = role;
				buffer[outgoingOffset++] = (byte) 0;
				role = ROLE_CARD;
			}
			
			// Each login allocates a new signature, cipher, key and array, so unreferenced ones
			// from earlier logins can be reclaimed.
			JCSystem.requestObjectDeletion();

			return succeed(apdu);
		}
	}

	private boolean putKey(APDU apdu) {
		isInvoking = false;

		byte[] buffer = apdu.getBuffer();

		apdu.setIncomingAndReceive();

		short offset = ISO7816.OFFSET_CDATA;

		byte role = buffer[offset++];
		byte keyAlgorithm = buffer[offset++];
		byte keyType = buffer[offset++];
		// Data layout: role, algorithm, type, key length in bytes (times 8 for DES), then the key
		// bytes.
		byte keyLength = buffer[offset++];

		Key key;

		try {
			switch (keyType) {
				case (byte) 0x88:
					key = new XORPrivateKey(buffer, offset, keyLength);
					break;
				case (byte) 0x89:
					key = new XORPublicKey(buffer, offset, keyLength);
					break;
				case KeyBuilder.TYPE_DES:
					key = KeyBuilder.buildKey(keyType, (short) (keyLength * 8), false);
					((DESKey) key).setKey(buffer, offset);
					break;
				default:
					// An unknown type hands null to the key store. A refused key or a
					// CryptoException sets failure, so the later stages leave the command alone.
					key = null;
			}

			if (keyStore.setKey(role, key, keyAlgorithm)) {
				setOutputLength(apdu, (short) 0);
			} else {
				failure = true;
				return fail(apdu, ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
			}
		} catch (CryptoException e) {
			failure = true;
			return fail(apdu, ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}

		return succeed(apdu);
	}

	private boolean decrypt(APDU apdu) {
		byte[] buffer = apdu.getBuffer();

		// 1. Extract the parameter sections of the request
		//____________________________________________________________________________________________________________________________________________

		// Nothing to decrypt while no role is logged in
		if (role == ROLE_CARD || isLoggingIn) {
			// While no role is logged in or a login is half done, the command passes on untouched
			// and its data is not received here.
			JCSystem.requestObjectDeletion();
			return false;
		}
		
		// Each section is a length byte followed by its data. The freshness byte then stands
		// alone, and the signature again has a length byte. With section lengths 2, 8 and 1, the
		// freshness byte sits at 23 and the signature starts at 25.
		apdu.setIncomingAndReceive();

		// The method ID is at offsets 7 and 8, the parameter sections follow
		short offset = 9;

		// Format of incoming data: [uncrypt] [crypt] [authentic] [freshness] [signature]
		byte uncryptLength = buffer[offset];
		offset++;
		short uncryptOffset = offset;
		offset += uncryptLength;

		byte cryptLength = buffer[offset];
		offset++;
		short cryptOffset = offset;
		offset += cryptLength;

		byte authenticLength = buffer[offset];
		offset++;
		short authenticOffset = offset;
		offset += authenticLength;

		byte freshness = buffer[offset];
		offset++;

		byte signatureLength = buffer[offset];
		offset++;
		offset += signatureLength;

		// Make 0 length if no size
		byte uncrypt[] = JCSystem.makeTransientByteArray(uncryptLength, JCSystem.CLEAR_ON_RESET);
		// Every section is copied out here because step 5 rewrites the buffer from offset 9 and
		// would otherwise overwrite unread section data.
		if (uncryptLength > 0)
			Util.arrayCopy(buffer, uncryptOffset, uncrypt, (short) 0, uncryptLength);

		byte crypt[] = JCSystem.makeTransientByteArray(cryptLength, JCSystem.CLEAR_ON_RESET);
		short cryptReadOffset = 0;
		if (cryptLength > 0)
			cryptReadOffset = cipher.doFinal(buffer, cryptOffset, cryptLength, crypt, (short) 0);

		// Make 0 length if no size
		byte authentic[] = JCSystem.makeTransientByteArray(authenticLength, JCSystem.CLEAR_ON_RESET);
		if (authenticLength > 0)
			Util.arrayCopy(buffer, authenticOffset, authentic, (short) 0, authenticLength);

		// Make 0 length if no size
		byte receivedSignature[] = JCSystem.makeTransientByteArray(signatureLength, JCSystem.CLEAR_ON_RESET);
		if (signatureLength > 0)
			Util.arrayCopy(buffer, (short) (offset - signatureLength), receivedSignature, (short) 0, signatureLength);

		// 2. Parse JDF signature definition
		//____________________________________________________________________________________________________________________________________________
		
		short jdfOffset = 0;

		boolean isSigned = false;
		
		byte numMethods = jdf[jdfOffset++];			// JDF contains multiple methods

		// Iterate through all methods of JDF and find the invoked method
		for (byte i = 0; i < numMethods; i++) {
			// Skip methods whose ID does not match
			if (jdf[jdfOffset] != buffer[7] || jdf[jdfOffset + 1] != buffer[8]) {
				jdfOffset+=2;
				// Skips a method whose ID does not match. The byte here is the role count, and +2
				// passes it and the return modifier, so the next line reads the argument count. A
				// method with 2 roles and 3 arguments spans 2+1+2+1+1+3 = 10 bytes.
				jdfOffset+=jdf[jdfOffset]+2;
				jdfOffset+=jdf[jdfOffset]+1;
				continue;
			}
			// Stored so encrypt can find this method's return modifier when the response comes
			// back.
			methodOffset = jdfOffset;
			jdfOffset+=2;
							
			// 3. Evaluate the role section of the JDF
			//____________________________________________________________________________________________________________________________________________
			
			byte numRoles = jdf[jdfOffset++];					// Number of roles that are allowed to access the method

			// Method either has no roles assigned, or any role matches the currently active session's role
			boolean permitted = (numRoles==0);	
			isSigned = (numRoles!=0);
			for (byte j = 0; j < numRoles; j++) {				// For each role...
				byte crole = jdf[jdfOffset];			// ...get currently iterated role
				
				// A method is open to the active role when it lists no roles, lists that role, or
				// lists ANYBODY.
				permitted = permitted | (crole == role) | (crole == ANYBODY);	// 0 matches any role
				// The role list alone demands a signature only when it is non-empty and has no
				// ANYBODY entry.
				isSigned = isSigned & (jdf[jdfOffset++] != ANYBODY);
			}

			if (!permitted) {
				failure = true;
				return fail(apdu, ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
			}
			
			byte retvalModifier = jdf[jdfOffset++];

			// 4. Check signature: If method needs to be signed, copy header into signature's verify area
			//____________________________________________________________________________________________________________________________________________
			
			byte argNum = jdf[jdfOffset++];					// Number of collected arguments for operation
			
			// Read positions within the extracted parameter sections
			short uncryptPos = 0;
			short authenticPos = 0;
			short cryptPos = 0;
			
			// Check if method or parameters indicate need for signature
			isSigned = isSigned | ((retvalModifier & SECURITY_AUTHENTIC) == SECURITY_AUTHENTIC);

			for (byte k = 0; k < argNum; k++) {
				isSigned = isSigned | ((jdf[jdfOffset + k] & SECURITY_AUTHENTIC) == SECURITY_AUTHENTIC);
			}

			// If signature is needed, copy header
			if (isSigned) {
				signature.init(keyStore.getKey(role), Signature.MODE_VERIFY);
				signature.update(buffer, (short) 7, (short) 2);
				
				// Check freshness counter
				if ((byte)(keyStore.freshnessCounters[role] + 1) == freshness) {
					keyStore.freshnessCounters[role]++;
					signature.update(keyStore.freshnessCounters, (short) role, (short) 1);
				} else {
					failure = true;
					return fail(apdu, ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
				}
			}
			
			offset = 9;

			// 5. Copy the parameters back into the APDU buffer
			//____________________________________________________________________________________________________________________________________________

			for (byte k = 0; k < argNum; k++) {
				isSigned = isSigned | ((jdf[jdfOffset + k] & SECURITY_AUTHENTIC) == SECURITY_AUTHENTIC);

				short dataLen = 0;

				// Low three bits: size of a parameter element
				switch ((byte) (jdf[jdfOffset + k] & 7)) {
					case TYPE_BYTE:
					case TYPE_BOOLEAN:	
						dataLen = 1;
						break;
					case TYPE_SHORT:
						dataLen = 2;
						break;
					case TYPE_INT:
						dataLen = 4;
						break;
					default:
						dataLen = 0;
						break;
				}
	
				// Upper four bits: protection of the parameter
				switch ((byte) (jdf[jdfOffset + k] & 0xF0)) {
					case SECURITY_PLAIN:		// Not encrypted
						// If element is an array get arrayLen
						if ((jdf[jdfOffset + k] & TYPE_ARRAY) == TYPE_ARRAY) {
							// An array starts with its element count, and the length includes that
							// count byte: a short array of 3 gives 2*3+1 = 7 bytes.
							dataLen = (short) (dataLen * uncrypt[uncryptPos] + 1);
						}
		
						// Copy parameter into the APDU buffer
						Util.arrayCopy(uncrypt, uncryptPos, buffer, offset, dataLen);

						uncryptPos += dataLen;

						break;
					case SECURITY_CONFIDENTIAL:		// Encrypted
						// If element is an array get arrayLen
						if ((jdf[jdfOffset + k] & TYPE_ARRAY) == TYPE_ARRAY) {
							dataLen = (short) (dataLen * crypt[cryptPos] + 1);
						}
		
						// Copy parameter into the APDU buffer
						Util.arrayCopy(crypt, cryptPos, buffer, offset, dataLen);

						cryptPos += dataLen;

						break;
					case SECURITY_AUTHENTIC:		// Signed
						// If element is an array get arrayLen
						if ((jdf[jdfOffset + k] & TYPE_ARRAY) == TYPE_ARRAY) {
							dataLen = (short) (dataLen * authentic[authenticPos] + 1);
						}
						
						// Copy parameter into the APDU buffer and update signature
						Util.arrayCopy(authentic, authenticPos, buffer, offset, dataLen);
						signature.update(authentic, authenticPos, dataLen);

						authenticPos += dataLen;

						break;
					case SECURITY_CONFIDENTIAL_AUTHENTIC:		// Signed and encrypted
						// If element is an array get arrayLen
						if ((jdf[jdfOffset + k] & TYPE_ARRAY) == TYPE_ARRAY) {
							dataLen = (short) (dataLen * crypt[cryptPos] + 1);
						}
		
						// Copy parameter into the APDU buffer and update signature
						Util.arrayCopy(crypt, cryptPos, buffer, offset, dataLen);
						signature.update(crypt, cryptPos, dataLen);

						cryptPos += dataLen;

						break;
					default:
						break;
				}
				
				offset += dataLen;
			}

			jdfOffset += argNum;
		}
							
		// Perform signature check
		if (isSigned && !signature.verify(null, (short) 0, (short) 0, receivedSignature, (short) 0, signatureLength)) {
			failure = true;
			return fail(apdu, ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}
			
		// Set length byte to the size of the rewritten body
		buffer[ISO7816.OFFSET_LC] = (byte) (4 + uncryptLength + cryptReadOffset + authenticLength);

		JCSystem.requestObjectDeletion(); 
		
		// Returning false lets the rewritten command go on to its handler.
		return false;
	}

	private boolean encrypt(APDU apdu) {
		byte[] buffer = apdu.getBuffer();

		// Seek the method modifier: skip method ID and role list
		short offset = methodOffset;
		offset += 2;

		offset += 1 + jdf[offset];

		// Modifier describing the return value
		byte retvalModifier = jdf[offset];

		short retvalLen = 0; 

		// Low three bits: size of the return value
		switch ((byte) (retvalModifier & 7)) {
			case TYPE_BYTE:
			case TYPE_BOOLEAN:
				retvalLen = 1;
				break;
				
			case TYPE_SHORT:
				retvalLen = 2;
				break;
				
			case TYPE_INT:
				retvalLen = 4;
				break;
				
			default:
				retvalLen = 0;
				break;
		}
		
		// Array return values carry their element count at offset 6
		if ((retvalModifier & TYPE_ARRAY) != 0) {
			// Like array parameters, the length includes the count byte.
			retvalLen = (short) (retvalLen * buffer[6]+1);
		}
		
		byte data [] = JCSystem.makeTransientByteArray(retvalLen, JCSystem.CLEAR_ON_RESET);
		Util.arrayCopy(buffer, (short) 6,data,(short)0,retvalLen);
		
		
		// 1. Do something depending whether return type is encrypted or not
		//__________________________________________________________
		offset = (short) 6;
		
		// Response forms from offset 6: plain value; ciphertext; value, counter and signature; or
		// ciphertext length, ciphertext, counter and a signature over the plaintext.
		switch ((byte) (retvalModifier & 0xF0)) {	// Upper four bits: protection of the return value
			case SECURITY_PLAIN:
					// Case: 	return value is not encrypted
					offset += retvalLen;
					break;
					
			case SECURITY_CONFIDENTIAL:
					// Case: 	return value is encrypted
					cipher.init(sessionKey, Cipher.MODE_ENCRYPT);

					offset += cipher.doFinal(data, (short)0, retvalLen, buffer, offset);
					
					break;

			case SECURITY_AUTHENTIC:
					// Case: 	return value is signed
					signature.init(keyStore.getKey(ROLE_CARD), Signature.MODE_SIGN);

					// Increment freshness cnt and add to signature
					keyStore.freshnessCounters[role]++;
					signature.update(keyStore.freshnessCounters, (short) role, (short) 1);
			
					offset += retvalLen;
					
					buffer[offset++] = keyStore.freshnessCounters[role];
	
					offset += signature.sign(data, (short) 0, retvalLen,buffer, offset);
					
					break;

			case SECURITY_CONFIDENTIAL_AUTHENTIC:
					// Case: return value is encrypted and signed
					cipher.init(sessionKey, Cipher.MODE_ENCRYPT);
					signature.init(keyStore.getKey(ROLE_CARD), Signature.MODE_SIGN);
					
					short retvalLen4encr = cipher.doFinal(data, (short) 0, retvalLen,	buffer, (short) (offset + 1));
					buffer[offset++] = (byte) retvalLen4encr;
					
					offset += retvalLen4encr;

					// Increment freshness cnt and add to signature
					keyStore.freshnessCounters[role]++;
					signature.update(keyStore.freshnessCounters, (short) role, (short) 1);
		
					buffer[offset++] = keyStore.freshnessCounters[role];

					// Create signature of return data
					offset += signature.sign(data, (short) 0,(short) data.length, buffer, offset);
					break;

			default:
					break;
		}
		
		// The length counts from OFFSET_CDATA, so it includes the tag byte at offset 5.
		setOutputLength(apdu, (short) (offset - ISO7816.OFFSET_CDATA));
			
		JCSystem.requestObjectDeletion(); 
		
		// Response data has been prepared
		return true;
	}

	public boolean processDataOut(APDU apdu) {
		// Do nothing if a failure occurred earlier
		if (failure) {
			return true;
		}

		byte buffer[] = apdu.getBuffer();
		
		// Only rewrite the response of a method invocation
		if (isInvoking & buffer[2] == (byte) 0x90 && buffer[3] == 0 && buffer[ISO7816.OFFSET_CDATA] == NORMAL_TAG) {
			return encrypt(apdu);
		}

		return false;
	}

}
