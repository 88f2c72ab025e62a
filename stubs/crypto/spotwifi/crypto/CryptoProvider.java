// Stand-in for the "Crypto" security provider of older Android platforms, which AesCipher's old
// method asks for SHA1PRNG. It registers one service, SecureRandom.SHA1PRNG, that hands on to the
// JDK's own SHA1PRNG. Registered through the host's security configuration (java.security).
package spotwifi.crypto;

import java.security.Provider;

public final class CryptoProvider extends Provider {

	public CryptoProvider() {
		super("Crypto", "1.0", "SHA1PRNG handed on to the JDK's");
		put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
	}
}
