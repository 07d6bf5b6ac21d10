/*
 * Checks executeComputationServiceOnTypeBL and executeConsolidationServiceOnTypeBL against the
 * rules deployed by TestHost. It covers outputs, error codes, the cache and its key,
 * recomputation, nested calls and the management bean. Each test takes a new tenant from
 * TestHost.newContext, so its caches start empty. Whether a rule really ran is read from
 * TestHost.RUNS.
 */
package com.lanvebex.iPLMBusinessLogicsOnTypes;

import static com.lanvebex.iPLMBusinessLogicsOnTypes.TestHost.compute;
import static com.lanvebex.iPLMBusinessLogicsOnTypes.TestHost.newContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.matrixone.apps.domain.util.MqlUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Set;

import javax.management.ObjectName;

import matrix.db.Context;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PLMBusinessLogicsOnTypesTest
{
	/**
	 * Three output rows, each with its value cell still null; the service writes into the second
	 * cell.
	 */
	private static Object[][] outputs()
	{
		return new Object[][] {{"Out", null}, {"OutFlag", null}, {"OutItems", null}};
	}

	@BeforeEach
	void timeStamp()
	{
		TestHost.setTimeStamp("DataSetupTimeStamp", "1");
	}

	@Test
	void computesTheOutputsOfTheRuleOnAType()
	{
		final Object[][] outputs = outputs();
		// Other is not given, so Out is a/null/fact, with fact coming from updateFact. OutFlag is
		// the negation of Flag, true, which gives false.
		assertEquals(0, compute(newContext(), "Compute", "TstPart", new Object[][] {{"In", "a"}, {"Flag", true}, {"Items", List.of("x", "y")}}, outputs));
		assertEquals("a/null/fact", outputs[0][1]);
		assertEquals(false, outputs[1][1]);
		assertEquals(List.of("x", "y"), outputs[2][1]);
	}

	@Test
	void anInputTheContextLacksIsSkipped()
	{
		final Object[][] outputs = outputs();
		// Missing is not an attribute of TstContext; it is skipped, and the call still returns 0.
		assertEquals(0, compute(newContext(), "Compute", "TstPart", new Object[][] {{"Missing", "m"}, {"In", "a"}, {"Items", List.of()}}, outputs));
		assertEquals("a/null/fact", outputs[0][1]);
	}

	@Test
	void errorsGiveTheirCodes()
	{
		final Context ctx = newContext();
		final Object[][] outputs = outputs();
		// A type that is not in the dictionary gives -4.
		assertEquals(-4, compute(ctx, "Compute", "NoSuchType", new Object[][] {{"In", "a"}}, outputs));
		// The rule's own return code, 7, is passed through, and the outputs are left untouched.
		assertEquals(7, compute(ctx, "Fail", "TstPart", new Object[][] {{"In", "a"}}, outputs));
		assertNull(outputs[0][1]);
		// An output that the rule never sets gives -5.
		assertEquals(-5, compute(ctx, "Compute", "TstPart", new Object[][] {{"In", "a"}}, new Object[][] {{"Unset", null}}));
		final PLMBusinessLogicsOnTypes.IBuildBRArguments noContext = new PLMBusinessLogicsOnTypes.IBuildBRArguments()
		{
			@Override
			public com.lanvebex.knowledge_itfs.IKweInstance buildContext()
			{
				return null;
			}

			@Override
			public void updateFact(final com.lanvebex.knowledge_itfs.IKweInstance iFact)
			{
			}
		};
		// A builder whose context is null gives -4.
		assertEquals(-4, PLMBusinessLogicsOnTypes.executeComputationServiceOnTypeBL(ctx, noContext, "Compute", "TstPart", new Object[][] {{"In", "b"}}, outputs));
	}

	@Test
	void consolidationGathersTheDistinctValuesOfTheInstances()
	{
		final Context ctx = newContext();
		final Object[][] outputs = {{"V_Name", null}, {"V_Tags", null}};
		// The three parts have tags [x, common], [y, common] and [x, common]. V_Name gathers a
		// once, and V_Tags gathers three distinct values in no checked order.
		assertEquals(0, PLMBusinessLogicsOnTypes.executeConsolidationServiceOnTypeBL(ctx, TestHost.caller(ctx), "Gather", "TstPart",
				new Object[][] {{"In", "a"}, {"Items", List.of("x", "y", "x")}}, outputs));
		assertEquals(List.of("a"), outputs[0][1]);
		assertEquals(3, ((List<?>) outputs[1][1]).size());
		assertEquals(Set.of("x", "y", "common"), Set.copyOf((List<?>) outputs[1][1]));
	}

	/** Computes "Out" and tells whether the deployed rule ran. */
	private static boolean ran(final Context ctx, final String openingID, final Object[][] inputs)
	{
		final int before = TestHost.RUNS.get();
		final Object[][] outputs = {{"Out", null}};
		assertEquals(0, compute(ctx, openingID, "TstPart", inputs, outputs));
		// The rule ran if RUNS grew during the call.
		return TestHost.RUNS.get() > before;
	}

	@Test
	void aRepeatedCallIsAnsweredFromTheCacheOfItsTenantAndRole()
	{
		final Context ctx = newContext();
		assertTrue(ran(ctx, "Compute", new Object[][] {{"In", "a"}}));
		final Object[][] outputs = {{"Out", null}};
		final int before = TestHost.RUNS.get();
		assertEquals(0, compute(ctx, "Compute", "TstPart", new Object[][] {{"In", "a"}}, outputs));
		assertEquals(before, TestHost.RUNS.get());
		assertEquals("a/null/fact", outputs[0][1]);
		// The same tenant with another role does not share the cache, and neither does the same
		// role in another tenant.
		assertTrue(ran(new Context("user", "otherRole", ctx.getTenant()), "Compute", new Object[][] {{"In", "a"}}));
		assertTrue(ran(new Context("user", "role", ctx.getTenant() + "b"), "Compute", new Object[][] {{"In", "a"}}));
		// A different input value, or a different input name, makes a new cache key.
		assertTrue(ran(ctx, "Compute", new Object[][] {{"In", "b"}}));
		assertTrue(ran(ctx, "Compute", new Object[][] {{"Other", "a"}}));
	}

	@Test
	void aNewTimeStampNoTimeStampOrDoNotCacheRecompute()
	{
		final Context ctx = newContext();
		assertTrue(ran(ctx, "Compute", new Object[][] {{"In", "a"}}));
		TestHost.setTimeStamp("DataSetupTimeStamp", "2");
		// A new time stamp forces one recomputation; the next identical call is cached again.
		assertTrue(ran(ctx, "Compute", new Object[][] {{"In", "a"}}));
		assertFalse(ran(ctx, "Compute", new Object[][] {{"In", "a"}}));
		// NoCache sets DoNotCache to true, so its result is never kept.
		assertTrue(ran(ctx, "NoCache", new Object[][] {{"In", "a"}}));
		assertTrue(ran(ctx, "NoCache", new Object[][] {{"In", "a"}}));
		MqlUtil.PROGRAMS.remove("emxPLMDictionaryProgram");
		// With the program entry removed there is no time stamp, and every call runs the rule.
		assertTrue(ran(ctx, "Compute", new Object[][] {{"In", "c"}}));
		assertTrue(ran(ctx, "Compute", new Object[][] {{"In", "c"}}));
	}

	@Test
	void aRuleThatRunsTheSameComputationAgainGetsMinus4()
	{
		final Object[][] outputs = {{"Out", null}};
		assertEquals(0, compute(newContext(), "Loop", "TstPart", new Object[][] {{"In", "a"}}, outputs));
		// The nested call to the same computation gets -4, while the outer call returns 0.
		assertEquals("inner=-4", outputs[0][1]);
	}

	@Test
	void theMBeanDumpsTheCachesSortedAndCleansThem() throws Exception
	{
		final Context ctx = newContext();
		assertTrue(ran(ctx, "Compute", new Object[][] {{"In", "b"}}));
		assertTrue(ran(ctx, "Compute", new Object[][] {{"In", "a"}}));
		final ObjectName name = new ObjectName("com.lanvebex.iPLMBusinessLogicsOnTypes:type=PLMBusinessLogicsOnTypesMBean,name=BLTypesCacheManager");
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		final PrintStream err = System.err;
		// The dump is written to System.err, so System.err is captured here and restored in
		// finally even if invoke throws.
		System.setErr(new PrintStream(log, true));
		try
		{
			ManagementFactory.getPlatformMBeanServer().invoke(name, "dumpAllCaches", null, null);
		} finally
		{
			System.setErr(err);
		}
		final String dump = log.toString();
		final String entryA = "CKE_TYPESBL_TRACES -     [type=TstPart,op=Compute,inputs=[<In=a>]] : OK[{Out=a/null/fact}]";
		// The header of the cache names tenant_role and counts two distinct results.
		final int cache = dump.indexOf("CKE_TYPESBL_TRACES -   " + ctx.getTenant() + "_role (nb res. diff. = 2)");
		assertTrue(cache >= 0, dump);
		assertTrue(dump.indexOf(entryA, cache) > cache, dump);
		// Entries are sorted: In=a comes before In=b, even though In=b was computed first.
		assertTrue(dump.indexOf("<In=b>", cache) > dump.indexOf(entryA, cache), dump);
		ManagementFactory.getPlatformMBeanServer().invoke(name, "cleanAllCaches", null, null);
		// After cleanAllCaches the same call runs the rule again.
		assertTrue(ran(ctx, "Compute", new Object[][] {{"In", "a"}}));
	}
}
