// Stand-in for the PLM platform: the PLM dictionary.
package com.lanvebex.iPLMDictionaryCoreItf;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryCoreItf
{
	/** @return the class of that name, or null */
	IPLMDictionaryCoreEntityItf getClass(Context context, String name) throws MatrixException;

	/** @return the interface of that name, or null */
	IPLMDictionaryCoreInterfaceItf getInterface(Context context, String name) throws MatrixException;

	/** @return the relation class of that name, or null */
	IPLMDictionaryCoreRelationClassItf getRelationClass(Context context, String name) throws MatrixException;
}
