package ixnelix.server;

import javacard.security.Key;

/**
 * Holds the key and the freshness counter of each role.
 * Role 0 (<code>Session.ROLE_CARD</code>) holds the card's own key.
 */
public class KeyStore {

	// Attributes
	private Key[] keys;						// key of each role
	/**
	 * One counter per role, all starting at 0.
	 */
	public byte[] freshnessCounters;		// freshness counter of each role

	public KeyStore(byte numRoles) {
		keys = new Key[numRoles];
		freshnessCounters = new byte[numRoles];
	}

	public Key getKey(byte role) {
		// No range check here: a role outside the store throws ArrayIndexOutOfBoundsException, and
		// a role with no key put yields null.
		return keys[role];
	}

	/**
	 * Stores the key of a role.
	 * @param role the role the key belongs to.
	 * @param key the key, <code>null</code> if none could be made.
	 * @param keyAlgorithm the algorithm the key is meant for (not checked).
	 * @return <code>false</code> if there is no key or no such role.
	 */
	public boolean setKey(byte role, Key key, byte keyAlgorithm) {
		// The role is a signed byte, so negative values are refused along with those past the last
		// role.
		if (key == null || role < 0 || role >= keys.length) {
			return false;
		}
		keys[role] = key;
		return true;
	}
}
