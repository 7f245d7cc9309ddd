package org.belritia.caile.environments.caileserv;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.awt.GraphicsEnvironment;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Starts an app under the learning-environment server. The arguments are the server's address,
 * the user's name and the offering; the server says which unit of the app the offering runs and
 * keeps the user's store, prefs and sessions.
 */
public class CaileservLauncherMain {

    static final String USAGE = "Arguments: <server address, e.g. http://localhost:8765> <user name> <offering name>";

    private final Class<? extends Module> appModule;
    private final String title;
    private final String subtitle;
    private final String copyright;

    public CaileservLauncherMain(Class<? extends Module> appModule, String title, String subtitle, String copyright) {
        this.appModule = appModule;
        this.title = title;
        this.subtitle = subtitle;
        this.copyright = copyright;
    }

    /**
     * Shows the main menu, or ends with a message when the server cannot be used.
     */
    public void run(String[] args) {
        Injector injector;
        try {
            injector = createInjector(args);
        } catch (IOException e) {
            System.err.println(e.getMessage());
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null, e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
            }
            System.exit(1);
            return;
        }
        injector.getInstance(CaileservLauncher.class).run();
    }

    /**
     * Signs the user in, asks the server for the offering and builds the injector for the unit it
     * names.
     */
    Injector createInjector(String[] args) throws IOException {
        if (args.length != 3) {
            throw new IOException(USAGE);
        }
        CaileservClient client = new CaileservClient(args[0], args[1]);
        client.login();
        CaileservClient.Offering offering = client.getOffering(args[2]);
        Class<? extends Module> unitModule;
        try {
            unitModule = Class.forName(offering.unitModule).asSubclass(Module.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("The server names the unit module " + offering.unitModule + " for the offering "
                    + offering.offeringName + ", but this program has no such module", e);
        }
        return Guice.createInjector(new CaileservLauncherModule(client, offering, appModule, unitModule, title,
                subtitle, copyright));
    }
}
