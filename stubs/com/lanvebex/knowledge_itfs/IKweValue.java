// Stand-in for the PLM platform: a value of the knowledge engine.
package com.lanvebex.knowledge_itfs;

public interface IKweValue
{
	IKweType getType();

	String stringValue();

	boolean booleanValue();

	/** @return the object held, such as an IKweList or an IKweInstance */
	Object instanceValue();

	String asString();
}
