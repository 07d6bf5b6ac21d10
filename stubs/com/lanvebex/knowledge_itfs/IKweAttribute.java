// Stand-in for the PLM platform: an attribute of a knowledge type.
package com.lanvebex.knowledge_itfs;

public interface IKweAttribute
{
	String getName();

	String getNLSName(Object ctxObj);

	IKweType getType();

	IKweAttributeAccess getAttributeAccess();

	boolean isDynamic();

	IKweValue getDefaultValue(Object ctxObj);

	boolean hasDefaultValue(Object ctxObj);
}
