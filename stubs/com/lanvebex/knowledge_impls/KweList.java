// Stand-in for the PLM platform: a list of the knowledge engine, indexed from 1.
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweValue;

import java.util.ArrayList;
import java.util.List;

public class KweList implements IKweList
{
	private final List<IKweValue> _items = new ArrayList<>();

	@Override
	public int GetSize()
	{
		return _items.size();
	}

	@Override
	public IKweValue GetItem(final int index)
	{
		return _items.get(index - 1);
	}

	@Override
	public void InsertItem(final int index, final IKweValue value)
	{
		_items.add(index - 1, value);
	}

	@Override
	public String toString()
	{
		return _items.toString();
	}
}
