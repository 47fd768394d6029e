/* Stand-in for the maker's runtime: an object that writes itself to a stream and reads itself back. */
package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

public interface Externalizable {

    void writeObject(OutputStream os) throws Exception;

    void readObject(InputStream is) throws Exception;
}
