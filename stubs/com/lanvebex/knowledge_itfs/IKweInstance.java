// Stand-in for the PLM platform: an instance of a knowledge type.
package com.lanvebex.knowledge_itfs;

public interface IKweInstance
{
	/** @return the value of that attribute, or null when unset */
	IKweValue getValue(Object ctxObj, String name);

	/** @return 0, or non-zero when neither the type nor the dynamic attributes hold that name */
	int setValue(Object ctxObj, String name, IKweValue value);
}
