// Stand-in for the PLM platform: the PLM dictionary held in memory; the example and the tests
// fill it with addClass, addInterface and addRelationClass.
package com.lanvebex.iPLMDictionaryCoreItf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;

public class PLMDictionaryCore implements IPLMDictionaryCoreItf
{
	private final Map<String, Entity> _classes = new ConcurrentHashMap<>();
	private final Map<String, Interface> _interfaces = new ConcurrentHashMap<>();
	private final Map<String, RelationClass> _relationClasses = new ConcurrentHashMap<>();

	public Entity addClass(final String name, final Entity parent)
	{
		final Entity myEntity = new Entity(name, parent);
		_classes.put(name, myEntity);
		return myEntity;
	}

	public Entity addInterface(final String name, final Entity parent)
	{
		final Interface myEntity = new Interface(name, parent);
		_interfaces.put(name, myEntity);
		return myEntity;
	}

	public Entity addRelationClass(final String name, final Entity parent)
	{
		final RelationClass myEntity = new RelationClass(name, parent);
		_relationClasses.put(name, myEntity);
		return myEntity;
	}

	@Override
	public IPLMDictionaryCoreEntityItf getClass(final Context context, final String name)
	{
		return _classes.get(name);
	}

	@Override
	public IPLMDictionaryCoreInterfaceItf getInterface(final Context context, final String name)
	{
		return _interfaces.get(name);
	}

	@Override
	public IPLMDictionaryCoreRelationClassItf getRelationClass(final Context context, final String name)
	{
		return _relationClasses.get(name);
	}

	public static class Entity implements IPLMDictionaryCoreEntityItf
	{
		private final String _name;
		private final Entity _parent;
		private final List<IPLMDictionaryCoreAttributeItf> _attributes = new ArrayList<>();
		private final List<IPLMDictionaryCorePropertyItf> _properties = new ArrayList<>();

		private Entity(final String name, final Entity parent)
		{
			_name = name;
			_parent = parent;
		}

		public Entity attribute(final String name, final int type, final boolean multiValuated)
		{
			_attributes.add(new IPLMDictionaryCoreAttributeItf()
			{
				@Override
				public String getName()
				{
					return name;
				}

				@Override
				public int getType(final Context context)
				{
					return type;
				}

				@Override
				public boolean isMultiValuated(final Context context)
				{
					return multiValuated;
				}
			});
			return this;
		}

		public Entity property(final String name, final String value)
		{
			_properties.add(new IPLMDictionaryCorePropertyItf()
			{
				@Override
				public String getPropertyName()
				{
					return name;
				}

				@Override
				public String getPropertyValue()
				{
					return value;
				}
			});
			return this;
		}

		@Override
		public String getName()
		{
			return _name;
		}

		@Override
		public IPLMDictionaryCoreEntityItf getParent(final Context context)
		{
			return _parent;
		}

		@Override
		public List<IPLMDictionaryCoreAttributeItf> getAttributes(final Context context, final boolean inherited)
		{
			final List<IPLMDictionaryCoreAttributeItf> myAttributes = new ArrayList<>(_attributes);
			if (inherited && _parent != null)
				myAttributes.addAll(_parent.getAttributes(context, true));
			return myAttributes;
		}

		@Override
		public List<IPLMDictionaryCorePropertyItf> getProperties(final Context context)
		{
			return new ArrayList<>(_properties);
		}

		@Override
		public boolean isIPLMDictionaryInterface()
		{
			return false;
		}
	}

	private static class Interface extends Entity implements IPLMDictionaryCoreInterfaceItf
	{
		private Interface(final String name, final Entity parent)
		{
			super(name, parent);
		}

		@Override
		public boolean isIPLMDictionaryInterface()
		{
			return true;
		}
	}

	private static class RelationClass extends Entity implements IPLMDictionaryCoreRelationClassItf
	{
		private RelationClass(final String name, final Entity parent)
		{
			super(name, parent);
		}
	}
}
