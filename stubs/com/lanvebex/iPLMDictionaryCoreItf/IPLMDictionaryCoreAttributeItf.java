// Stand-in for the PLM platform: an attribute of the PLM dictionary.
package com.lanvebex.iPLMDictionaryCoreItf;

import matrix.db.Context;

public interface IPLMDictionaryCoreAttributeItf
{
	String getName();

	/** @return the type code: 1 Boolean, 2 Integer, 3 Real, 4 String, 9 Date, others are not mapped */
	int getType(Context context);

	boolean isMultiValuated(Context context);
}
