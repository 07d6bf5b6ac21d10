// Stand-in for the PLM platform: a list of the knowledge engine, indexed from 1.
package com.lanvebex.knowledge_itfs;

public interface IKweList
{
	int GetSize();

	IKweValue GetItem(int index);

	void InsertItem(int index, IKweValue value);
}
