/*
 * Holds an index that ties entities and causal links to the paragraphs of text pages where they
 * appear, plus links between dictionary pages, and answers lookups over it. Either constructor
 * fills the two forward multimaps (location to entities, location to links) and the dictionary
 * links, then derives the reverse maps from them by inversion. All fields are final immutable
 * multimaps, so an instance does not change after construction. The no-argument constructor
 * hard-codes one data set, and readXml rebuilds an instance from the XML that writeXml produces,
 * reading the three sections back in the order they were written. The query methods scan these
 * maps and match entities by name and links by source name, target name and sign, not by object
 * equality.
 */
package org.belritia.caile.analysis.simself01.models;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalLink.Sign;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Collects the metadata for the science resources.
 */
public class ScienceResourcesMetaData {
		
	/**
	 * Forward map from each paragraph location to the entities it mentions, in insertion order; a
	 * location with no entities has no key at all.
	 */
	public final ImmutableListMultimap<TextPageLocation, Entity> entitiesByLocation;
	public final ImmutableListMultimap<TextPageLocation, CausalLink> causalLinksByLocation;
	/**
	 * Inverse of entitiesByLocation, so its keys group only as far as Entity equality does; the
	 * hard-coded data reuses one object per entity, so there each entity gets all its locations
	 * under one key.
	 */
	public final ImmutableListMultimap<Entity, TextPageLocation> locationsByEntity;
	/**
	 * Locations keyed by entity name, merging the lists of any Entity keys that share a name;
	 * entityIsOnPage relies on it. In the hard-coded data the key "body temperature" holds 15
	 * locations.
	 */
	public final ImmutableListMultimap<String, TextPageLocation> locationsByEntityName;
	/**
	 * Inverse of causalLinksByLocation; for example, the hard-coded cd_htr link maps to both
	 * cold_temp-p4 and cold_temp-p5.
	 */
	public final ImmutableListMultimap<CausalLink, TextPageLocation> locationsByCausalLink;
	
	/**
	 * Directed links from a page id to the page ids it points to; a key with several targets, such
	 * as friction, keeps them in insertion order.
	 */
	public final ImmutableListMultimap<String, String> dictionaryPageLinks;
		
