/*
 * Loads everything the analysis reads. The constructor reads subjects, units with their lesson
 * content, preference data, the teacher guide and the tutorial problems from fixed file names
 * under the given directories. Store data for one unit is loaded separately by setUnitStore and
 * kept until the next call. The store lookups, loadCoherenceGraph and loadCausalMapHistory all
 * read that store, so setUnitStore must run before any of them. loadCoherenceGraph parses one
 * subject's stored action XML into a list, an id map and an index map, then links each referenced
 * action back to the actions that cite it. A single CSV writer is shared by createResultsFile,
 * writeResultsLine and closeResultsFile.
 */
package org.belritia.caile.analysis.bb50.models;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.models.ScienceResourcesMetaData;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.QuizTakenAction;
import org.belritia.caile.analysis.bb50.utils.BettysBrainUnitManager;
import org.belritia.caile.analysis.bb50.utils.TutorialProblemManager;
import org.belritia.caile.analysis.models.PrefData;
import org.belritia.caile.analysis.models.StoreData;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.analysis.utils.SubjectManager;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.util.ResourceLoader;
import org.belritia.util.UrlRelativeResourceLoader;
import org.belritia.util.XmlReader;

public class DataManager {

	//the names under which the relevant data is stored in the store file
	public static final String COHERENCE_GRAPH_KEY = "default.coherence-graph";
	/**
	 * Each key is looked up in a subject's StoreData.data map, which yields a list of stored
	 * strings; for the coherence graph and the causal map history each string is parsed as one XML
	 * document.
	 */
	public static final String CAUSAL_MAP_HISTORY_KEY = "causal_map.causal-map-history";
	public static final String NOTES_KEY = "notebook:notebook:notes";

	//stores different types of data used in the analysis
	public SubjectManager subjects;
	public BettysBrainUnitManager units;
	public TutorialProblemManager problems;
	public Map<Subject, PrefData> prefs;
	public ResourceLibrary teacherGuide;
	/**
	 * Null until setUnitStore is called; the lookups below call unitStore.get(s) and use the
	 * result without a check, so a subject with no entry fails with a NullPointerException.
	 */
	private Map<Subject, StoreData> unitStore; //stores data for ONE unit at a time. Should be reset when dealing with another unit
	private final String pathToData;

	//trackers and helper containers for the file writer
	private boolean fileIsOpen = false;
	/**
	 * Only one results file is open at a time; fileIsOpen records whether fileWriter still has to
	 * be closed before createResultsFile replaces it.
	 */
	private CSVWriter fileWriter;
	
	//trackers for the coherence graph
	public List<AbstractAction> coherenceGraph = Lists.newArrayList();
	/**
	 * Both maps are keyed by action id; actionListPositions gives the action's index in
	 * coherenceGraph, so the third parsed action maps to 2.
	 */
	public Map<UUID, AbstractAction> coherenceActionMap = Maps.newHashMap();
	public Map<UUID, Integer> actionListPositions = Maps.newHashMap();
	
	//trackers for causal map history
	public List<CausalMap> causalMapHistory = Lists.newArrayList();
	
	/*
	 * Params:
	 * pathToData: location of the data files: subjects.csv, units.csv, prefs.csv and store-*.csv (one for each 'offering')
	 * pathToContent: location of the lessons. Should have a subdirectory for each lesson with resources.xml, expert_map.xml and meta_data.xml, plus teachers_guide/teachers_guide.xml
	 * pathToTutorialProblems: location of the tutorial problems files
	 */
	public DataManager(String pathToData, String pathToContent, String pathToTutorialProblems) throws IOException, XMLStreamException {
		this.pathToData = pathToData;

		System.out.println("Loading Subjects");
		// Subjects are loaded first because the preference and store loaders take this manager to
		// resolve their rows.
		subjects = SubjectManager.loadSubjects(new File(pathToData+"/subjects.csv"));

		System.out.println("Loading Units");
		units = BettysBrainUnitManager.loadUnits(new File(pathToData+"/units.csv"), new File(pathToContent));
		
		System.out.println("Loading Preference Store Data");
		// The app name comes from whichever unit the collection's iterator yields first, so an
		// empty units.csv throws NoSuchElementException here.
		prefs = PrefData.loadPrefsData(subjects, units.units.iterator().next().appName, new File(pathToData+"/prefs.csv"));

		System.out.println("Loading Teacher Guide");
		ResourceLoader teacherGuideLoader = new UrlRelativeResourceLoader(new File(pathToContent+"/teachers_guide/").toURI().toURL());
		// Decoded as UTF-8; the same loader is passed on to ResourceLibrary.readXml with the
		// reader.
		Reader teacherGuideReader = new InputStreamReader(teacherGuideLoader.getResourceAsStream("teachers_guide.xml"), StandardCharsets.UTF_8);
		teacherGuide = ResourceLibrary.readXml(teacherGuideReader, teacherGuideLoader);
		teacherGuideReader.close();

		System.out.println("Loading Tutorial Problems");
		// Six problem XML files are read from this directory; a repeated problem id in them aborts
		// construction with IOException.
		problems = TutorialProblemManager.loadTutorialProblems(new UrlRelativeResourceLoader(new File(pathToTutorialProblems+"/").toURI().toURL()));
		
		System.out.println("***DataManager Load Complete***\n");
	}

