/*
 * Runs CaileservLauncherMain against a CaileservStandIn server, which is started on a free port
 * before each test and stopped after it. Each launch passes the server address, a user and an
 * offering name, and returns a fresh injector, so state carries over between launches only through
 * the server. One test writes store values and prefs, then checks them from later launches: prefs
 * follow a user across offerings but not to another user. The other checks the error messages for
 * an unreachable server and an unknown offering.
 */
package org.belritia.caile.environments.caileserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.belritia.caile.environments.TestAppModule;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.PrefsService;
import org.belritia.stubs.caileserv.CaileservStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server start against the stand-in server, started here on a free port.
 */
public class CaileservLauncherMainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CaileservStandIn server;
    private String address;

    @Before
    public void startServer() throws Exception {
        File table = folder.newFile("offerings.csv");
        String unit = TestAppModule.NamedUnit.class.getName();
        // Both rows name app "Test App" and the NamedUnit module, so the offerings differ only in
        // name and lesson.
        Files.write("name,offeringName,appName,lessonName,unitModule\n"
                + "a,Unit A,Test App,a," + unit + "\n"
                + "b,Unit B,Test App,b," + unit + "\n", table, Charsets.UTF_8);
        // The server keeps its data under "data" in the temporary folder, so each test starts with
        // nothing stored.
        server = new CaileservStandIn(new File(folder.getRoot(), "data"), table);
        // Port 0 lets the system pick a free port; getPort then gives the real one for the
        // address.
        server.start(0);
        address = "http://localhost:" + server.getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Injector start(String user, String offering) throws IOException {
        return new CaileservLauncherMain(TestAppModule.class, "Test App", "Unit", "Copyright")
                .createInjector(new String[] { address, user, offering });
    }

    @Test
    public void theServerNamesTheUnitAndKeepsStoreAndPrefs() throws Exception {
        Injector first = start("ann", "Unit A");
        assertEquals("named unit", first.getInstance(Key.get(String.class, Names.named("unit"))));
        PersistenceService store = first.getInstance(PersistenceService.class);
        store.setValue("context", "old");
        // Replaces "old"; the quotes, comma, newline and entity check that the value comes back
        // unchanged.
        store.setValue("context", "<context name=\"map\">a, \"b\"\n&amp;</context>");
        store.appendValue("log", "1");
        store.appendValue("log", "2");
        first.getInstance(PrefsService.class).setPref("user-name", "Ann");

        Injector again = start("ann", "Unit A");
        PersistenceService storeAgain = again.getInstance(PersistenceService.class);
        assertEquals("<context name=\"map\">a, \"b\"\n&amp;</context>", storeAgain.getValue("context"));
        // Appended values come back in the order they were appended.
        assertEquals(ImmutableList.of("1", "2"), storeAgain.getValues("log"));
        // A key never written reads as null.
        assertEquals(null, storeAgain.getValue("none"));
        // ann's name, set under Unit A, is read under Unit B, while bob, under the same offering,
        // sees none.
        assertEquals("Ann", start("ann", "Unit B").getInstance(PrefsService.class).getPref("user-name"));
        assertEquals(null, start("bob", "Unit A").getInstance(PrefsService.class).getPref("user-name"));
    }

    @Test(timeout = 20000)
    public void aWrongAddressOrAnUnknownOfferingEndsWithAMessage() throws Exception {
        int closedPort;
        // The socket is closed once its port is read, so nothing is likely to listen there and the
        // connect fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            new CaileservLauncherMain(TestAppModule.class, "Test App", "Unit", "Copyright")
                    .createInjector(new String[] { "http://localhost:" + closedPort, "ann", "Unit A" });
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot reach the learning-environment server"));
        }
        try {
            // The server is reachable, but "Unit C" is not in the offerings table.
            start("ann", "Unit C");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("unknown offering: Unit C"));
        }
    }
}