	/**
	 * Builds the built-in data set. The local variables are the only references tying a link to
	 * its entities and a paragraph to its contents, so the same object is reused wherever it
	 * appears, and the inverse maps can therefore group them under single keys.
	 */
	public ScienceResourcesMetaData() {
		Entity smcs = Entity.builder("skeletal muscle contractions", 0, 0).build();
		Entity hitb = Entity.builder("heat inside the body", 0, 0).build();
		Entity htr = Entity.builder("hypothalamus response", 0, 0).build();
		Entity hl = Entity.builder("heat loss", 0, 0).build();
		Entity cd = Entity.builder("cold detection", 0, 0).build();
		Entity rsh = Entity.builder("raised skin hairs", 0, 0).build();
		Entity sc = Entity.builder("skin contraction", 0, 0).build();
		Entity ct = Entity.builder("cold temperatures", 0, 0).build();
		Entity bfts = Entity.builder("blood flow to skin", 0, 0).build();
		Entity wans = Entity.builder("warm air near skin", 0, 0).build();
		Entity fitb = Entity.builder("friction in the body", 0, 0).build();
		Entity bt = Entity.builder("body temperature", 0, 0).build();
		Entity bvc = Entity.builder("blood vessel constriction", 0, 0).build();

		// LINKS:
		CausalLink htr_smcs = CausalLink.builder(htr, smcs, ".", Sign.INCREASE, 0, 0).build();
		CausalLink fitb_hitb = CausalLink.builder(fitb, hitb, ".", Sign.INCREASE, 0, 0).build();
		CausalLink rsh_wans = CausalLink.builder(rsh, wans, ".", Sign.INCREASE, 0, 0).build();
		CausalLink bvc_bfts = CausalLink.builder(bvc, bfts, ".", Sign.DECREASE, 0, 0).build();
		CausalLink bfts_hl = CausalLink.builder(bfts, hl, ".", Sign.INCREASE, 0, 0).build();
		CausalLink wans_hl = CausalLink.builder(wans, hl, ".", Sign.DECREASE, 0, 0).build();
		CausalLink smcs_fitb = CausalLink.builder(smcs, fitb, ".", Sign.INCREASE, 0, 0).build();
		CausalLink htr_sc = CausalLink.builder(htr, sc, ".", Sign.INCREASE, 0, 0).build();
		CausalLink hitb_bt = CausalLink.builder(hitb, bt, ".", Sign.INCREASE, 0, 0).build();
		CausalLink ct_hl = CausalLink.builder(ct, hl, ".", Sign.INCREASE, 0, 0).build();
		CausalLink cd_htr = CausalLink.builder(cd, htr, ".", Sign.INCREASE, 0, 0).build();
		CausalLink bt_cd = CausalLink.builder(bt, cd, ".", Sign.DECREASE, 0, 0).build();
		CausalLink htr_bvc = CausalLink.builder(htr, bvc, ".", Sign.INCREASE, 0, 0).build();
		CausalLink sc_rsh = CausalLink.builder(sc, rsh, ".", Sign.INCREASE, 0, 0).build();
		CausalLink hl_bt = CausalLink.builder(hl, bt, ".", Sign.INCREASE, 0, 0).build();
		
		// LOCATIONS:
		TextPageLocation introP3 = new TextPageLocation("introduction", "intro-p3");
		TextPageLocation coldTempP2 = new TextPageLocation("cold_temperatures", "cold_temp-p2");
		TextPageLocation coldTempP3 = new TextPageLocation("cold_temperatures", "cold_temp-p3");
		TextPageLocation coldTempP4 = new TextPageLocation("cold_temperatures", "cold_temp-p4");
		TextPageLocation coldTempP5 = new TextPageLocation("cold_temperatures", "cold_temp-p5");
		TextPageLocation coldTempP6 = new TextPageLocation("cold_temperatures", "cold_temp-p6");
		TextPageLocation skinP1 = new TextPageLocation("skin_contraction", "skin-p1");
		TextPageLocation skinP2 = new TextPageLocation("skin_contraction", "skin-p2");
		TextPageLocation bloodP1 = new TextPageLocation("blood_vessel_constriction", "blood-p1");
		TextPageLocation bloodP2 = new TextPageLocation("blood_vessel_constriction", "blood-p2");
		TextPageLocation bloodP3 = new TextPageLocation("blood_vessel_constriction", "blood-p3");
		TextPageLocation skeleP1 = new TextPageLocation("skeletal_muscle_contractions", "skele-p1");
		TextPageLocation skeleP2 = new TextPageLocation("skeletal_muscle_contractions", "skele-p2");
		TextPageLocation bodyP1 = new TextPageLocation("body_temperature", "body-p1");
		TextPageLocation bodyP2 = new TextPageLocation("body_temperature", "body-p2");
		TextPageLocation bloodFlowP1 = new TextPageLocation("blood_flow_to_skin", "blood_flow-p1");
		TextPageLocation coldDetP1 = new TextPageLocation("cold_detection", "cold_det-p1");
		TextPageLocation fricP1 = new TextPageLocation("friction", "fric-p1");
		TextPageLocation heatGenP1 = new TextPageLocation("heat_generation", "heat_gen-p1");
		TextPageLocation heatLossP1 = new TextPageLocation("heat_loss", "heat_loss-p1");
		TextPageLocation hypoP1 = new TextPageLocation("hypothalamus_response", "hypo-p1");
		TextPageLocation raisedP1 = new TextPageLocation("raised_skin_hairs", "raised-p1");
		TextPageLocation warmP1 = new TextPageLocation("warm_air_near_skin", "warm-p1");
				
		// ENTITIES/LOCATIONS
		ImmutableListMultimap.Builder<TextPageLocation, Entity> entitiesBuilder = ImmutableListMultimap.builder();		
		// A location may be put several times with different entities; the built multimap keeps
		// each location's entities in this order, and writeXml reproduces that order.
		entitiesBuilder.put(introP3, htr);
		entitiesBuilder.put(introP3, bt);
		entitiesBuilder.put(coldTempP2, ct);
		entitiesBuilder.put(coldTempP2, hl);
		entitiesBuilder.put(coldTempP2, bt);
		entitiesBuilder.put(coldTempP3, bt);
		entitiesBuilder.put(coldTempP4, htr);
		entitiesBuilder.put(coldTempP4, bt);
		entitiesBuilder.put(coldTempP4, cd);
		entitiesBuilder.put(coldTempP5, hl);
		entitiesBuilder.put(coldTempP5, htr);
		entitiesBuilder.put(coldTempP5, bt);
		entitiesBuilder.put(coldTempP5, cd);
		entitiesBuilder.put(coldTempP6, htr);
		entitiesBuilder.put(coldTempP6, sc);
		entitiesBuilder.put(coldTempP6, smcs);
		entitiesBuilder.put(coldTempP6, bvc);
		entitiesBuilder.put(skinP1, sc);
		entitiesBuilder.put(skinP1, wans);
		entitiesBuilder.put(skinP2, sc);
		entitiesBuilder.put(skinP2, htr);
		entitiesBuilder.put(skinP2, rsh);
		entitiesBuilder.put(skinP2, wans);
		entitiesBuilder.put(skinP2, hl);
		entitiesBuilder.put(skinP2, bt);
		entitiesBuilder.put(bloodP1, bvc);
		entitiesBuilder.put(bloodP2, bt);
		entitiesBuilder.put(bloodP2, bfts);
		entitiesBuilder.put(bloodP2, hl);
		entitiesBuilder.put(bloodP3, bvc);
		entitiesBuilder.put(bloodP3, bt);
		entitiesBuilder.put(bloodP3, bfts);
		entitiesBuilder.put(bloodP3, hl);
		entitiesBuilder.put(bloodP3, htr);
		entitiesBuilder.put(skeleP1, sc);
		entitiesBuilder.put(skeleP1, bvc);
		entitiesBuilder.put(skeleP1, smcs);
		entitiesBuilder.put(skeleP1, htr);
		entitiesBuilder.put(skeleP2, smcs);
		entitiesBuilder.put(skeleP2, bt);
		entitiesBuilder.put(skeleP2, fitb);
		entitiesBuilder.put(skeleP2, hitb);
		entitiesBuilder.put(bodyP1, bt);
		entitiesBuilder.put(bodyP2, bt);
		entitiesBuilder.put(bloodFlowP1, bfts);
		entitiesBuilder.put(coldDetP1, htr);
		entitiesBuilder.put(coldDetP1, bt);
		entitiesBuilder.put(coldDetP1, ct);
		entitiesBuilder.put(fricP1, fitb);
		entitiesBuilder.put(fricP1, smcs);
		entitiesBuilder.put(heatGenP1, bt);
		entitiesBuilder.put(heatGenP1, smcs);
		entitiesBuilder.put(heatLossP1, ct);
		entitiesBuilder.put(heatLossP1, sc);
		entitiesBuilder.put(heatLossP1, bvc);
		entitiesBuilder.put(hypoP1, htr);
		entitiesBuilder.put(hypoP1, bt);
		entitiesBuilder.put(raisedP1, rsh);
		entitiesBuilder.put(raisedP1, sc);
		entitiesBuilder.put(warmP1, bt);
		entitiesBuilder.put(warmP1, sc);
		entitiesByLocation = entitiesBuilder.build();
		
		// CAUSAL LINKS/LOCATIONS
		ImmutableListMultimap.Builder<TextPageLocation, CausalLink> causalLinksBuilder = ImmutableListMultimap.builder();
		// Only some locations carry links: intro-p3 and cold_temp-p3 have entities but no links,
		// so they are absent from causalLinksByLocation.
		causalLinksBuilder.put(coldTempP2, ct_hl);
		causalLinksBuilder.put(coldTempP2, hl_bt);
		causalLinksBuilder.put(coldTempP4, cd_htr);
		causalLinksBuilder.put(coldTempP5, cd_htr);
		causalLinksBuilder.put(coldTempP5, bt_cd);
		causalLinksBuilder.put(coldTempP6, htr_sc);
		causalLinksBuilder.put(coldTempP6, htr_smcs);
		causalLinksBuilder.put(coldTempP6, htr_bvc);
		causalLinksBuilder.put(skinP2, htr_sc);
		causalLinksBuilder.put(skinP2, sc_rsh);
		causalLinksBuilder.put(skinP2, rsh_wans);
		causalLinksBuilder.put(skinP2, wans_hl);
		causalLinksBuilder.put(skinP2, hl_bt);
		causalLinksBuilder.put(bloodP2, bfts_hl);
		causalLinksBuilder.put(bloodP3, bvc_bfts);
		causalLinksBuilder.put(bloodP3, htr_bvc);
		causalLinksBuilder.put(skeleP1, htr_smcs);
		causalLinksBuilder.put(skeleP2, smcs_fitb);
		causalLinksBuilder.put(skeleP2, fitb_hitb);
		causalLinksBuilder.put(skeleP2, hitb_bt);
		causalLinksByLocation = causalLinksBuilder.build();
		
		// Reverse maps
		this.locationsByEntity = entitiesByLocation.inverse();
		this.locationsByCausalLink = causalLinksByLocation.inverse();
		
		// Flattens locationsByEntity by name, so two distinct Entity keys with the same name would
		// have their locations concatenated under one key. For example, body temperature is listed
		// in 15 paragraphs, so its key gets 15 locations.
		ListMultimap<String, TextPageLocation> locationsByEntityName = ArrayListMultimap.create();
		for (Entity e : locationsByEntity.keySet()) {
			for (TextPageLocation loc : locationsByEntity.get(e)) {
				locationsByEntityName.put(e.getName(), loc);
			}
		}
		this.locationsByEntityName = ImmutableListMultimap.copyOf(locationsByEntityName);
		
		// DICTIONARY PAGE LINKS
		ImmutableListMultimap.Builder<String, String> dictionaryBuilder = ImmutableListMultimap.builder();
		
		// Entries are directed: friction points to heat_generation, but heat_generation points
		// only to skeletal_muscle_contractions, so pageIsReferencedByPage answers differently
		// depending on argument order.
		dictionaryBuilder.put("body_temperature", "cold_temperatures");
		dictionaryBuilder.put("blood_flow_to_skin", "blood_vessel_constriction");
		dictionaryBuilder.put("cold_detection", "cold_temperatures");
		dictionaryBuilder.put("friction", "heat_generation");
		dictionaryBuilder.put("friction", "skeletal_muscle_contractions");
		dictionaryBuilder.put("heat_generation", "skeletal_muscle_contractions");
		dictionaryBuilder.put("heat_loss", "skin_contraction");
		dictionaryBuilder.put("heat_loss", "blood_vessel_constriction");
		dictionaryBuilder.put("hypothalamus_response", "body_temperature");
		dictionaryBuilder.put("hypothalamus_response", "introduction");
		dictionaryBuilder.put("raised_skin_hairs", "skin_contraction");
		dictionaryBuilder.put("warm_air_near_skin", "body_temperature");
		dictionaryBuilder.put("warm_air_near_skin", "skin_contraction");
		dictionaryPageLinks = dictionaryBuilder.build();
	}
	
