package org.belritia.caile.environments.local;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PrefsService;
import org.belritia.caile.services.RetainedIdleService;

/**
 * The local prefs: string prefs of one user and app, so that they carry across the app's units,
 * kept in memory and, once {@link #open} is called, written through to a CSV file in the layout
 * of the analysis programs' prefs.csv ({@code user,appName,key,value}). Rows of other users and
 * apps stay in the file untouched.
 */
public class CsvPrefsService extends RetainedIdleService implements PrefsService {

    public static final String FILE_NAME = "prefs.csv";
    static final String[] HEADER = { "user", "appName", "key", "value" };

    private final String user;
    private final String appName;
    private final Map<String, String> prefs;
    private File file;

    public CsvPrefsService(String user, String appName) {
        this.user = user;
        this.appName = appName;
        this.prefs = Maps.newHashMap();
    }

    /**
     * Loads this user's prefs for the app from the file and writes every later change to it. The
     * file is created when it does not exist.
     */
    public synchronized void open(File file) throws PersistenceException {
        List<String[]> rows = CsvFiles.readRows(file);
        if (rows.isEmpty()) {
            CsvFiles.writeRows(file, HEADER, rows);
        }
        for (String[] row : rows) {
            if (isOwn(row)) {
                prefs.put(row[2], row[3]);
            }
        }
        this.file = file;
    }

    /**
     * Null when the key has no value.
     */
    @Override
    public synchronized String getPref(String key) {
        return prefs.get(key);
    }

    @Override
    public synchronized void setPref(String key, String value) {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(value);
        Preconditions.checkArgument(key.length() > 0 && key.length() <= MAX_KEY_SIZE, "bad key size");
        Preconditions.checkArgument(value.length() <= MAX_VALUE_SIZE, "value exceeds maximum size");
        prefs.put(key, value);
        if (file != null) {
            try {
                List<String[]> rows = CsvFiles.readRows(file);
                boolean replaced = false;
                for (String[] row : rows) {
                    if (isOwn(row) && row[2].equals(key)) {
                        row[3] = value;
                        replaced = true;
                    }
                }
                if (!replaced) {
                    rows.add(new String[] { user, appName, key, value });
                }
                CsvFiles.writeRows(file, HEADER, rows);
            } catch (PersistenceException e) {
                // setPref declares no exception.
                throw Throwables.propagate(e);
            }
        }
    }

    @Override
    protected void startUp() {}

    @Override
    protected void shutDown() {}

    private boolean isOwn(String[] row) {
        return row[0].equals(user) && row[1].equals(appName);
    }
}
