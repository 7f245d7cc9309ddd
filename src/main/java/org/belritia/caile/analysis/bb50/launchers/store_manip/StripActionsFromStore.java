/*
 * Copies each unit's store CSV to store-<offeringName>.csv in the working directory, loading it
 * through StoreData with a fixed set of six keys as the filter and saving the result. Subjects and
 * units come from data/, and preference data is loaded once, for the first unit's app name, before
 * the units are processed.
 */
package org.belritia.caile.analysis.bb50.launchers.store_manip;

import com.google.common.collect.Sets;

import java.io.File;
import java.util.Map;

import org.belritia.caile.analysis.models.PrefData;
import org.belritia.caile.analysis.models.StoreData;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.analysis.utils.SubjectManager;
import org.belritia.caile.analysis.utils.UnitManager;

public class StripActionsFromStore
{
	
	public static void main(String[] args)
	{
		try
		{
			/*
			 * Load basic data
			 */
			System.out.println("***ActionStrip Starting***\nLoading Subjects");
			SubjectManager subjects = SubjectManager.loadSubjects(new File("data/subjects.csv"));
			System.out.println("Loading Units");
			UnitManager units = UnitManager.loadUnits(new File("data/units.csv"));
			
			System.out.println("Loading Preference Store Data");
			// The result is not kept. The app name comes from the first unit, so an empty units
			// file makes iterator().next() throw and the run stops in the catch below.
			PrefData.loadPrefsData(subjects, units.units.iterator().next().appName, new File("data/prefs.csv"));
			/*
			 * For each unit, load the store data filtered by the listed keys and save it again
			 */
			System.out.println("***Initial Load Complete***\nAnalyzing Unit Stores");
			for(Unit u : units.units)
			{
				System.out.print("***processing unit: " + u.name + "***\nLoading Store Data...");
				// The six keys are passed to loadStoreData as its filter set, and saveStoreData
				// writes exactly what it returned.
				Map<Subject, StoreData> data = StoreData.loadStoreData(subjects, u, 
																									new File("data/store-" + u.offeringName + ".csv"), 
																									Sets.newHashSet("causal_map.causal-map-history","causal_map_quiz:causalmap-quiz:quizzes","conversation:conversation:conversationHistory","eventLog.default","notebook:notebook:notes", "system_log")
																									);

				
				// Output goes to the working directory, so the input file under data/ is not
				// overwritten.
				StoreData.saveStoreData(data, u, new File("store-" + u.offeringName + ".csv"));
				System.out.println("***ActionStrip of " + u.name + " complete***");
			}
			System.out.println("Analysis Complete");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
