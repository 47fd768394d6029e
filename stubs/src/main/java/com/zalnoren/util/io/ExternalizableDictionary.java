/* Stand-in for the maker's runtime: a dictionary of String keys with String or byte[] values that
 * writes itself to a stream and reads itself back. */
package com.zalnoren.util.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ExternalizableDictionary extends Hashtable implements Externalizable {

    private static final byte STRING = 0;
    private static final byte BYTES = 1;

    public ExternalizableDictionary(int capacity, float loadFactor) {
        super(capacity, loadFactor);
    }

    public synchronized void writeObject(OutputStream os) throws Exception {
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeInt(size());
        for (Enumeration keys = keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            Object value = super.get(key);
            byte[] data = value instanceof byte[] ? (byte[]) value : ((String) value).getBytes("UTF-8");
            dos.writeUTF(key);
            dos.writeByte(value instanceof byte[] ? BYTES : STRING);
            dos.writeInt(data.length);
            dos.write(data);
        }
        dos.flush();
    }

    /**
     * Fills the table directly, not through put(), which subclasses may override.
     */
    public synchronized void readObject(InputStream is) throws Exception {
        DataInputStream dis = new DataInputStream(is);
        for (int count = dis.readInt(); count > 0; count--) {
            String key = dis.readUTF();
            byte type = dis.readByte();
            byte[] data = new byte[dis.readInt()];
            dis.readFully(data);
            super.put(key, type == BYTES ? (Object) data : new String(data, "UTF-8"));
        }
    }
}
