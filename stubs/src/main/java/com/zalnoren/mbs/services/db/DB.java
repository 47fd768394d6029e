/* Stand-in for the maker's runtime: a small tree store kept in a file, written again on each change. */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.locks.ReentrantLock;

public class DB {

    private final File file;
    private final ReentrantLock lock = new ReentrantLock();
    final DBNode root = new DBNode(this, null, "");

    DB(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                in.readUTF();
                root.read(in);
            } finally {
                in.close();
            }
        }
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    /**
     * Stores the int at the path, creating its missing nodes.
     */
    public void setValue(String[] path, int value) throws IOException {
        lock();
        try {
            DBNode node = create(path);
            node.intValue = new Integer(value);
            save();
        } finally {
            unlock();
        }
    }

    /**
     * Stores the bytes that the Externalizable writes at the path, creating its missing nodes.
     */
    public void setValue(String[] path, Object value, byte type) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        lock();
        try {
            try {
                ((Externalizable) value).writeObject(bytes);
            } catch (Exception e) {
                throw new IOException("cannot write value: " + e, e);
            }
            DBNode node = create(path);
            node.type = type;
            node.data = bytes.toByteArray();
            save();
        } finally {
            unlock();
        }
    }

    /**
     * Returns the node at the path; it is not valid when the path is missing.
     */
    public DBNode getNode(String[] path) throws IOException {
        lock();
        try {
            DBNode node = root;
            for (int i = 0; i < path.length && node != null; i++) {
                node = node.find(path[i]);
            }
            return node != null ? node : new DBNode(null, null, path[path.length - 1]);
        } finally {
            unlock();
        }
    }

    /**
     * Drops the node at the path with its subtree.
     */
    public void delete(String[] path) throws IOException {
        getNode(path).delete();
    }

    private DBNode create(String[] path) {
        DBNode node = root;
        for (int i = 0; i < path.length; i++) {
            DBNode child = node.find(path[i]);
            if (child == null) {
                child = new DBNode(this, node, path[i]);
                node.children.addElement(child);
            }
            node = child;
        }
        return node;
    }

    /**
     * Writes the whole tree to a new file that then replaces the old one; the caller holds the lock.
     */
    void save() throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
        try {
            root.write(out);
        } finally {
            out.close();
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
