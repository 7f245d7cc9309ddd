/*
 * Checks CsvPersistenceService against a CSV file in a temporary folder. One test mixes appends
 * and replacements for user ann, then reads the file with StoreData.loadStoreDataForSubject to
 * check that it has the layout the analysis reads and that bob's existing row survives. The other
 * hands the store to BehaviorUtils and checks that clearing a key leaves an empty string.
 */
package org.belritia.caile.environments.local;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.analysis.models.StoreData;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvPersistenceServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void replacedAndAppendedValuesReadBackInTheAnalysisLayoutAndOtherRowsStay() throws Exception {
        File file = folder.newFile("store-Unit A.csv");
        // Every column is quoted; bob's row must still be there after ann's values are written.
        Files.write("\"user\",\"offeringName\",\"appName\",\"key\",\"index\",\"value\"\n"
                + "\"bob\",\"Unit A\",\"App\",\"log\",\"0\",\"his\"\n", file, Charsets.UTF_8);
        CsvPersistenceService store = new CsvPersistenceService("ann", "Unit A", "App");
        store.open(file);
        store.appendValue("log", "a1");
        store.appendValue("context", "c1");
        store.appendValue("log", "a2");
        // setValue drops every earlier value of the key: with c1 appended, then c2 set and c3
        // appended, context reads [c2, c3], while log keeps [a1, a2].
        store.setValue("context", "c2");
        store.appendValue("context", "c3");

        StoreData ann = StoreData.loadStoreDataForSubject(new Subject("ann", "1"), new Unit("u", "Unit A", "App", "l"), file);
        assertEquals(ImmutableList.of("a1", "a2"), ann.data.get("log"));
        assertEquals(ImmutableList.of("c2", "c3"), ann.data.get("context"));
        StoreData bob = StoreData.loadStoreDataForSubject(new Subject("bob", "2"), new Unit("u", "Unit A", "App", "l"), file);
        assertEquals(ImmutableList.of("his"), bob.data.get("log"));
    }

    @Test
    public void theAgentsClearAKeyWithAnEmptyValue() throws Exception {
        CsvPersistenceService store = new CsvPersistenceService("ann", "Unit A", "App");
        // The file does not exist yet; only its path is given.
        store.open(new File(folder.getRoot(), "store-Unit A.csv"));
        store.setValue("support-in-progress", "reading");
        // The store is the only argument that is not null.
        BehaviorUtils utils = new BehaviorUtils(null, null, null, null, null, null, store, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null);

        assertEquals(Status.SUCCESS, utils.clearPersistenceValue("support-in-progress").tick());
        // Clearing stores "", not null, so the key still reads as present.
        assertEquals("", store.getValue("support-in-progress"));
    }
}
