/*
 * Holds course units read from a four-column CSV and indexes them by offering name. loadUnits maps
 * each header to its column position, builds one Unit per data row, and passes the set to the
 * constructor, which fills the immutable offering-name map; a subclass reuses that constructor to
 * add per-lesson content.
 */
package org.belritia.caile.analysis.utils;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.belritia.caile.analysis.models.Unit;

public class UnitManager {
	
	public final ImmutableSet<Unit> units;
	private final ImmutableMap<String, Unit> unitsByOfferingName;
	
	public UnitManager(final Set<Unit> units) {
		Map<String, Unit> unitsByOfferingName = Maps.newHashMap();
		// Several units sharing one offering name leave only the one met last in the set's
		// iteration order reachable through findUnitByOfferingName, though all of them stay in
		// units.
		for (Unit u : units) {
			unitsByOfferingName.put(u.offeringName, u);
		}
		
		this.units = ImmutableSet.copyOf(units);
		this.unitsByOfferingName = ImmutableMap.copyOf(unitsByOfferingName);
	}
	
	public Unit findUnitByOfferingName(final String offeringName) {
		return unitsByOfferingName.get(offeringName);
	}
	
	public static UnitManager loadUnits(final File f) throws IOException {
		CSVReader reader = new CSVReader(new FileReader(f));
		String[] headers = reader.readNext();
		
		// Headers may come in any order, but all four names must appear across exactly four
		// columns. An empty file makes headers null here, which is rejected the same way.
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
		// Because the check above forces four distinct names into four columns, whatever is not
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
				// A row with fewer fields than the largest of these indices raises
				// ArrayIndexOutOfBoundsException; the finally block still closes the reader.
				units.add(new Unit(nextLine[nameColumn], nextLine[offeringNameColumn], nextLine[appNameColumn], nextLine[lessonNameColumn]));
			}
		} finally {
			reader.close();
		}
		
		return new UnitManager(units);
	}

}