	//Units				-----------------------------------------------------------------
	public Collection<Unit> getUnits() {return units.units;}

	/**
	 * Case-sensitive prefix match on the unit name; an empty prefix selects every unit, and the
	 * result keeps the unit collection's iteration order.
	 */
	public Collection<Unit> getUnitsStartingWith(String s) {

		Collection<Unit> selectedUnits = Lists.newArrayList();
		Unit u;
		for (Iterator<Unit> iterator = units.units.iterator(); iterator.hasNext();) {
			u = iterator.next();
			if (u.name.startsWith(s)) selectedUnits.add(u);
		}
		return selectedUnits;
	}

	/**
	 * Union over several prefixes; because the result is a HashSet, a unit matched by two
	 * prefixes, such as 'A' and 'AB' both matching 'ABC', appears once.
	 */
	public Collection<Unit> getUnitsStartingWith(Set<String> subsetNames) {

		Collection<Unit> selectedUnits = Sets.newHashSet();

		for (String name : subsetNames) {
			selectedUnits.addAll(getUnitsStartingWith(name));
		}
		return selectedUnits;
	}


	//StoreData			-----------------------------------------------------------------
	public void setUnitStore(Unit u) throws IOException {
		System.out.print("Loading Unit Store for "+u.name+"...");
		// Replaces whatever unit store was loaded before; the file is chosen by offering name, so
		// units that share an offering read the same store-<offering>.csv.
		unitStore = StoreData.loadStoreData(subjects, u, new File(pathToData+"/store-"+u.offeringName+".csv"));
		System.out.println("done!");
	}
	
	public void setUnitStore(Unit u, Set<String> keysToLoad) throws IOException {
		System.out.print("Loading Unit Store for "+u.name+"...");
		// Same as above, but keysToLoad is forwarded to StoreData.loadStoreData.
		unitStore = StoreData.loadStoreData(subjects, u, new File(pathToData+"/store-"+u.offeringName+".csv"), keysToLoad);
		System.out.println("done!");
	}
	
	//Writing in Results File		-----------------------------------------------------------------
	public void createResultsFile(String fileName, List<String> headers) throws IOException {

		// The path is relative, so results go under the JVM working directory.
		File resultsDirectory = new File("results");
		if (!resultsDirectory.exists()) {
			System.out.println("creating directory {project-root}/results -- analysis results will be stored here");
			resultsDirectory.mkdir();
		}

		// Closing the earlier writer first flushes its buffered rows so they are written out.
		if (fileIsOpen) {
			System.out.println("WARNING: opening new results file without closing old one");
			fileWriter.close();
		}

		// FileWriter truncates an existing file of the same name and uses the platform default
		// charset.
		fileWriter = new CSVWriter(new FileWriter(new File("results/" + fileName)));

		fileIsOpen = true;

		fileWriter.writeNext(headers.toArray(new String[]{}));
	}

	/**
	 * createResultsFile must have been called first; before that fileWriter is null.
	 */
	public void writeResultsLine(List<String> nextLine) {
		fileWriter.writeNext(nextLine.toArray(new String[]{}));
	}

	public void closeResultsFile() throws IOException {
		// Closing flushes buffered rows to disk; without it the tail of the file may not be
		// written.
		fileWriter.close();
		fileIsOpen = false;
	}

	//Running Analysis		-----------------------------------------------------------------
	public Collection<Subject> getSubjectsWithStoreKey(String storeKey){
		Collection<Subject> selectedSubjects = Lists.newArrayList();
		Subject s;
		for (Iterator<Subject> iterator = subjects.subjects.iterator(); iterator.hasNext();) {
			s = iterator.next();
			// Every known subject is checked, so each must have an entry in the current unit
			// store; a key that is present with an empty list still counts, unlike in
			// storeDataContains.
			if (unitStore.get(s).data.containsKey(storeKey)) selectedSubjects.add(s);
		}
		return selectedSubjects;
	}

	//check whether storeData contains a specific key and subject combination
	public boolean storeDataContains(Subject s, String storeKey) {
		// True only when the list exists and has at least one element.
		List<String> storeData = unitStore.get(s).data.get(storeKey);
		if (storeData != null && !storeData.isEmpty()) return true;
		else return false;
	}
	
	//obtain a specific key-value combination from the store data
	public List<String> getUnitStoreValue(Subject s, String storeKey) {
		// Returns null when this subject has no such key.
		return unitStore.get(s).data.get(storeKey);
	}
	
