// Stand-in for the PLM platform: runs the rule deployed for an opening on the fact's type or one
// of its fathers; the example and the tests deploy their rules with deployRule.
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KweBRServices implements IKweBRServices
{
	private static final Map<String, Map<String, IRule>> _rules = new ConcurrentHashMap<>();
	private static volatile List<String> _lastErrors = Collections.emptyList();

	/** Deploys the rule of that opening for that type and the types that are a kind of it. */
	public static void deployRule(final String openingID, final String typeName, final IRule rule)
	{
		_rules.computeIfAbsent(openingID, o -> new ConcurrentHashMap<>()).put(typeName, rule);
	}

	@Override
	public int executeComputationService(final Object ctxObj, final String openingID, final IKweInstance fact, final IKweInstance context)
	{
		return run(ctxObj, openingID, fact, context, null);
	}

	@Override
	public int executeConsolidationService(final Object ctxObj, final String openingID, final IKweInstance fact, final IKweInstance context, final IAccumulator accumulator)
	{
		return run(ctxObj, openingID, fact, context, accumulator);
	}

	@Override
	public IErrorMessage getLastErrorMessage()
	{
		final List<String> myErrors = _lastErrors;
		return () -> myErrors;
	}

	private static int run(final Object ctxObj, final String openingID, final IKweInstance fact, final IKweInstance context, final IAccumulator accumulator)
	{
		final Map<String, IRule> myRules = _rules.getOrDefault(openingID, Collections.emptyMap());
		final IKweType myFactType = ((KweInstance) fact).getType();
		IRule myRule = null;
		for (IKweType myType = myFactType; myType != null && myRule == null; myType = myType.getFatherType())
			myRule = myRules.get(myType.getName());
		final List<String> myErrors = new ArrayList<>();
		final int myHR;
		if (myRule == null)
		{
			myErrors.add("No rule for opening '" + openingID + "' on type '" + myFactType.getName() + "'");
			myHR = -1;
		} else
			myHR = myRule.run(ctxObj, fact, context, accumulator, myErrors);
		_lastErrors = myErrors;
		return myHR;
	}
}
