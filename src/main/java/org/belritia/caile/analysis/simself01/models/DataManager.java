/*
 * Loads a study's subjects, units, preference data and strategy guide from CSV and XML files in
 * the constructor. It then serves store data for one unit at a time and parses per-subject
 * histories out of that data. setUnitStore must be called before any method that reads unitStore,
 * such as getSubjectsWithStoreKey, storeDataContains, loadCoherenceGraph or the map-history
 * loaders. Each load rebuilds the coherence graph and map-history fields, replacing the previous
 * subject's data. Results go to one CSV file at a time: open it with createResultsFile, append
 * with writeResultsLine and finish with closeResultsFile.
 */
package org.belritia.caile.analysis.simself01.models;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.analysis.models.PrefData;
import org.belritia.caile.analysis.models.StoreData;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.analysis.simself01.coherence.models.AbstractAction;
import org.belritia.caile.analysis.simself01.utils.SimSelfUnitManager;
import org.belritia.caile.analysis.utils.SubjectManager;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.util.ResourceLoader;
import org.belritia.util.UrlRelativeResourceLoader;
import org.belritia.util.XmlReader;

public class DataManager {
	/**
	 * Store key whose value list holds one XML action string per coherence graph action, in graph
	 * order.
	 */
	public static final String COHERENCE_GRAPH_KEY = "default.coherence-graph";
	/**
	 * Store key whose value list holds one serialized causal map per entry, parsed by
	 * loadCausalMapHistory.
	 */
	public static final String CAUSAL_MAP_HISTORY_KEY = "causal_map.causal-map-history";
	public static final String STRUCTURE_MAP_HISTORY_KEY = "structure_map.structural-map-history";
	public static final String NOTES_KEY = "notebook:notebook:notes";
	
	// subject fields
	public SubjectManager subjects;
	
	// unit fields
	public SimSelfUnitManager units;
	
	// store fields
	public Map<Subject, PrefData> prefs;
	public ResourceLibrary strategyGuide;
	/**
	 * Keyed by subject, for the unit last passed to setUnitStore; it is null until that call.
	 */
	private Map<Subject, StoreData> unitStore;
	private final String pathToData;
	
	// file field
	private boolean fileIsOpen = false;
	private CSVWriter fileWriter;
	
	// coherence graph fields
	public List<AbstractAction> coherenceGraph = Lists.newArrayList();
	/**
	 * Maps an action id to its parsed action; setForwardCoherenceGraphLinks uses it to resolve ids
	 * into actions.
	 */
	public Map<UUID, AbstractAction> coherenceActionMap = Maps.newHashMap();
	/**
	 * Maps an action id to the index of its string in the store list, which is also its index in
	 * coherenceGraph.
	 */
	public Map<UUID, Integer> actionListPositions = Maps.newHashMap();
	
	// causal map history fields
	public List<CausalMap> causalMapHistory = Lists.newArrayList();
	
	// structural map history fields
	public List<StructuralMap> structureMapHistory = Lists.newArrayList();

	public DataManager(String pathToData, String pathToContent) throws IOException, XMLStreamException {
		this.pathToData = pathToData;
		
		System.out.println("Loading Subjects");
		this.subjects = SubjectManager.loadSubjects(new File(pathToData + "/subjects.csv"));
		
		System.out.println("Loading Units");
		this.units = SimSelfUnitManager.loadUnits(
			new File(pathToData + "/units.csv"),
			new File(pathToContent));
		
		System.out.println("Loading Preference Store Data");
		// The app name comes from the first unit in iteration order, so units must not be empty;
		// next() on an empty iterator throws NoSuchElementException.
		this.prefs = PrefData.loadPrefsData(
			this.subjects,
			this.units.units.iterator().next().appName,
			new File(pathToData + "/prefs.csv"));
		
		System.out.println("Loading Strategy Guide");
		// The loader's base URL is the strategy_guide directory under the content path, and
		// strategy_guide.xml is opened relative to it.
		ResourceLoader strategyGuideLoader = new UrlRelativeResourceLoader(
			new File(pathToContent + "/strategy_guide/").toURI().toURL());
		Reader strategyGuideReader = new InputStreamReader(
			strategyGuideLoader.getResourceAsStream("strategy_guide.xml"), StandardCharsets.UTF_8);
		try {
			this.strategyGuide = ResourceLibrary.readXml(strategyGuideReader, strategyGuideLoader);
		} finally {
			// The reader is closed whether or not readXml returns normally.
			strategyGuideReader.close();
		}
		
		System.out.println("***DataManager Load Complete***\n");
	}
	
