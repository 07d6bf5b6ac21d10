package com.lanvebex.iPLMBusinessLogicsOnTypes;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreAttributeItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreInterfaceItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCorePropertyItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreRelationClassItf;
import com.lanvebex.knowledge_impls.KweTenantTypeBuilder;
import com.lanvebex.knowledge_impls.KweTypeBase;
import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweAttributeAccess;
import com.lanvebex.knowledge_itfs.IKweDelegateInstanciation;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweTypeExtension;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds knowledge types on demand from the PLM dictionary core; one instance binds to the first
 * tenant that asks for it through a KweTypeCore.
 */
public class KweTenantTypeBuilderCore extends KweTenantTypeBuilder
{
	private final static Logger _log = LoggerFactory.getLogger("KWE_DICO_CORE");
	
	private String _tenant;
	private final IPLMDictionaryCoreItf _dico = new IPLMDictionaryCoreFactory().getDictionary();

	public KweTenantTypeBuilderCore()
	{
		_log.debug("KweTenantTypeBuilderCore creation");
	}
	
	public static KweTenantTypeBuilder getCoreBuilder()
	{
		return new KweTenantTypeBuilderCore();
	}
	
	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}
	
	/**
	 * if typeName not found in "BusinessType" build it from DB if it exists
	 * return null otherwise
	 * 
	 * @param ctxObj - context to use
	 * @param dictionary - dictionnary in which to place the term built
	 * @param typeName - name of the term to retrieve or build
	 * @return the type encoded
	 */
	
	@Override
	public IKweType buildTypeIfNotFound( Object ctxObj, IKweDictionary dictionary, final String typeName )
	{
		Context clientContext = (Context) ctxObj;
		KweTypeCore res = null;
		
		// The two root types are never built from the dictionary, so a lookup of either returns
		// null.
		if (typeName.equals("BusinessType") || (typeName.equals("RelationType")) )
			return null;
		
		try
		{
			IPLMDictionaryCoreEntityItf dicoEntity;
			// Lookup order is class, then interface, then relation class; the first non-null match
			// wins, so a class hides an interface or relation class of the same name.
			dicoEntity = _dico.getClass(clientContext,typeName);
			if (dicoEntity == null)
				dicoEntity = _dico.getInterface(clientContext,typeName);
			if (dicoEntity == null)
					dicoEntity = _dico.getRelationClass(clientContext,typeName);
			if (dicoEntity != null)
			{
				IPLMDictionaryCoreEntityItf father = dicoEntity.getParent(clientContext);
				// A parentless entity defaults to "BusinessType"; relation classes and
				// "PLMInstance" fall back to "RelationType", interfaces to "Feature".
				String fatherTypeName = "BusinessType";
				if (father != null)
					fatherTypeName = father.getName();
				else
				{
					if (dicoEntity instanceof IPLMDictionaryCoreRelationClassItf)
						fatherTypeName = "RelationType";
					else
					if (dicoEntity instanceof IPLMDictionaryCoreInterfaceItf)
						fatherTypeName = "Feature";
					else
					if ("PLMInstance".equals(typeName))
						fatherTypeName = "RelationType";
				}
				
				// The father is resolved through the dictionary, which may in turn call back here
				// to build it, so a chain of ancestors is built recursively.
				IKweType fatherType = dictionary.findType(clientContext, fatherTypeName);
				res = new KweTypeCore(typeName,dicoEntity, fatherType);
				_log.debug("buildIfNotFound = '{}'",typeName);
			}
		} catch (MatrixException e)
		{
			// On a dictionary failure the error is only printed and null is returned, as if the
			// type did not exist.
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * called to complete the attributes and properties of the type contained in the parameter
	 * type must exists and all fields non updated
	 * 
	 * @param ctxObj - context to use
	 * @param dictionary - dictionary in which it should be placed
	 * @param type the type to complete
	 */
	
	@Override
	public void completeType( Object ctxObj, IKweDictionary dictionary, final IKweType type )
	{
		Context clientContext = (Context) ctxObj;
		KweTypeCore typeCore = (KweTypeCore) type;
		Map<String,IKweAttribute> attrs = new HashMap<String,IKweAttribute>();
		
		try
		{
			// Only attributes declared on this entity are read; inherited ones come from the
			// father at query time in getAttributes.
			for (final IPLMDictionaryCoreAttributeItf attr : typeCore._type.getAttributes(clientContext, false))
			{
				final String attrName = attr.getName();
				final String typeName;
				// Multi-valued attributes map to "List" whatever their element type.
				if (attr.isMultiValuated(clientContext))
					typeName = "List";
				else
				{
					int coreType = attr.getType(clientContext);
					
					switch (coreType)
					{
						case 1:
							typeName = "Boolean";
							break;
						case 9:
							typeName = "Date";
							break;
						case 2:
							typeName = "Integer";
							break;
						case 4:
							typeName = "String";
							break;
						case 3:
							typeName = "Real";
							break;
						default:
							typeName = null;
							break;
					}

					// Core type codes outside the five mapped ones are skipped, so such attributes
					// never appear on the type.
					if (typeName == null)
					{
						_log.debug("Attribut '{}' (type={}) filtre",attrName,coreType);
						continue;
					}
				}
				final IKweType attrKweType = dictionary.findType(clientContext,typeName);
				attrs.put(attrName, new IKweAttribute()
				{
					/**
					 * returns the attribute identifier
					 *
					 * @return ID
					 */
					@Override
					public String getName()
					{
						return attrName;
					}

					/**
					 * returns the attribute name in user language for the specified context
					 *
					 * @param ctxObj the Context
					 * @return ID
					 */
					@Override
					public String getNLSName(Object ctxObj)
					{
						return null;
					}

					/**
					 * returns the associated Type
					 *
					 * @return the node
					 */
					@Override
					public IKweType getType()
					{
						return attrKweType;
					}

					/**
					 * returns access for this attribute
					 * @return access
					 */
					@Override
					public IKweAttributeAccess getAttributeAccess()
					{
						return null;
					}

					/**
					 * Checks if a attribute is dynamic
					 *
					 * @return <code>true</code> if dynamic
					 */
					@Override
					public boolean isDynamic()
					{
						return false;
					}

					/**
					 * returns default value if any for the context
					 *
					 * @param ctxObj the context in which the default value will be computed since it can depends on it
					 * @return the default value (null if no default value)
					 */
					@Override
					public IKweValue getDefaultValue(Object ctxObj)
					{
						return null;
					}

					// No default value, as getDefaultValue returns null.
					@Override
					public boolean hasDefaultValue(Object ctxObj)
					{
						return false;
					}
				});
			}
			List<?> properties = typeCore._type.getProperties(clientContext);
			if (properties != null)
			{
				String typeName = type.getName();
				// Properties are rebuilt from scratch on each completion, starting from an
				// immutable empty map.
				typeCore._properties = Collections.emptyMap();
				for (Object op : properties)
				{
					if (op != null)
					{
						IPLMDictionaryCorePropertyItf prop = (IPLMDictionaryCorePropertyItf)op;
						String name = prop.getPropertyName();
						String value = null;
						// PLMEntity and its descendants keep every property under its own name;
						// other types keep only "IPML." ones, renamed without the prefix.
						if (typeName.equals("PLMEntity") || typeCore.isaKindOf("PLMEntity"))
						{
							value = prop.getPropertyValue();
						} else
						if (name.startsWith("IPML."))
						{
							value = prop.getPropertyValue();
							name = name.substring(5); // strip the "IPML." prefix
						}
						if (value != null)
						{
							// Storage grows empty map, then singleton, then HashMap; the copy at
							// size 1 is required because the singleton map rejects put.
							if (typeCore._properties.isEmpty())
								typeCore._properties = Collections.singletonMap(name,value); 
							else
							{
								if (typeCore._properties.size() == 1)
									typeCore._properties = new HashMap<>(typeCore._properties);
								typeCore._properties.put(name,value);
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Assigned even after an exception, so attributes read before the failure are kept.
		typeCore._attributes = attrs;
	}

	/**
	 *  Class implementing IKweType representing all non knowlegde Type
	 */
	
	public class KweTypeCore extends KweTypeBase implements IKweType, IKweTypeExtension
	{
		private final String _name;
		public IPLMDictionaryCoreEntityItf _type;
		private IKweType _parent;
		private Map<String,IKweAttribute> _attributes;
		private Map<String,String> _properties;
		
		public KweTypeCore(final String name, IPLMDictionaryCoreEntityItf dicoEntity,IKweType fatherType)
		{
			_name = name;
			_type = dicoEntity;
			_parent = fatherType;
		}

		@Override
		public String[] getAcceptedCasts()
		{
			return null;
		}
		
		/**
		 * Encapsulate delegation to session mechanism
		 *
		 * @return java native java method if associated
		 */
		@Override
		protected Method getInstantiateMethod()
		{
			return null;
		}
		
		/**
		 * Encapsulate delegation to session mechanism
		 *
		 * @return java native java method if associated
		 */

		@Override
		protected IKweDelegateInstanciation getNewObjectMethod(Object ctxObj)
		{
			return null;
		}
		
		/**
		 * is new type associated to Java one ?
		 *
		 * @return return Java class if associated; null otherwise ( thus implemented with scripting technology )
		 */
		@Override
		public Class<?> getJavaClass()
		{
			return null;
		}
	
		/**
		 * Add a method to the type
		 *
		 * @param methodSignature the method and its implementation
		 * @return true if method has been added
		 */
		@Override
		public boolean addMethod(IKweSignature methodSignature)
		{
			return false;
		}
		
		@Override
		public String toString()
		{
			return getName();
		}
		
		/**
		 * gets the TypeBuilder related to the Type
		 *
		 * @return IKweTypeBuilder if extension
		 */
		@Override
		public KweTenantTypeBuilder getTypeBuilderIfAny(String tenant)
		{
			
			// The first tenant that asks claims the enclosing builder; later requests from any
			// other tenant get null. The tenant field is shared by all types built by this
			// builder.
			if (_tenant == null)
				_tenant = tenant;
			else
				if (!_tenant.equals(tenant))
				{
					_log.debug("Invalid use of a typeBuilder from tenant '{}' with another tenant '{}'",_tenant,tenant);
					return null;
				}
			return KweTenantTypeBuilderCore.this;
		}
		
		@Override
		public String getName()
		{
			return this._name;
		}

		@Override
		public String getNLSName(Object ctxObj) 
		{
			return null;
		}

		/**
		 * Gets the parent of the type
		 * returns the parent of the type
		 *
		 * @return parent type or null
		 */
		@Override
		public IKweType getFatherType()
		{
			return this._parent;
		}

		/**
		 * returns all attributes of a type if in charge
		 *
		 * @param inherited  if true attributes of parent will be set too
		 * @return map of attributes
		 */
		@Override
		public Map<String,IKweAttribute> getAttributes(boolean inherited)
		{	
			// Throws if called before completeType, since the attribute map is still null then.
			Map<String,IKweAttribute> attrs = new HashMap<String,IKweAttribute>(this._attributes);
			IKweType father = getFatherType();
			
			if (inherited && (father != null))
			{
				Map<String,IKweAttribute> fatherAttrs = father.getAttributes(inherited);
				// Father entries are added only where no local attribute has the same name, so a
				// local attribute overrides an inherited one.
				if (fatherAttrs != null)
					fatherAttrs.forEach(attrs::putIfAbsent);
			}
			return attrs;
		}
		/**
		 * returns all methods of a type
		 *
		 * @param inherited  if true methods of parent will be set too
		 * @return map of methods
		 */
		@Override
		public Map<String, Set<IKweSignature>> getMethods(boolean inherited)
		{
			return null;
		}
		
		/**
		 * Tells if the type is an extension of another one
		 *
		 * @return true if Type is an extension
		 */
		@Override
		public boolean isExtension()
		{
			return this._type.isIPLMDictionaryInterface();
		}

		/**
		 * find property by name
		 *
		 * @param ctxObj context to use
		 * @param name name of the property
		 * @return property value
		 */
		@Override
		public IKweValue findPropertyByName( Object ctxObj, String name )
		{
			IKweValue value = null;
			// A value missing here is looked up along the chain of ancestors, but only while they
			// are KweTypeCore; any other parent ends the search with null.
			if (this._properties != null && this._properties.containsKey(name))
			{
				String v = this._properties.get(name);
				value = KweInterfacesServices.getKweValueFactory().createString(ctxObj, v);
			} else
				
			if (this._parent instanceof KweTypeCore)
				value = ((KweTypeCore) this._parent).findPropertyByName(ctxObj,name);
			
			return value;
		}

		/**
		 * returns the nature of object
		 *
		 * @param ctxObj - context
		 * @return nature of the object as defined in IKweType like IKweType.CONSTANT_TYPE
		 */
		@Override
		public int getNature( Object ctxObj )
		{
			return -1;
		}

		/**
		 * returns the origin for type
		 *
		 * @param ctxObj - context
		 *
		 * @return origin of object as defined in IKweObject like the SCRIPT origin mask
		 */
		@Override
		public int getOrigin( Object ctxObj )
		{
			return -1;
		}
	}
}