	/**
	 * Rebuilds an instance from the three forward maps and derives the reverse maps the same way
	 * the no-argument constructor does; readXml uses it. The arguments are stored as given.
	 */
	public ScienceResourcesMetaData(ImmutableListMultimap<TextPageLocation, Entity> entitiesByLocation, ImmutableListMultimap<TextPageLocation, CausalLink> causalLinksByLocation, ImmutableListMultimap<String, String> dictionaryPageLinks) {
		this.entitiesByLocation = entitiesByLocation;
		this.locationsByEntity = entitiesByLocation.inverse();
		ImmutableListMultimap.Builder<String, TextPageLocation> builder = ImmutableListMultimap.builder();
		for (Entity e : locationsByEntity.keySet()) {
			for (TextPageLocation loc : locationsByEntity.get(e)) {
				builder.put(e.getName(), loc);
			}
		}
		this.locationsByEntityName = builder.build();
		this.causalLinksByLocation = causalLinksByLocation;
		this.locationsByCausalLink = causalLinksByLocation.inverse();
		this.dictionaryPageLinks = dictionaryPageLinks;
	}

	/** Returns the page locations that reference a given causal link. 
	 * 
	 * Note that the signs of the links must match; the weights are not compared.
	 */
	public List<TextPageLocation> textPageLocationsReferencing(CausalLink link) {
		// Linear scan over the distinct link keys that returns the list of the first matching key,
		// so a link built separately from the stored ones still finds them. A found list comes
		// from an immutable multimap and cannot be modified, while the no-match result is a new
		// mutable empty list.
		for (CausalLink otherLink : locationsByCausalLink.keySet()) {
			if (link.hasSameSourceNameTargetNameSignAs(otherLink)) {
				return locationsByCausalLink.get(otherLink);
			}
		}
		return Lists.newArrayList();
	}
	
