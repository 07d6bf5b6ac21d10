// Stand-in for the PLM platform: creates values of the knowledge engine.
package com.lanvebex.knowledge_itfs;

public interface IKweValueFactory
{
	IKweValue createString(Object ctxObj, String value);

	IKweValue createBoolean(Object ctxObj, boolean value);

	IKweInstance createInstanceFromType(Object ctxObj, IKweType type, Object parameter);
}
