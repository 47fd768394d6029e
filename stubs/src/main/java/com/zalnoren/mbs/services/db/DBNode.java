/* Stand-in for the maker's runtime: a node of the DB tree, with an optional int or stored value. */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class DBNode {

    private DB db;
    private DBNode parent;
    private final String name;
    final Vector children = new Vector();
    Integer intValue;
    byte type;
    byte[] data;

    DBNode(DB db, DBNode parent, String name) {
        this.db = db;
        this.parent = parent;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** False when the node is missing from the DB or was deleted. */
    public boolean isValid() {
        return db != null;
    }

    /** The child of that name, or null. */
    public DBNode find(String childName) {
        synchronized (children) {
            for (int i = 0; i < children.size(); i++) {
                DBNode child = (DBNode) children.elementAt(i);
                if (child.name.equals(childName)) {
                    return child;
                }
            }
        }
        return null;
    }

    /** The first child, or null. */
    public DBNode firstChild() {
        synchronized (children) {
            return children.isEmpty() ? null : (DBNode) children.firstElement();
        }
    }

    /** The next sibling, or null at the end. */
    public DBNode next() {
        if (parent == null) {
            return null;
        }
        synchronized (parent.children) {
            int index = parent.children.indexOf(this) + 1;
            return index > 0 && index < parent.children.size() ? (DBNode) parent.children.elementAt(index) : null;
        }
    }

    public int getIntValue() throws IOException {
        if (intValue == null) {
            throw new IOException("no int value in node " + name);
        }
        return intValue.intValue();
    }

    /** Has the Externalizable read the stored bytes. */
    public void getValue(Externalizable value) throws IOException {
        if (data == null) {
            throw new IOException("no value in node " + name);
        }
        try {
            value.readObject(new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new IOException("cannot read value of node " + name + ": " + e, e);
        }
    }

    /** Drops this node with its subtree. */
    public void delete() throws IOException {
        DB db = this.db;
        if (db == null || parent == null) {
            return;
        }
        db.lock();
        try {
            parent.children.removeElement(this);
            this.db = null;
            db.save();
        } finally {
            db.unlock();
        }
    }

    void write(DataOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeBoolean(intValue != null);
        if (intValue != null) {
            out.writeInt(intValue.intValue());
        }
        out.writeBoolean(data != null);
        if (data != null) {
            out.writeByte(type);
            out.writeInt(data.length);
            out.write(data);
        }
        out.writeInt(children.size());
        for (int i = 0; i < children.size(); i++) {
            ((DBNode) children.elementAt(i)).write(out);
        }
    }

    /** Reads what write() wrote after the name. */
    void read(DataInputStream in) throws IOException {
        if (in.readBoolean()) {
            intValue = new Integer(in.readInt());
        }
        if (in.readBoolean()) {
            type = in.readByte();
            data = new byte[in.readInt()];
            in.readFully(data);
        }
        for (int count = in.readInt(); count > 0; count--) {
            DBNode child = new DBNode(db, this, in.readUTF());
            child.read(in);
            children.addElement(child);
        }
    }
}
