/*
 * Builds the unit set from a four-column CSV. For each distinct lesson named by those units, it
 * parses the lesson's resources, expert causal map and metadata from that lesson's subdirectory of
 * the content directory. The parsed results are held in three immutable maps keyed by lesson name,
 * and the find methods look them up; they return null for an unknown lesson or one whose files
 * failed to load. The units themselves are handed to the UnitManager superclass.
 */
package org.belritia.caile.analysis.bb50.utils;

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

import org.belritia.apps.bettysbrain.models.ScienceResourcesMetaData;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.analysis.utils.UnitManager;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.util.ResourceLoader;
import org.belritia.util.UrlRelativeResourceLoader;

public class BettysBrainUnitManager extends UnitManager{
	
	private final ImmutableMap<String, ResourceLibrary> resourcesByLessonName;
	private final ImmutableMap<String, CausalMap> expertMapsByLessonName;
	private final ImmutableMap<String, ScienceResourcesMetaData> resourcesMetaDataByLessonName;
	
	public BettysBrainUnitManager(Set<Unit> units, File contentDirectory) {
		super(units);
	
		//Important: uses lesson names from units provided to know which lessons to load data from
		//Look in contents directory for directory with the content for that lesson
		Set<String> lessonNames = Sets.newHashSet();
		// Lesson names are deduplicated first, so units that share a lesson cause only one load.
		for (Unit u : units) lessonNames.add(u.lessonName);
		
		Map<String, ResourceLibrary> resources = Maps.newHashMap();
		Map<String, CausalMap> expertMaps = Maps.newHashMap();
		Map<String, ScienceResourcesMetaData> resourcesMetaData = Maps.newHashMap();
		
		for (String lessonName : lessonNames) {
			// Each lesson has its own try, so an IO or XML failure is printed and the loop goes
			// on. The maps not yet filled for that lesson stay empty: a bad expert_map.xml keeps
			// the resources but drops both the expert map and the metadata.
			try {
				File file = new File(contentDirectory.getAbsolutePath()+"/"+lessonName+"/");
				ResourceLoader loader = new UrlRelativeResourceLoader(file.toURI().toURL());
				
				// These readers use the platform default charset, unlike the teacher guide and
				// problem readers, which name UTF-8.
				try (Reader in = new InputStreamReader(loader.getResourceAsStream("resources.xml"))) {
					resources.put(lessonName, ResourceLibrary.readXml(in, loader));
				}
				
				try (Reader in = new InputStreamReader(loader.getResourceAsStream("expert_map.xml"))) {
					expertMaps.put(lessonName, CausalMap.readXml(in));
				}
				
				try (Reader in = new InputStreamReader(loader.getResourceAsStream("meta_data.xml"))) {
					resourcesMetaData.put(lessonName, ScienceResourcesMetaData.readXml(in));
				}
				
			} catch (XMLStreamException | IOException e) {
				e.printStackTrace();
			}
		}
		
		// copyOf takes a snapshot; ImmutableMap rejects null values, so a null parse result would
		// throw here.
		resourcesByLessonName = ImmutableMap.copyOf(resources);
		expertMapsByLessonName = ImmutableMap.copyOf(expertMaps);
		resourcesMetaDataByLessonName = ImmutableMap.copyOf(resourcesMetaData);
	}
	
	public ResourceLibrary findResourcesByLessonName(String lessonName) {return resourcesByLessonName.get(lessonName);}
	public CausalMap findExpertMapByLessonName(String lessonName) {return expertMapsByLessonName.get(lessonName);}
	public ScienceResourcesMetaData findResourceMetaDataByLessonName(String lessonName) {return resourcesMetaDataByLessonName.get(lessonName);}

	
	public static BettysBrainUnitManager loadUnits(File f, File contentDirectory) throws IOException {
		CSVReader reader = new CSVReader(new FileReader(f));
		// The first row must be headers: a null row, a column count other than four, or any of the
		// four names missing causes rejection, and column order is free. Since four required names
		// fill four columns, each name appears exactly once.
		String[] headers = reader.readNext();
		
		//check headers -- must contain four columns with titles "name", "offeringName", "appName", and "lessonName"
		if (headers == null || headers.length != 4 || 
				!(headers[0].equals("name") || headers[1].equals("name") || headers[2].equals("name") || headers[3].equals("name")) 	||
				!(headers[0].equals("offeringName") || headers[1].equals("offeringName") || headers[2].equals("offeringName") || headers[3].equals("offeringName")) ||
				!(headers[0].equals("appName") || headers[1].equals("appName") || headers[2].equals("appName") || headers[3].equals("appName"))||
				!(headers[0].equals("lessonName") || headers[1].equals("lessonName") || headers[2].equals("lessonName") || headers[3].equals("lessonName")))
		{
			reader.close();
			throw new IOException("Units file must have exactly four columns with the headers 'name', 'offeringName', 'lessonName', and 'appName'");
		}

		//find indices of the columns we care about that match the headers
		int nameColumn = 0;
		int offeringNameColumn = 0;
		int lessonNameColumn = 0;
		int appNameColumn = 0;
		// Once the header names are checked, the final else can only match appName. For headers
		// lessonName,appName,name,offeringName this gives name=2, offering=3, lesson=0, app=1.
		for (int i = 0; i < 4; i++) {
			if (headers[i].equals("name")) nameColumn=i;
			else if (headers[i].equals("offeringName")) offeringNameColumn=i;
			else if (headers[i].equals("lessonName")) lessonNameColumn=i;
			else appNameColumn=i;
		}

		Set<Unit> units = Sets.newHashSet();
		String[] nextLine;
		try {
		while ((nextLine = reader.readNext()) != null) {
			// Any row with fewer than four cells throws ArrayIndexOutOfBoundsException; the
			// finally block still closes the reader.
			units.add(new Unit(nextLine[nameColumn], nextLine[offeringNameColumn], nextLine[appNameColumn], nextLine[lessonNameColumn]));
		}
		} finally {
			reader.close();
		}
		// Lesson content is loaded in the constructor, after the CSV has been closed.
		return new BettysBrainUnitManager(units, contentDirectory);
	}


}
