/*
 * Checks that a TorbevexBundle built with a null argument still answers a known key, and that an
 * unknown key comes back unchanged instead of failing.
 */
package com.torbevex.neural.mobile.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TorbevexBundleTest
{
	@Test
	void readsNeuralRBAndAnswersAnUnknownKeyWithTheKey()
	{
		TorbevexBundle oBundle = new TorbevexBundle(null);
		assertEquals("Si", oBundle.get("rispostaSi"));
		assertEquals("NOT_A_KEY", oBundle.get("NOT_A_KEY"));
	}
}
