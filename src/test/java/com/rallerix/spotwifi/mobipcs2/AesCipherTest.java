package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The default-key cipher that a server action's xkey/xcap fields use. */
@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {

	@Test
	public void defaultKeyRoundTripAndEmptyText() throws Exception {
		String hidden = AesCipher.encryptWithDefaultKey("s3cret key");
		assertNotEquals("s3cret key", hidden);
		assertEquals(0, hidden.length() % 32);
		assertEquals("s3cret key", AesCipher.decryptWithDefaultKey(hidden));
		assertEquals("", AesCipher.encryptWithDefaultKey(""));
		assertEquals("", AesCipher.decryptWithDefaultKey(""));
	}
}
