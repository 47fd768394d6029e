/* Stand-in for the maker's runtime: the DB service, which opens named DBs kept in files. */
package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;

public class DBManager {

    private final BundleContext bc;
    private final Hashtable dbs = new Hashtable();

    public DBManager(BundleContext bc) {
        this.bc = bc;
    }

    /**
     * Opens the DB kept in a file of that name in this bundle's data area.
     */
    public DB getCustomDB(String name) throws IOException {
        return getCustomDB(name, bc.getDataFile(name));
    }

    /**
     * Opens the DB kept in the given file; a DB already open under that name is returned as it is.
     */
    public synchronized DB getCustomDB(String name, File file) throws IOException {
        DB db = (DB) dbs.get(name);
        if (db == null) {
            dbs.put(name, db = new DB(file));
        }
        return db;
    }

    public synchronized void ungetCustomDB(String name) {
        dbs.remove(name);
    }
}
