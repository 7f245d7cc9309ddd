package org.belritia.caile.environments.local;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.belritia.caile.services.InMemoryPersistenceService;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.RetainedIdleService;

/**
 * The local store: an in-memory store, loaded from and written through to a CSV file in the
 * layout of the store export that the analysis programs read
 * ({@code user,offeringName,appName,key,index,value}; for each user and key the index runs 0, 1,
 * 2... in file order). Only the rows of this user, offering and app are served; other rows stay in
 * the file untouched. Until {@link #open} is called, nothing is kept on disk.
 */
public class CsvPersistenceService extends RetainedIdleService implements PersistenceService {

    static final String[] HEADER = { "user", "offeringName", "appName", "key", "index", "value" };
    private static final int KEY = 3;
    private static final int VALUE = 5;

    private final String user;
    private final String offeringName;
    private final String appName;
    private final InMemoryPersistenceService memory;
    private File file;

    public CsvPersistenceService(String user, String offeringName, String appName) {
        this.user = user;
        this.offeringName = offeringName;
        this.appName = appName;
        this.memory = new InMemoryPersistenceService();
    }

    /**
     * Loads this user's values for the offering from the file and writes every later change to
     * it. The file is created when it does not exist.
     */
    public synchronized void open(File file) throws PersistenceException {
        List<String[]> rows = CsvFiles.readRows(file);
        if (rows.isEmpty()) {
            CsvFiles.writeRows(file, HEADER, rows);
        }
        for (String[] row : rows) {
            if (isOwn(row)) {
                memory.appendValue(row[KEY], row[VALUE]);
            }
        }
        this.file = file;
    }

    @Override
    public String getValue(String key) {
        return memory.getValue(key);
    }

    @Override
    public List<String> getValues(String key) {
        return memory.getValues(key);
    }

    @Override
    public synchronized void setValue(String key, String value) throws PersistenceException {
        memory.setValue(key, value);
        if (file != null) {
            // Every row of the key goes; the other keys keep their indexes.
            List<String[]> rows = CsvFiles.readRows(file);
            for (Iterator<String[]> it = rows.iterator(); it.hasNext();) {
                String[] row = it.next();
                if (isOwn(row) && row[KEY].equals(key)) {
                    it.remove();
                }
            }
            rows.add(row(key, 0, value));
            CsvFiles.writeRows(file, HEADER, rows);
        }
    }

    @Override
    public synchronized void appendValue(String key, String value) throws PersistenceException {
        memory.appendValue(key, value);
        if (file != null) {
            CsvFiles.appendRow(file, row(key, getValues(key).size() - 1, value));
        }
    }

    /**
     * The file is opened before the first retain and written on every change, so starting and
     * stopping have nothing to do.
     */
    @Override
    protected void startUp() {}

    @Override
    protected void shutDown() {}

    private boolean isOwn(String[] row) {
        return row[0].equals(user) && row[1].equals(offeringName) && row[2].equals(appName);
    }

    private String[] row(String key, int index, String value) {
        return new String[] { user, offeringName, appName, key, Integer.toString(index), value };
    }
}
