/*
 * Builds a small two-dimension taxonomy (location and product), given as parent-to-children
 * multimaps with one root per dimension, and a four-sequence dataset whose items join a location
 * leaf and a product leaf with "-". createDataset takes the taxonomy as input, so createTaxonomy
 * is called first and its result passed in.
 */
package org.ellatec.seqmine.mdml;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ellatec.data.Dataset;
import org.ellatec.data.DatasetFromSeqString;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Creates an example taxonomy and an example dataset
 */
public class ExampleTaxonomy {

	/**
	 * These dimension keys are used both in nodeChildren and in roots, so the two maps line up per
	 * dimension.
	 */
	public static final String location = "location";
	public static final String product 	= "product";

	/**
	 * These names equal the sequence identifiers in the dataset string of createDataset.
	 */
	public static final String educ_Y 	= "Educ-Y";
	public static final String educ_O 	= "Educ-O";

	public static final String ret_Y 	= "Ret-Y";
	public static final String ret_O 	= "Ret-O";

	public static final String dimensionSeparator = "-";

	private ExampleTaxonomy() {}

	public static Taxonomy createTaxonomy() {
		Map<String, SetMultimap<String, String>> nodeChildren = Maps.newHashMap();

		// Each putAll maps one parent to its direct children, so "ALL_loc" has two children and
		// "USA" three.
		nodeChildren.put(ExampleTaxonomy.location, ImmutableSetMultimap.<String, String>builder()
				.putAll("ALL_loc", "USA", "EU")
				.putAll("USA", "LA", "NY", "Chicago")
				.putAll("EU", "Paris", "London", "Berlin")
				.build());
		nodeChildren.put(ExampleTaxonomy.product, ImmutableSetMultimap.<String, String>builder()
				.putAll("ALL_prod", "food", "drink", "drug")
				.putAll("food", "sweet", "salted")
				.putAll("sweet", "chocolate")
				.putAll("salted", "pretzel")
				.putAll("drink", "a_drink", "s_drink")
				.putAll("a_drink", "wine", "beer", "whisky")
				.putAll("s_drink", "soda", "perrier")
				.putAll("drug", "paracetamol")
				.putAll("paracetamol", "M1", "M2")
				.build());

		// Insertion order keeps location before product in the roots map.
		LinkedHashMap<String,String> roots = Maps.newLinkedHashMap();
		roots.put(location, "ALL_loc");
		roots.put(product, "ALL_prod");

		Taxonomy tax = new Taxonomy(roots, nodeChildren, "-");
		return tax;
	}

	public static Dataset createDataset(Taxonomy tax) throws IOException, ELLATECException {
		// Every item here pairs a location leaf with a product leaf, e.g. "Berlin-beer" is Berlin
		// under EU and beer under a_drink.
		String dsStr =
				"Identifier,Sequence\n"

						+"Educ-Y,Berlin-beer.Berlin-pretzel;London-M2;London-wine;NY-M1\n"
						+"Educ-O,LA-soda;Paris-wine.Berlin-pretzel;Paris-M2\n"

						+"Ret-Y,London-whisky.London-pretzel;Berlin-M2\n"
						+"Ret-O,LA-chocolate;Berlin-M1;NY-whisky;Paris-soda";

		DatasetFromSeqString builder = DatasetFromSeqString.newOrderedMultiDimensionBuilder(tax);
		return builder.buildFromString(dsStr);
	}
}
