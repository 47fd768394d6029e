/* Stand-in for the maker's runtime: the resource manager's interface alone; Felix has no such service. */
package com.zalnoren.mbs.framework.resman;

import org.osgi.framework.Bundle;

public interface ResourceManager {

    void switchToObjectContext(Object obj);

    String switchToBundleContext(Bundle bundle);

    void switchToContext(String context);
}
