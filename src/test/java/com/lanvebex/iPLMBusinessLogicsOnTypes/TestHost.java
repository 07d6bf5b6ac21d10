/*
 * Provides the host's part of the setup for the tests: one PLM dictionary with PLMEntity, TstPart
 * and the TstContext interface, the rules deployed for the openings Compute, Fail, NoCache, Loop
 * and Gather, and a caller that builds the context and fills the fact. The static block runs once
 * per JVM, so every test class in the package shares these definitions and the RUNS counter.
 * newContext gives each call its own tenant, so caches and built types are not shared between
 * tests. compute and findType wrap the program entry points the way the program itself calls them.
 */
package com.lanvebex.iPLMBusinessLogicsOnTypes;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.iPLMDictionaryCoreItf.PLMDictionaryCore;
import com.lanvebex.knowledge_impls.KweBRServices;
import com.lanvebex.knowledge_impls.KweTenantTypeBuilder;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import matrix.db.Context;

/** The host's part for the tests: one dictionary, the deployed rules and a caller, as the example does. */
public final class TestHost
{
	public static final PLMDictionaryCore DICTIONARY = new IPLMDictionaryCoreFactory().getDictionary();
	/**
	 * PLMEntity with V_Name; the type builder test hangs its own classes under it.
	 */
	public static final PLMDictionaryCore.Entity ENTITY = DICTIONARY.addClass("PLMEntity", null).attribute("V_Name", 4, false);
	/**
	 * Counted by Compute, NoCache and Loop each time they really run, so the tests can tell a
	 * cache hit from a run.
	 */
	public static final AtomicInteger RUNS = new AtomicInteger();
	/**
	 * Numbers the tenants handed out by newContext: Tenant1, Tenant2 and so on.
	 */
	private static final AtomicInteger _tenants = new AtomicInteger();
	private static final IKweValueFactory vf = KweInterfacesServices.getKweValueFactory();
	private static final IKweDictionary kd = KweInterfacesServices.getKweDictionary();

	static
	{
		DICTIONARY.addClass("TstPart", ENTITY).attribute("V_Tags", 4, true);
		DICTIONARY.addInterface("TstContext", null).attribute("In", 4, false).attribute("Other", 4, false).attribute("Flag", 1, false)
			.attribute("Items", 4, true).attribute("Out", 4, false).attribute("OutFlag", 1, false).attribute("OutItems", 4, true);
		// Deployed on PLMEntity, so a TstPart fact finds it by walking up its fathers. Out joins
		// In, Other and the fact's V_Name as a string, where a missing value shows as null, for
		// example a/null/fact.
		KweBRServices.deployRule("Compute", "PLMEntity", (c, fact, context, accumulator, errors) -> {
			RUNS.incrementAndGet();
			final IKweValue flag = context.getValue(c, "Flag");
			context.setValue(c, "Out", vf.createString(c, context.getValue(c, "In") + "/" + context.getValue(c, "Other") + "/" + fact.getValue(c, "V_Name")));
			// A missing Flag counts as false, which makes OutFlag true.
			context.setValue(c, "OutFlag", vf.createBoolean(c, flag == null || !flag.booleanValue()));
			context.setValue(c, "OutItems", context.getValue(c, "Items"));
			return 0;
		});
		// Returns 7 after adding an error message, so the tests can check that the rule's own code
		// is passed through.
		KweBRServices.deployRule("Fail", "PLMEntity", (c, fact, context, accumulator, errors) -> {
			errors.add("failure");
			return 7;
		});
		KweBRServices.deployRule("NoCache", "PLMEntity", (c, fact, context, accumulator, errors) -> {
			RUNS.incrementAndGet();
			context.setValue(c, "Out", vf.createString(c, "done"));
			// The rule returns the result of setValue, which the tests expect to be 0. Setting
			// DoNotCache to true keeps the result out of the cache.
			return context.setValue(c, "DoNotCache", vf.createBoolean(c, true));
		});
		KweBRServices.deployRule("Loop", "PLMEntity", (c, fact, context, accumulator, errors) -> {
			RUNS.incrementAndGet();
			// Calls the same computation again while it is still running; that inner call gets -4,
			// which ends up in Out.
			final int inner = compute((Context) c, "Loop", "TstPart", new Object[][] {{"In", context.getValue(c, "In").stringValue()}}, new Object[][] {{"Out", null}});
			return context.setValue(c, "Out", vf.createString(c, "inner=" + inner));
		});
		// Builds one TstPart per item in Items, with V_Name taken from In and V_Tags set to the
		// item followed by common.
		KweBRServices.deployRule("Gather", "PLMEntity", (c, fact, context, accumulator, errors) -> {
			final IKweList items = (IKweList) context.getValue(c, "Items").instanceValue();
			for (int i = 1; i <= items.GetSize(); ++i)
			{
				final IKweInstance part = vf.createInstanceFromType(c, kd.findType(c, "TstPart"), null);
				final IKweValue tags = kd.findType(c, "List").createNonNullValue(c, null);
				((IKweList) tags.instanceValue()).InsertItem(1, items.GetItem(i));
				((IKweList) tags.instanceValue()).InsertItem(2, vf.createString(c, "common"));
				part.setValue(c, "V_Name", context.getValue(c, "In"));
				part.setValue(c, "V_Tags", tags);
				accumulator.accept(part);
			}
			return 0;
		});
	}

	private TestHost()
	{
	}

	/** A context of its own tenant, so that it gets caches and types of its own. */
	public static Context newContext()
	{
		// incrementAndGet gives each call a new number, so every context has a tenant, and
		// therefore caches and types, of its own.
		return new Context("user", "role", "Tenant" + _tenants.incrementAndGet());
	}

	public static void setTimeStamp(final String property, final String value)
	{
		// The program map is created again if a test has removed it.
		MqlUtil.PROGRAMS.computeIfAbsent("emxPLMDictionaryProgram", p -> new HashMap<>()).put(property, value);
	}

	/** The caller's part: a context of type TstContext, a fact named "fact". */
	public static PLMBusinessLogicsOnTypes.IBuildBRArguments caller(final Context ctx)
	{
		return new PLMBusinessLogicsOnTypes.IBuildBRArguments()
		{
			@Override
			public IKweInstance buildContext()
			{
				return vf.createInstanceFromType(ctx, kd.findType(ctx, "TstContext"), null);
			}

			@Override
			public void updateFact(final IKweInstance iFact)
			{
				// Every fact is named fact, which is why computed results end with /fact.
				iFact.setValue(ctx, "V_Name", vf.createString(ctx, "fact"));
			}
		};
	}

	public static int compute(final Context ctx, final String openingID, final String typeName, final Object[][] inputs, final Object[][] outputs)
	{
		return PLMBusinessLogicsOnTypes.executeComputationServiceOnTypeBL(ctx, caller(ctx), openingID, typeName, inputs, outputs);
	}

	/** Finds a type as the program does: inside the tenant type builder. */
	public static IKweType findType(final Context ctx, final String name)
	{
		// The one-cell array lets the lambda hand back the type it finds. Running inside
		// runWithTypeBuilder with the name of KweTenantTypeBuilderCore makes findType build
		// missing types from the dictionary; an unknown name gives null.
		final IKweType[] found = new IKweType[1];
		KweTenantTypeBuilder.runWithTypeBuilder(KweTenantTypeBuilderCore.class.getName(), ctx, () -> found[0] = kd.findType(ctx, name));
		return found[0];
	}
}
