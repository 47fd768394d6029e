/* Stand-in for the maker's runtime: starts the DB service of the stubs bundle. */
package com.zalnoren.mbs.services.db;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class DBActivator implements BundleActivator {

    public void start(BundleContext bc) {
        bc.registerService(DBManager.class.getName(), new DBManager(bc), null);
    }

    public void stop(BundleContext bc) {
    }
}