	public Collection<Unit> getUnits() {
		return this.units.units;
	}
	
	/**
	 * The match is a case-sensitive prefix test, and matches keep the manager's order; an empty
	 * prefix matches every unit.
	 */
	public Collection<Unit> getUnitsStartingWith(String prefix) {
		Collection<Unit> selectedUnits = Lists.newArrayList();
		for (Unit u : this.units.units) {
			if (u.name.startsWith(prefix)) {
				selectedUnits.add(u);
			}
		}
		return selectedUnits;
	}
	
	/**
	 * Results collect in a hash set, so a unit matched by several prefixes appears once under
	 * Unit's equals, and order is lost; an empty set gives an empty collection.
	 */
	public Collection<Unit> getUnitsStartingWith(Set<String> prefixes) {
		Collection<Unit> selectedUnits = Sets.newHashSet();
		for (String prefix : prefixes) {
			selectedUnits.addAll(getUnitsStartingWith(prefix));
		}
		return selectedUnits;
	}
	
	/**
	 * Replaces the whole unitStore with data read from store-<offeringName>.csv under the data
	 * path, e.g. offering name A reads store-A.csv.
	 */
	public void setUnitStore(Unit u) throws IOException {
		System.out.print("Loading Unit Store for " + u.name + "...");
		this.unitStore = StoreData.loadStoreData(
			this.subjects,
			u,
			new File(pathToData + "/store-" + u.offeringName + ".csv"));
		System.out.println("done!");
	}
	
	/**
	 * Reads the same file as the one-argument form and passes keysToLoad through to the loader.
	 */
	public void setUnitStore(Unit u, Set<String> keysToLoad) throws IOException {
		System.out.print("Loading Unit Store for " + u.name + "...");
		this.unitStore = StoreData.loadStoreData(
			this.subjects,
			u,
			new File(pathToData + "/store-" + u.offeringName + ".csv"),
			keysToLoad);
		System.out.println("done!");
	}
	
	public void createResultsFile(String fileName, List<String> headerLine) throws IOException {
		File resultsDirectory = new File("results");
		// The results directory is relative to the working directory, and mkdir creates only that
		// one level.
		if (!resultsDirectory.exists()) {
			System.out.println("creating directory {project-root}/results" +
				" -- analysis results will be stored here");
			resultsDirectory.mkdir();
		}
		
		if (fileIsOpen) {
			System.out.println("WARNING: opening new results file without closing old one");
			fileWriter.close();
		}
		// FileWriter truncates any existing file with this name, so earlier results of the same
		// name are replaced.
		this.fileWriter = new CSVWriter(new FileWriter(new File("results/" + fileName)));
		this.fileIsOpen = true;
		fileWriter.writeNext(headerLine.toArray(new String[0]));
	}
	
	/**
	 * createResultsFile must have been called first, since fileWriter is only assigned there.
	 */
	public void writeResultsLine(List<String> nextLine) {
		fileWriter.writeNext(nextLine.toArray(new String[0]));
	}
	
	public void closeResultsFile() throws IOException {
		fileWriter.close();
		fileIsOpen = false;
	}
	
	public Collection<Subject> getSubjectsWithStoreKey(String storeKey) {
		Collection<Subject> selectedSubjects = Lists.newArrayList();
		for (Subject s : this.subjects.subjects) {
			// Each subject must have an entry in the current unitStore, or get returns null here.
			if (this.unitStore.get(s).data.containsKey(storeKey)) {
				selectedSubjects.add(s);
			}
		}
		return selectedSubjects;
	}
	
