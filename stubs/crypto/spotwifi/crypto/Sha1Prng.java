// Part of the stand-in "Crypto" provider: the JDK's SHA1PRNG behind the provider's own name.
package spotwifi.crypto;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public final class Sha1Prng extends SecureRandomSpi {

	private final SecureRandom random;

	public Sha1Prng() throws Exception {
		random = SecureRandom.getInstance("SHA1PRNG", "SUN");
	}

	@Override
	protected void engineSetSeed(byte[] seed) {
		random.setSeed(seed);
	}

	@Override
	protected void engineNextBytes(byte[] bytes) {
		random.nextBytes(bytes);
	}

	@Override
	protected byte[] engineGenerateSeed(int length) {
		return random.generateSeed(length);
	}
}
