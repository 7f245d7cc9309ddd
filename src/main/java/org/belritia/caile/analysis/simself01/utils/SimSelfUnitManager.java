/*
 * Builds on the base unit registry by loading, for each distinct lesson named by the units, four
 * XML documents from that lesson's own folder under a content directory and keeping them in
 * immutable maps keyed by lesson name. The static loadUnits reads the units CSV and hands the
 * units to the constructor, which does all the content loading before any lookup can run. Lookups
 * are plain map reads and return null for a lesson that was not loaded. Any read or parse failure
 * ends the whole process instead of leaving a partly filled manager.
 */
package org.belritia.caile.analysis.simself01.utils;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.analysis.simself01.models.ScienceResourcesMetaData;
import org.belritia.caile.analysis.utils.UnitManager;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.util.ResourceLoader;
import org.belritia.util.UrlRelativeResourceLoader;

public class SimSelfUnitManager extends UnitManager {

	/**
	 * All four maps end up with the same key set, the distinct lesson names of the units, because
	 * each loop pass either fills all four or exits the process.
	 */
	private final ImmutableMap<String, ResourceLibrary> resourcesByLessonName;
	private final ImmutableMap<String, CausalMap> expertCausalMapsByLessonName;
	private final ImmutableMap<String, StructuralMap> expertStructureMapsByLessonName;
	private final ImmutableMap<String, ScienceResourcesMetaData> resourcesMetaDataByLessonName;

	public SimSelfUnitManager(final Set<Unit> units, final File contentDirectory) {
		super(units);

		// Collecting into a set means a lesson shared by several units is read from disk only
		// once.
		Set<String> lessonNames = Sets.newHashSet();
		for (Unit u : units) {
			lessonNames.add(u.lessonName);
		}

		Map<String, ResourceLibrary> resources = Maps.newHashMap();
		Map<String, CausalMap> expertCausalMaps = Maps.newHashMap();
		Map<String, StructuralMap> expertStructuralMaps = Maps.newHashMap();
		Map<String, ScienceResourcesMetaData> resourcesMetaData = Maps.newHashMap();
		for (String lessonName : lessonNames) {
			try {
				// Each lesson's files sit in a subdirectory named exactly after the lesson, e.g.
				// content directory /data/content and lesson waves give /data/content/waves.
				File file = new File(contentDirectory.getAbsolutePath() + "/" + lessonName + "/");
				ResourceLoader loader = new UrlRelativeResourceLoader(file.toURI().toURL());
				Reader in = (new InputStreamReader(loader.getResourceAsStream("resources.xml")));
				resources.put(lessonName, ResourceLibrary.readXml(in, loader));
				in.close();

				in = (new InputStreamReader(loader.getResourceAsStream("expert_map.xml")));
				expertCausalMaps.put(lessonName, CausalMap.readXml(in));
				in.close();

				in = (new InputStreamReader(loader.getResourceAsStream("structure_map.xml")));
				expertStructuralMaps.put(lessonName, StructuralMap.readXml(in));
				in.close();

				in = (new InputStreamReader(loader.getResourceAsStream("meta_data.xml")));
				resourcesMetaData.put(lessonName, ScienceResourcesMetaData.readXml(in));
				in.close();
			} catch (XMLStreamException | IOException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}

		resourcesByLessonName = ImmutableMap.copyOf(resources);
		expertCausalMapsByLessonName = ImmutableMap.copyOf(expertCausalMaps);
		expertStructureMapsByLessonName = ImmutableMap.copyOf(expertStructuralMaps);
		resourcesMetaDataByLessonName = ImmutableMap.copyOf(resourcesMetaData);
	}

	public ResourceLibrary findResourcesByLessonName(final String lessonName) {
		return resourcesByLessonName.get(lessonName);
	}

	public CausalMap findExpertCausalMapByLessonName(final String lessonName) {
		return expertCausalMapsByLessonName.get(lessonName);
	}

	public StructuralMap findExpertStructuralMapByLessonName(final String lessonName) {
		return expertStructureMapsByLessonName.get(lessonName);
	}
	
	public ScienceResourcesMetaData findResourceMetaDataByLessonName(final String lessonName) {
		return resourcesMetaDataByLessonName.get(lessonName);
	}

	/**
	 * Parses the same units file format as UnitManager.loadUnits, but returns this subclass, which
	 * also reads every lesson's content. An empty file makes readNext return null, which the
	 * header check rejects.
	 */
	public static SimSelfUnitManager loadUnits(final File f, final File contentDirectory) throws IOException {
		CSVReader reader = new CSVReader(new FileReader(f));
		String[] headers = reader.readNext();

		if (headers == null || (headers.length != 4) ||
				!(headers[0].equals("name") || headers[1].equals("name") || headers[2].equals("name") || headers[3].equals("name")) ||
				!(headers[0].equals("offeringName") || headers[1].equals("offeringName") || headers[2].equals("offeringName") || headers[3].equals("offeringName")) ||
				!(headers[0].equals("appName") || headers[1].equals("appName") || headers[2].equals("appName") || headers[3].equals("appName")) ||
				!(headers[0].equals("lessonName") || headers[1].equals("lessonName") || headers[2].equals("lessonName") || headers[3].equals("lessonName"))) {
			reader.close();
			throw new IOException("Units file must have exactly four columns with the headers 'name', 'offeringName', 'lessonName', and 'appName'");
		}

		int nameColumn = 0;
		int offeringNameColumn = 0;
		int lessonNameColumn = 0;
		int appNameColumn = 0;
		// The header check forces four distinct names into four columns, so any header that is not
		// name, offeringName or lessonName must be appName. E.g. headers
		// lessonName,name,appName,offeringName give lessonNameColumn 0, nameColumn 1,
		// appNameColumn 2, offeringNameColumn 3.
		for (int i = 0; i < 4; ++i) {
			if (headers[i].equals("name")) {
				nameColumn = i;
			} else if (headers[i].equals("offeringName")) {
				offeringNameColumn = i;
			} else if (headers[i].equals("lessonName")) {
				lessonNameColumn = i;
			} else {
				appNameColumn = i;
			}
		}

		Set<Unit> units = Sets.newHashSet();
		String[] nextLine;
		try {
			while ((nextLine = reader.readNext()) != null) {
				// Unit takes its values in the order name, offeringName, appName, lessonName,
				// which differs from the order in the error message.
				units.add(new Unit(nextLine[nameColumn], nextLine[offeringNameColumn], nextLine[appNameColumn], nextLine[lessonNameColumn]));
			}
		} finally {
			reader.close();
		}

		// Constructing here triggers reading every lesson's XML, so this call can end the process.
		return new SimSelfUnitManager(units, contentDirectory);
	}

}