	public void loadCoherenceGraph(Unit u, Subject s) throws XMLStreamException {
		System.out.print("Loading Coherence graph for " + s.subjectId +
			" working on " + u.name + "...");
		LessonData lessonData = new LessonData(
			this.units.findExpertCausalMapByLessonName(u.lessonName),
			this.units.findExpertStructuralMapByLessonName(u.lessonName),
			this.units.findResourcesByLessonName(u.lessonName),
			this.units.findResourceMetaDataByLessonName(u.lessonName));
		List<String> actionStrings = this.unitStore.get(s).data.get(COHERENCE_GRAPH_KEY);
		// Fresh collections are created on each call so no actions from the previous subject
		// remain; lists fetched earlier keep their old contents.
		coherenceGraph = Lists.newArrayList();
		coherenceActionMap = Maps.newHashMap();
		actionListPositions = Maps.newHashMap();
		// The index i becomes the action's position, e.g. the third string is recorded at position
		// 2.
		for (int i = 0; i < actionStrings.size(); i++) {
			String actionString = actionStrings.get(i);
			StringReader stringIn = new StringReader(actionString);
			XmlReader xmlIn = new XmlReader(stringIn, "action");
			AbstractAction action = AbstractAction.readXml(xmlIn, lessonData);
			coherenceGraph.add(action);
			// If two strings share an id, the later action replaces the earlier one in both maps,
			// but both stay in the list.
			coherenceActionMap.put(action.getId(), action);
			actionListPositions.put(action.getId(), i);
			xmlIn.close();
			stringIn.close();
		}
		// Back-links are set only after the loop because a supporting action may appear later in
		// the list than the action citing it.
		setForwardCoherenceGraphLinks(coherenceGraph, coherenceActionMap);
		System.out.println("done!");
	}
	
	/**
	 * Turns backward references into forward ones: if B lists A as supporting, A records B as
	 * supported, and contradictions are handled the same way. Ids with no matching action are
	 * skipped.
	 */
	private static void setForwardCoherenceGraphLinks(List<AbstractAction> graph,
			Map<UUID, AbstractAction> actionMap) {
		for (AbstractAction action : graph) {
			for (Set<UUID> supportingActionSet : action.getSupportingActions()) {
				for (UUID supportingActionId : supportingActionSet) {
					if (actionMap.get(supportingActionId) != null) actionMap
						.get(supportingActionId).addSupportedAction(action.getId());
				}
			}
			for (Set<UUID> contradictingActionSet : action.getContradictingActions()) {
				for (UUID contradictingActionId : contradictingActionSet) {
					if (actionMap.get(contradictingActionId) != null) actionMap
						.get(contradictingActionId).addContradictedAction(action.getId());
				}
			}
		}
	}
	
	/**
	 * These four lookups delegate unchanged to the unit manager.
	 */
	public CausalMap findExpertCausalMapByLessonName(String lessonName) {
		return this.units.findExpertCausalMapByLessonName(lessonName);
	}
	
	public StructuralMap findExpertStructureMapByLessonName(String lessonName) {
		return this.units.findExpertStructuralMapByLessonName(lessonName);
	}
	
	public ScienceResourcesMetaData findResourceMetaDataByLessonName(String lessonName) {
		return this.units.findResourceMetaDataByLessonName(lessonName);
	}
	
	public ResourceLibrary findResourcesByLessonName(String lessonName) {
		return this.units.findResourcesByLessonName(lessonName);
	}
	
	public boolean storeDataContains(Subject s, String storeKey) {
		// The subject must have an entry in unitStore; a missing key or an empty list both give
		// false.
		List<String> storeData = this.unitStore.get(s).data.get(storeKey);
		if (storeData == null || storeData.isEmpty()) {
			return false;
		}
		return true;
	}
	
	public void loadCausalMapHistory(Subject s) throws XMLStreamException {
		// The key must be present for this subject, since the loop reads the list directly;
		// storeDataContains can check that first. Maps keep their stored order.
		List<String> mapStrings = this.unitStore.get(s).data.get(CAUSAL_MAP_HISTORY_KEY);
		causalMapHistory = Lists.newArrayList();
		for (String mapString : mapStrings) {
			StringReader reader = new StringReader(mapString);
			causalMapHistory.add(CausalMap.readXml(reader));
			reader.close();
		}
	}
	
	public void loadStructureMapHistory(Subject s) throws XMLStreamException {
		// Same rule as loadCausalMapHistory, but for structural maps under
		// STRUCTURE_MAP_HISTORY_KEY.
		List<String> mapStrings = this.unitStore.get(s).data.get(STRUCTURE_MAP_HISTORY_KEY);
		structureMapHistory = Lists.newArrayList();
		for (String mapString : mapStrings) {
			StringReader reader = new StringReader(mapString);
			structureMapHistory.add(StructuralMap.readXml(reader));
			reader.close();
		}
	}
	
	public List<String> getUnitStoreValue(Subject s, String storeKey) {
		// Returns null when the subject has no value under this key.
		return this.unitStore.get(s).data.get(storeKey);
	}
	
}
