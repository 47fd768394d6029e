package com.zalnoren.mbs.impl.services.useradmin;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.useradmin.UserAdmin;

/**
 * An embedded Felix with a storage folder of the test's own, the stubs bundle (the DB service)
 * started in it, and the Activator started on the framework's context as Felix does it for the bundle.
 */
public abstract class FelixTestSupport {
    static final String STUBS = "com.zalnoren.util.common,com.zalnoren.util.io,com.zalnoren.util.propertiesfile,"
        + "com.zalnoren.util.ref,com.zalnoren.util.time,com.zalnoren.util.timer,com.zalnoren.mbs.framework.event,"
        + "com.zalnoren.mbs.framework.resman,com.zalnoren.mbs.services.db";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** Framework properties of the next start, such as mbs.* settings. */
    protected final Map config = new HashMap();
    protected Framework framework;
    protected BundleContext bc;
    protected Activator activator;
    protected UserAdmin ua;
    private File storage;

    protected void startFramework(String... bundles) throws Exception {
        if (storage == null) {
            storage = tmp.newFolder("felix-cache");
        }
        Map props = new HashMap(config);
        props.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
        props.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, STUBS.replace(",", ";version=1.0.0,") + ";version=1.0.0,"
            + "org.osgi.service.useradmin;version=1.1.1,org.osgi.service.event;version=1.4.1");
        framework = new FrameworkFactory().newFramework(props);
        framework.start();
        bc = framework.getBundleContext();
        String[] locations = Arrays.copyOf(bundles, bundles.length + 1);
        locations[bundles.length] = bundle("useradmin-stubs");
        for (int i = 0; i < locations.length; i++) {
            // after a restart on the same storage the bundle is installed already
            Bundle bundle = bc.getBundle(locations[i]);
            (bundle != null ? bundle : bc.installBundle(locations[i])).start();
        }
    }

    /** The location of a bundle laid out in target/felix/bundle by the build. */
    protected static String bundle(String name) {
        return new File("target/felix/bundle/" + name + ".jar").toURI().toString();
    }

    protected UserAdmin startUserAdmin() throws Exception {
        Activator started = new Activator();
        started.start(bc);
        activator = started;
        return ua = (UserAdmin) bc.getService(bc.getServiceReference(UserAdmin.class.getName()));
    }

    protected void stopUserAdmin() throws Exception {
        if (activator != null) {
            activator.stop(bc);
            activator = null;
        }
    }

    /** Stops the UserAdmin and the framework, then starts both again on the same storage. */
    protected UserAdmin restart() throws Exception {
        tearDown();
        startFramework();
        return startUserAdmin();
    }

    @After
    public void tearDown() throws Exception {
        stopUserAdmin();
        if (framework != null) {
            framework.stop();
            framework.waitForStop(10000);
            framework = null;
        }
    }
}
