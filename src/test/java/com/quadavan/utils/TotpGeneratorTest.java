package com.quadavan.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TotpGeneratorTest {

	/** RFC 6238 appendix B, HMAC-SHA256 with its 32-byte seed: the low six digits of 46119246 and 68084774. */
	@Test
	public void generatesTheRfc6238Sha256Codes() {
		// The second argument is the time in Unix seconds, as in the RFC table.
		String seed = "12345678901234567890123456789012";
		assertEquals("119246", TotpGenerator.generateTotp(seed, 59));
		assertEquals("084774", TotpGenerator.generateTotp(seed, 1111111109));
	}
}