	/**
	 * Matches by name only and returns the locations of the first entity key with an equal name.
	 * With no match it returns a new empty list, and a found list cannot be modified.
	 */
	public List<TextPageLocation> textPageLocationsReferencing(Entity entity) {
		for (Entity otherEntity : locationsByEntity.keySet()) {
			if (entity.getName().equals(otherEntity.getName())) {
				return locationsByEntity.get(otherEntity);
			}
		}
		return Lists.newArrayList();
	}
	
	/** Note that entity names stand in for the entity (states with the same names are the same)*/
	public Set<String> pageIdsReferencing(Entity entity) {
		// Collapses locations to their page ids, so several paragraphs on one page count once:
		// body temperature's 15 locations give 10 page ids.
		Set<String> pageIds = Sets.newHashSet();
		List<TextPageLocation> locations = textPageLocationsReferencing(entity);
		for (TextPageLocation loc : locations) {
			pageIds.add(loc.textPageId);
		}
		return pageIds;
	}
	
	/**
	 * Unions the entities of every paragraph on the page, matching on the textPageId field because
	 * location keys are separate objects per paragraph. An unknown page id gives an empty set. For
	 * cold_temperatures the five paragraphs contribute 15 entries, which collapse to 8 entities.
	 */
	public Set<Entity> entitiesOnTextPage(String textPageId) {
		Set<Entity> entities = Sets.newHashSet();
		for (TextPageLocation loc : entitiesByLocation.keySet()) {
			if (loc.textPageId.equals(textPageId)) {
				entities.addAll(entitiesByLocation.get(loc));
			}
		}
		return entities;
	}
	
