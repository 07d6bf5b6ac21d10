// Stand-in for the PLM platform: the dictionary of knowledge types.
package com.lanvebex.knowledge_itfs;

public interface IKweDictionary
{
	/** @return the type of that name, built by the tenant type builder in force if needed, or null */
	IKweType findType(Object ctxObj, String name);
}
