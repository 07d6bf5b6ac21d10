/*
 * Checks invalidateBLcache_ForODTOnly, which only one particular test method may call. After a
 * computation, the first call gives true and a second call straight after gives false. Called from
 * the other method, even with a fresh context, it throws Usage not allowed.
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.iPLMBusinessLogicsOnTypes.PLMBusinessLogicsOnTypes;
import com.lanvebex.iPLMBusinessLogicsOnTypes.TestHost;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** The one caller allowed to invalidate the BL cache, and another that is refused. */
class IPLMDictionaryTest
{
	@Test
	void testComputeNewPolicyToUse2() throws Exception
	{
		final Context ctx = TestHost.newContext();
		assertEquals(0, TestHost.compute(ctx, "Compute", "TstPart", new Object[][] {{"In", "a"}}, new Object[][] {{"Out", null}}));
		assertTrue(PLMBusinessLogicsOnTypes.invalidateBLcache_ForODTOnly(ctx));
		assertFalse(PLMBusinessLogicsOnTypes.invalidateBLcache_ForODTOnly(ctx));
	}

	@Test
	void otherCallersAreRefused()
	{
		// The refusal depends on the calling method, not on the context, since the other method in
		// this class is allowed.
		assertEquals("Usage not allowed", assertThrows(Exception.class, () -> PLMBusinessLogicsOnTypes.invalidateBLcache_ForODTOnly(TestHost.newContext())).getMessage());
	}
}
