// Stand-in for the PLM platform: a type of the knowledge engine.
package com.lanvebex.knowledge_itfs;

import java.util.Map;
import java.util.Set;

public interface IKweType
{
	String getName();

	String getNLSName(Object ctxObj);

	/** @return the father type, or null for a root */
	IKweType getFatherType();

	/** @return true for this type and its fathers */
	boolean isaKindOf(String typeName);

	Map<String, IKweAttribute> getAttributes(boolean inherited);

	Map<String, Set<IKweSignature>> getMethods(boolean inherited);

	boolean addMethod(IKweSignature methodSignature);

	String[] getAcceptedCasts();

	Class<?> getJavaClass();

	boolean isExtension();

	IKweValue findPropertyByName(Object ctxObj, String name);

	int getNature(Object ctxObj);

	int getOrigin(Object ctxObj);

	/** @return an empty value of this type; an empty list for List */
	IKweValue createNonNullValue(Object ctxObj, Object parameter);
}
