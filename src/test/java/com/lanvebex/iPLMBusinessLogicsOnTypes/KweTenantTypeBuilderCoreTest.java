/*
 * Checks how KweTenantTypeBuilderCore turns entries of the PLM dictionary into Kwe types: the
 * father chain, attribute types, which properties are kept, the default father for each kind of
 * entry, and which tenant receives the builder. The static block adds its entries to the
 * dictionary shared with TestHost before any test runs. Each lookup goes through TestHost.findType
 * with a fresh tenant, so the types are built anew for it.
 */
package com.lanvebex.iPLMBusinessLogicsOnTypes;

import static com.lanvebex.iPLMBusinessLogicsOnTypes.TestHost.DICTIONARY;
import static com.lanvebex.iPLMBusinessLogicsOnTypes.TestHost.findType;
import static com.lanvebex.iPLMBusinessLogicsOnTypes.TestHost.newContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweTypeExtension;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.Map;
import java.util.TreeMap;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class KweTenantTypeBuilderCoreTest
{
	static
	{
		// BldMid is a child of PLMEntity, and its properties Kept and IPML.Both must show up on
		// BldLeaf. Type code 9 maps to Date, and code 7 is not mapped, so x must not appear among
		// the attributes.
		DICTIONARY.addClass("BldLeaf", DICTIONARY.addClass("BldMid", TestHost.ENTITY)
			.attribute("M", 4, false).property("Kept", "mid").property("IPML.Both", "mid"))
			.attribute("b", 1, false).attribute("i", 2, false).attribute("r", 3, false).attribute("s", 4, false)
			.attribute("d", 9, false).attribute("l", 2, true).attribute("x", 7, false);
		// With no parent, this class is outside PLMEntity, so only its IPML. property survives,
		// under the name without the prefix.
		DICTIONARY.addClass("BldLoose", null).property("Dropped", "v").property("IPML.Renamed", "w");
		DICTIONARY.addInterface("BldFeature", null);
		DICTIONARY.addRelationClass("BldLink", null);
		// This class has no parent, yet it gets RelationType as its father, unlike other classes.
		DICTIONARY.addClass("PLMInstance", null);
		DICTIONARY.addClass("BldHidden", null);
		// The same name is declared as both a class and an interface; the class wins.
		DICTIONARY.addInterface("BldHidden", null);
	}

	/**
	 * Maps each attribute name to the name of its Kwe type, with or without the attributes of the
	 * fathers.
	 */
	private static Map<String, String> attributeTypes(final IKweType type, final boolean inherited)
	{
		final Map<String, String> result = new TreeMap<>();
		for (final IKweAttribute attribute : type.getAttributes(inherited).values())
			result.put(attribute.getName(), attribute.getType().getName());
		return result;
	}

	@Test
	void buildsATypeWithItsFathersFromTheDictionary()
	{
		final IKweType leaf = findType(newContext(), "BldLeaf");
		assertEquals("BldMid", leaf.getFatherType().getName());
		assertEquals("PLMEntity", leaf.getFatherType().getFatherType().getName());
		// BusinessType is the father placed above PLMEntity.
		assertEquals("BusinessType", leaf.getFatherType().getFatherType().getFatherType().getName());
		assertTrue(leaf.isaKindOf("PLMEntity"));
		assertFalse(leaf.isExtension());
		// Without inherited attributes, M from BldMid and V_Name from PLMEntity are absent. x,
		// with its unmapped code 7, is absent in both cases.
		assertEquals(Map.of("b", "Boolean", "i", "Integer", "r", "Real", "s", "String", "d", "Date", "l", "List"), attributeTypes(leaf, false));
		assertEquals(Map.of("b", "Boolean", "i", "Integer", "r", "Real", "s", "String", "d", "Date", "l", "List", "M", "String", "V_Name", "String"),
				attributeTypes(leaf, true));
		// An attribute built from the dictionary carries no default value.
		assertFalse(leaf.getAttributes(false).get("b").hasDefaultValue(null));
		// A property of the father BldMid is found on BldLeaf, with its name unchanged inside
		// PLMEntity.
		assertEquals("mid", leaf.findPropertyByName(null, "Kept").stringValue());
		assertEquals("mid", leaf.findPropertyByName(null, "IPML.Both").stringValue());
	}

	@Test
	void typesOutsidePLMEntityKeepOnlyIPMLPropertiesWithoutThePrefix()
	{
		final IKweType loose = findType(newContext(), "BldLoose");
		assertNull(loose.findPropertyByName(null, "Dropped"));
		assertNull(loose.findPropertyByName(null, "IPML.Renamed"));
		assertEquals("w", loose.findPropertyByName(null, "Renamed").stringValue());
	}

	@Test
	void fathersDefaultByKind()
	{
		final Context ctx = newContext();
		assertEquals("BusinessType", findType(ctx, "BldLoose").getFatherType().getName());
		assertEquals("Feature", findType(ctx, "BldFeature").getFatherType().getName());
		assertTrue(findType(ctx, "BldFeature").isExtension());
		assertEquals("RelationType", findType(ctx, "BldLink").getFatherType().getName());
		assertEquals("RelationType", findType(ctx, "PLMInstance").getFatherType().getName());
		assertEquals("BusinessType", findType(ctx, "BldHidden").getFatherType().getName());
		assertFalse(findType(ctx, "BldHidden").isExtension());
		// A name in none of the three maps gives null.
		assertNull(findType(ctx, "BldUnknown"));
	}

	@Test
	void theBuilderIsHandedToItsFirstTenantOnly()
	{
		final KweTenantTypeBuilderCore builder = new KweTenantTypeBuilderCore();
		final IKweTypeExtension type = (IKweTypeExtension) builder.buildTypeIfNotFound(newContext(), KweInterfacesServices.getKweDictionary(), "BldLoose");
		// The first tenant to ask gets the builder. Asking again as that tenant still gives it,
		// while any other tenant gets null.
		assertSame(builder, type.getTypeBuilderIfAny("first"));
		assertNull(type.getTypeBuilderIfAny("second"));
		assertSame(builder, type.getTypeBuilderIfAny("first"));
	}
}
