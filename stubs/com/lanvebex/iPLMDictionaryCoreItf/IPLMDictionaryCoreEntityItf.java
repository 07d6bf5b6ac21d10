// Stand-in for the PLM platform: a class, interface or relation class of the PLM dictionary.
package com.lanvebex.iPLMDictionaryCoreItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryCoreEntityItf
{
	String getName();

	/** @return the parent entity, or null */
	IPLMDictionaryCoreEntityItf getParent(Context context) throws MatrixException;

	List<IPLMDictionaryCoreAttributeItf> getAttributes(Context context, boolean inherited) throws MatrixException;

	List<IPLMDictionaryCorePropertyItf> getProperties(Context context) throws MatrixException;

	boolean isIPLMDictionaryInterface();
}
