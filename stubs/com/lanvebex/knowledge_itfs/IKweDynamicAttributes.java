// Stand-in for the PLM platform: an instance that takes attributes its type lacks.
package com.lanvebex.knowledge_itfs;

public interface IKweDynamicAttributes
{
	void addAttribute(String name, IKweType type);
}