	//Coherence Graph			-----------------------------------------------------------------
	/*
	 * load coherence graph and make the actionMap and actionListPositions
	 * u - unit to load coherence graph from
	 * s - subject to load the coherence graph
	 */
	@SuppressWarnings("unchecked")
	public void loadCoherenceGraph(Unit u, Subject s) throws XMLStreamException {
		System.out.print("Constructing Coherence graph for "+ s.subjectId + " working on "+ u.name +"...");
		// Only the last four arguments are filled, all taken from the unit's lesson; every other
		// argument is null.
		BehaviorUtils utils = new BehaviorUtils(null,
				null, null, null, null, 
				null, null, null, null,
				null, null, null, null, 
				null, null, null, null, 
				null, null, null, null, 
				units.findExpertMapByLessonName(u.lessonName), u.lessonName, units.findResourcesByLessonName(u.lessonName), units.findResourceMetaDataByLessonName(u.lessonName));

		//Storing CoherenceGraph, CoherenceActionMap
		List<String> actionStrings = unitStore.get(s).data.get(COHERENCE_GRAPH_KEY);
		coherenceGraph = Lists.newArrayList(); //reset data; might have data from a previous load
		coherenceActionMap = Maps.newHashMap();
		actionListPositions = Maps.newHashMap();

		String actionString;
		// actionStrings is null when the subject has no coherence graph key, which fails on
		// size(). The loop index becomes the stored position, so positions match coherenceGraph
		// indices even when parsing stops early.
		for (int i = 0; i < actionStrings.size(); i++) {
			actionString = actionStrings.get(i);
			StringReader stringIn = new StringReader(actionString);
			XmlReader xmlIn = new XmlReader(stringIn, "action");
			@SuppressWarnings("rawtypes")
			AbstractAction action = AbstractAction.readXml(xmlIn, utils);
			coherenceGraph.add(action);
			// A repeated id overwrites the earlier map entry, while the list keeps both actions.
			coherenceActionMap.put(action.getId(), action);
			actionListPositions.put(action.getId(), i);
			xmlIn.close();
			stringIn.close();

			//stop once a perfect final quiz has been taken
			if (QuizTakenAction.class.isInstance(action)) {
				QuizTakenAction quizAction = (QuizTakenAction) action;
				// Actions after the first perfect FINAL quiz are never parsed; with that quiz at
				// index 40 of 60 strings, the graph holds 41 actions.
				if (quizAction.quiz.getQuizType().equals(QuizData.QuizType.FINAL) && quizAction.quiz.isPerfect()) break;
			}
		}
		// This runs after parsing finishes so that every kept action is in the map; ids of actions
		// past the stopping point are absent and are skipped.
		setForwardCoherenceGraphLinks(coherenceGraph, coherenceActionMap);
		System.out.println("done!");
	}

	//set forward links for each action in the coherence graph. Forward links are used in checking whether an action supports any other actions
	private static void setForwardCoherenceGraphLinks(List<AbstractAction> graph, Map<UUID, AbstractAction> actionMap) {
		// Inverts the backward references: if B lists A among its supporting actions, A gets B
		// added as a supported action, and contradictions are inverted the same way. Ids that are
		// not in the map are ignored.
		for (AbstractAction action : graph) {
			for (Set<UUID> supportingActionSet : action.getSupportingActions()) {
				for (UUID supportingActionId : supportingActionSet) {
					if (actionMap.get(supportingActionId) != null) actionMap.get(supportingActionId).addSupportedAction(action.getId());
				}
			}
			for (Set<UUID> contradictingActionSet : action.getContradictingActions()) {
				for (UUID contradictingActionId : contradictingActionSet) {
					if (actionMap.get(contradictingActionId) != null) actionMap.get(contradictingActionId).addContradictedAction(action.getId());
				}
			}
		}
	}

	//Units
	public CausalMap findExpertMapByLessonName(String lessonName) {return units.findExpertMapByLessonName(lessonName);}
	public ScienceResourcesMetaData findResourceMetaDataByLessonName(String lessonName) {return units.findResourceMetaDataByLessonName(lessonName);}
	public ResourceLibrary findResourcesByLessonName(String lessonName) {return units.findResourcesByLessonName(lessonName);}

	//Causal Map History
	public void loadCausalMapHistory(Unit u, Subject s) throws XMLStreamException {
		// Each stored string is parsed as one CausalMap, in stored order; a missing key gives null
		// and fails the loop.
		List<String> mapStrings = unitStore.get(s).data.get(CAUSAL_MAP_HISTORY_KEY);
		// The list is replaced rather than cleared, so a list obtained earlier from
		// causalMapHistory keeps the previous subject's maps.
		causalMapHistory = Lists.newArrayList();
		for (String mapString : mapStrings) {
			StringReader reader = new StringReader(mapString);
			causalMapHistory.add(CausalMap.readXml(reader));
			reader.close();
		}
	}

}