	/**
	 * Same page-wide union as entitiesOnTextPage, applied to causal links. For cold_temperatures
	 * this gives 8 entries and 7 distinct links, because cd_htr is listed under two of its
	 * paragraphs.
	 */
	public Set<CausalLink> causalLinksOnTextPage(String textPageId) {
		Set<CausalLink> links = Sets.newHashSet();
		for (TextPageLocation loc : causalLinksByLocation.keySet()) {
			if (loc.textPageId.equals(textPageId)) {
				links.addAll(causalLinksByLocation.get(loc));
			}
		}
		return links;
	}
	
	/** Entities are identified by unique names*/
	public boolean entityIsOnPage(Entity entity, String pageId) {
		// One map lookup by name, then a scan of that name's locations that stops at the first
		// paragraph on the page; an unknown name yields an empty list and false.
		for (TextPageLocation loc : locationsByEntityName.get(entity.getName())) {
			if (loc.textPageId.equals(pageId)) {
				return true;
			}
		}
		return false;
	}
		
	/**
	 * True only when supportedId is among supporterId's listed targets: friction to
	 * heat_generation is true, but the reverse is false. An unknown supporterId yields an empty
	 * list and false.
	 */
	public boolean pageIsReferencedByPage(String supporterId, String supportedId) {
		for (String s : dictionaryPageLinks.get(supporterId)) {
			if (s.equals(supportedId)) return true;
		}
		return false;
	}
	
	/**
	 * Writes three sections in a fixed order, each with one child per distinct key holding that
	 * key's values as a collection. readXml must read them back in exactly this order. Location
	 * keys use object identity, so each location object gets its own record even if another has
	 * the same ids.
	 */
	public void writeXml(XmlWriter out) throws XMLStreamException {
		out.startElement("entities-by-locations");
		for (TextPageLocation loc : entitiesByLocation.keySet()) {
			out.startElement("entity-by-location");
			out.writeElement("location", loc,TextPageLocation.VALUE_WRITER);
			out.writeCollection(entitiesByLocation.get(loc), "entities", "entity", Entity.VALUE_WRITER);
			out.endElement();
		}
		out.endElement();
		out.startElement("causal-links-by-locations");
		for (TextPageLocation loc : causalLinksByLocation.keySet()) {
			out.startElement("causal-link-by-location");
			out.writeElement("location", loc,TextPageLocation.VALUE_WRITER);
			out.writeCollection(causalLinksByLocation.get(loc), "causal-links", "causal-link", CausalLink.VALUE_WRITER);
			out.endElement();
		}
		out.endElement();
		out.startElement("dictionary-page-links");
		for (String s : dictionaryPageLinks.keySet()) {
			out.startElement("dictionary-page-link");
			out.writeElement("dictionary-page-name",s);
			out.writeCollection(dictionaryPageLinks.get(s), "page-links", "page-link", XmlWriter.STRING_WRITER);
			out.endElement();
		}
		out.endElement();
	}
	
