// Stand-in for the PLM platform: runs the business rules deployed for an opening.
package com.lanvebex.knowledge_itfs;

import java.util.List;

public interface IKweBRServices
{
	/** Receives the instances that a consolidation rule hands on. */
	interface IAccumulator
	{
		void accept(IKweInstance iInst);
	}

	/** A deployed rule: reads the context and the fact, sets outputs on the context, returns 0 or an error code. */
	interface IRule
	{
		int run(Object ctxObj, IKweInstance fact, IKweInstance context, IAccumulator accumulator, List<String> errors);
	}

	interface IErrorMessage
	{
		List<String> getErrors();
	}

	int executeComputationService(Object ctxObj, String openingID, IKweInstance fact, IKweInstance context);

	int executeConsolidationService(Object ctxObj, String openingID, IKweInstance fact, IKweInstance context, IAccumulator accumulator);

	/** @return the messages of the last run, whichever service instance ran it */
	IErrorMessage getLastErrorMessage();
}
