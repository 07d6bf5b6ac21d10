// The example start: does the host's part (dictionary, timestamp, rules, a caller's IBuildBRArguments),
// then computes a business logic on a type twice and consolidates once.
package com.lanvebex.example;

import com.lanvebex.iPLMBusinessLogicsOnTypes.PLMBusinessLogicsOnTypes;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.iPLMDictionaryCoreItf.PLMDictionaryCore;
import com.lanvebex.knowledge_impls.KweBRServices;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import matrix.db.Context;

public final class HostExample
{
	public static void main(final String[] args)
	{
		// Computation results are cached per tenant and role, so both computations below share the
		// cache of this context.
		final Context ctx = new Context("designer", "VPLMCreator.Company.Standard", "TenantA");
		final IKweValueFactory vf = KweInterfacesServices.getKweValueFactory();

		// the PLM dictionary: a hierarchy under PLMEntity, an interface and a relation class
		final PLMDictionaryCore dico = new IPLMDictionaryCoreFactory().getDictionary();
		// Type codes follow the dictionary mapping: 4 is String, 3 Real and 1 Boolean. The true
		// flag makes an attribute multi-valued, which becomes a List.
		final PLMDictionaryCore.Entity entity = dico.addClass("PLMEntity", null).attribute("V_Name", 4, false).property("Owner", "Core");
		// PLMPart sits under PLMReference, which sits under PLMEntity. A rule deployed on
		// PLMReference is therefore found for a PLMPart fact by walking up its fathers.
		dico.addClass("PLMPart", dico.addClass("PLMReference", entity).attribute("V_Tags", 4, true)).attribute("V_Mass", 3, false);
		// This interface is the rule context. Name, IsRoot and Tags take the inputs, and Policy,
		// Released and Labels are read back as the outputs.
		dico.addInterface("PartPolicyContext", null).attribute("Name", 4, false).attribute("IsRoot", 1, false).attribute("Tags", 4, true)
			.attribute("Policy", 4, false).attribute("Released", 1, false).attribute("Labels", 4, true);
		// With no parent, the relation class becomes a kind of RelationType.
		dico.addRelationClass("PLMPartLink", null).property("IPML.Policy", "LinkPolicy");
		// Without this program entry there is no data setup time stamp, and every call recomputes.
		// With it, identical calls are answered from the cache until the value changes.
		MqlUtil.PROGRAMS.put("emxPLMDictionaryProgram", new HashMap<>());
		MqlUtil.PROGRAMS.get("emxPLMDictionaryProgram").put("DataSetupTimeStamp", "2026-12-12T09:00:00");

		// the rules: a computation on parts, a consolidation on part links
		KweBRServices.deployRule("PartPolicy", "PLMReference", (c, fact, context, accumulator, errors) -> {
			final String name = context.getValue(c, "Name").stringValue();
			final boolean isRoot = context.getValue(c, "IsRoot").booleanValue();
			final IKweList tags = (IKweList) context.getValue(c, "Tags").instanceValue();
			// This prints only when the rule really runs. The second computation, answered from
			// the cache, prints nothing.
			System.out.println("Rule PartPolicy runs on " + fact);
			// With IsRoot true and Name Bolt, Policy becomes Root_Bolt. Released is true because
			// Tags holds two items.
			context.setValue(c, "Policy", vf.createString(c, (isRoot ? "Root_" : "Child_") + name));
			context.setValue(c, "Released", vf.createBoolean(c, tags.GetSize() > 0));
			// List positions are 1-based. This puts the fact's V_Name, Bolt-M8 from updateFact, at
			// position 1, and only after that is Tags read again for Labels.
			tags.InsertItem(1, fact.getValue(c, "V_Name"));
			context.setValue(c, "Labels", context.getValue(c, "Tags"));
			// The rule's return code becomes the service's return code, and 0 means success.
			return 0;
		});
		// In a consolidation, the rule hands parts to the accumulator, and each output gathers the
		// distinct values of its attribute over those parts. With Tags m8, zinc, m8 there are
		// three parts, so V_Name gathers Bolt once and V_Tags gathers m8, zinc and steel.
		KweBRServices.deployRule("PartGathering", "PLMPartLink", (c, fact, context, accumulator, errors) -> {
			final IKweList tags = (IKweList) context.getValue(c, "Tags").instanceValue();
			for (int i = 1; i <= tags.GetSize(); ++i) {
				final IKweInstance part = vf.createInstanceFromType(c, KweInterfacesServices.getKweDictionary().findType(c, "PLMPart"), null);
				part.setValue(c, "V_Name", context.getValue(c, "Name"));
				// This is an empty List value to fill, because V_Tags is multi-valued.
				final IKweValue partTags = KweInterfacesServices.getKweDictionary().findType(c, "List").createNonNullValue(c, null);
				((IKweList) partTags.instanceValue()).InsertItem(1, tags.GetItem(i));
				((IKweList) partTags.instanceValue()).InsertItem(2, vf.createString(c, "steel"));
				part.setValue(c, "V_Tags", partTags);
				accumulator.accept(part);
			}
			return 0;
		});

		// the caller: builds the rule context and fills the fact
		final PLMBusinessLogicsOnTypes.IBuildBRArguments builder = new PLMBusinessLogicsOnTypes.IBuildBRArguments() {
			@Override
			public IKweInstance buildContext() {
				// Each call gets a fresh context instance; the service puts the inputs into it and
				// reads the outputs out of it.
				return vf.createInstanceFromType(ctx, KweInterfacesServices.getKweDictionary().findType(ctx, "PartPolicyContext"), null);
			}
			@Override
			public void updateFact(final IKweInstance iFact) {
				// This runs on the fact that the service creates of the requested type, before the
				// rule runs.
				iFact.setValue(ctx, "V_Name", vf.createString(ctx, "Bolt-M8"));
			}
		};

		// The second pass has the same tenant, role, opening, type, inputs and time stamp, so it
		// is answered from the cache.
		for (int i = 1; i <= 2; ++i) {
			// A new outputs array is made for each pass, and the service fills the second cell of
			// each row.
			final Object[][] outputs = {{"Policy", null}, {"Released", null}, {"Labels", null}};
			// Inputs are plain Java values, here a String, a Boolean and a List of Strings, set on
			// the context attributes of the same names.
			final int rc = PLMBusinessLogicsOnTypes.executeComputationServiceOnTypeBL(ctx, builder, "PartPolicy", "PLMPart",
					new Object[][] {{"Name", "Bolt"}, {"IsRoot", Boolean.TRUE}, {"Tags", List.of("m8", "zinc")}}, outputs);
			System.out.println("Computation " + i + ": return code " + rc + ", outputs " + Arrays.deepToString(outputs));
		}
		final Object[][] outputs = {{"V_Name", null}, {"V_Tags", null}};
		final int rc = PLMBusinessLogicsOnTypes.executeConsolidationServiceOnTypeBL(ctx, builder, "PartGathering", "PLMPartLink",
				new Object[][] {{"Name", "Bolt"}, {"Tags", List.of("m8", "zinc", "m8")}}, outputs);
		System.out.println("Consolidation: return code " + rc + ", outputs " + Arrays.deepToString(outputs));
	}
}