	/**
	 * Wraps the output in a resources-metadata root, the same root name that readXml(Reader)
	 * expects.
	 */
	public void writeXml(Writer out) throws XMLStreamException {
		XmlWriter xmlOut = new XmlWriter(out, "resources-metadata");
		writeXml(xmlOut);
		xmlOut.close();
	}
	
	/**
	 * Mirror of writeXml: each record's location and values become pairs in a builder, and the
	 * three builders feed the main constructor, which recomputes the reverse maps. Every location
	 * element yields a new TextPageLocation object, so paragraphs are grouped per record rather
	 * than merged across records.
	 */
	public static ScienceResourcesMetaData readXml(XmlReader in) throws XMLStreamException {
		ImmutableListMultimap.Builder<TextPageLocation, Entity> entitiesByLocationBuilder = ImmutableListMultimap.builder();
		ImmutableListMultimap.Builder<TextPageLocation, CausalLink> linksByLocationBuilder = ImmutableListMultimap.builder();
		ImmutableListMultimap.Builder<String, String> dictionaryPageLinksBuilder = ImmutableListMultimap.builder();
		
		in.enterElement("entities-by-locations");
		while(in.hasMoreElements()) {
			in.enterElement("entity-by-location");
			TextPageLocation location = in.readElement("location", TextPageLocation.VALUE_READER);
			Collection<Entity> entities = in.readCollectionElement("entities", "entity", Entity.VALUE_READER);
			for (Entity e : entities) {
				entitiesByLocationBuilder.put(location, e);
			}
			in.exitElement();
		}
		in.exitElement();

		in.enterElement("causal-links-by-locations");
		while(in.hasMoreElements()) {
			in.enterElement("causal-link-by-location");
			TextPageLocation location = in.readElement("location", TextPageLocation.VALUE_READER);
			Collection<CausalLink> links = in.readCollectionElement("causal-links", "causal-link", CausalLink.VALUE_READER);
			for (CausalLink link : links) {
				linksByLocationBuilder.put(location, link);
			}
			in.exitElement();
		}
		in.exitElement();
		
		in.enterElement("dictionary-page-links");
		while(in.hasMoreElements()) {
			in.enterElement("dictionary-page-link");
			String dictionaryPageName = in.readElement("dictionary-page-name",XmlReader.STRING_READER);
			Collection<String> pages = in.readCollectionElement("page-links", "page-link", XmlReader.STRING_READER);
			for (String s : pages) {
				dictionaryPageLinksBuilder.put(dictionaryPageName, s);
			}
			in.exitElement();
		}
		in.exitElement();
		
		return new ScienceResourcesMetaData(entitiesByLocationBuilder.build(), linksByLocationBuilder.build(),dictionaryPageLinksBuilder.build());
	}
	
	/**
	 * Counterpart of writeXml(Writer): it expects the resources-metadata root and closes the
	 * XmlReader once parsing finishes.
	 */
	public static ScienceResourcesMetaData readXml(Reader in) throws XMLStreamException {
		XmlReader xmlIn = new XmlReader(in, "resources-metadata");
		ScienceResourcesMetaData metaData = readXml(xmlIn);
		xmlIn.close();
		return metaData;
	}
	
	/**
	 * Adapters that let this type be passed to XmlWriter and XmlReader methods that take a value
	 * writer or reader, for example when nested inside another element.
	 */
	public static final XmlWriter.ValueWriter<ScienceResourcesMetaData> VALUE_WRITER = new XmlWriter.ValueWriter<ScienceResourcesMetaData>() {
		@Override
		public void writeXml(XmlWriter out, ScienceResourcesMetaData metaData) throws XMLStreamException {
			metaData.writeXml(out);
		}		
	};
	
	public static final XmlReader.ValueReader<ScienceResourcesMetaData> VALUE_READER = new XmlReader.ValueReader<ScienceResourcesMetaData>(){
		@Override
		public ScienceResourcesMetaData readXml(XmlReader in) throws XMLStreamException {
			return ScienceResourcesMetaData.readXml(in);
		}
	};
	
	/**
	 * Writes the hard-coded data set to meta_data.xml in the working directory, replacing any
	 * existing file of that name.
	 */
	public static void main(String[] args) throws IOException, XMLStreamException {
		ScienceResourcesMetaData data = new ScienceResourcesMetaData();
		FileWriter out = new FileWriter("meta_data.xml");
		data.writeXml(out);
		out.close();
	}
}
