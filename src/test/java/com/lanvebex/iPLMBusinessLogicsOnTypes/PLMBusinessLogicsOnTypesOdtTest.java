/*
 * Checks two things: the COMPUTATIONS_NUMBER status, which counts the rules actually run, and that
 * the cache follows the time stamp suffixed with ADL_ODT_UUID. Two identical calls run the rule
 * once. Changing that suffixed time stamp forces one more run.
 */
package com.lanvebex.iPLMBusinessLogicsOnTypes;

import static com.lanvebex.iPLMBusinessLogicsOnTypes.TestHost.compute;
import static com.lanvebex.iPLMBusinessLogicsOnTypes.TestHost.setTimeStamp;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own, with ODT_LOG_NAME and ADL_ODT_UUID set by the build. */
class PLMBusinessLogicsOnTypesOdtTest
{
	private static int computations()
	{
		// The counter may not exist before the first computation, and then 0 is returned.
		final AtomicInteger number = (AtomicInteger) PLMBusinessLogicsOnTypes.getStatus_ForODTOnly().get("COMPUTATIONS_NUMBER");
		return (number == null) ? 0 : number.get();
	}

	@Test
	void countsTheComputationsRunAndReadsTheTimeStampOfTheRun()
	{
		final Context ctx = TestHost.newContext();
		final String runTimeStamp = "DataSetupTimeStamp_" + System.getenv("ADL_ODT_UUID");
		setTimeStamp("DataSetupTimeStamp", "1");
		setTimeStamp(runTimeStamp, "1");
		final Object[][] inputs = {{"In", "a"}};
		assertEquals(0, compute(ctx, "Compute", "TstPart", inputs, new Object[][] {{"Out", null}}));
		assertEquals(0, compute(ctx, "Compute", "TstPart", inputs, new Object[][] {{"Out", null}}));
		// The second identical call comes from the cache, so the count stays at 1.
		assertEquals(1, computations());
		// Only the suffixed time stamp changes; the plain one stays at 1, and the rule runs again.
		setTimeStamp(runTimeStamp, "2");
		assertEquals(0, compute(ctx, "Compute", "TstPart", inputs, new Object[][] {{"Out", null}}));
		assertEquals(2, computations());
	}
}
