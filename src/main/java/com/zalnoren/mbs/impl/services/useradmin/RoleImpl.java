package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;

import org.osgi.service.useradmin.Role;

/**
 * Class implementing a role record for the UserAdmin service implementation.
 * 
 */
class RoleImpl implements Role, Externalizable {
	/** ID name. */
	protected String name;
	/** Role type: USER or GROUP. */
	protected int type;
	/** Role properties. */
	protected Properties props;
	/** UserAdmin instance holding this Role instance. */
	protected UserAdminImpl ua;
	protected boolean saved;

	/**
	 * RoleImpl constructor.
	 */
	RoleImpl(String name, int type, UserAdminImpl ua) {
		this.name = name;
		this.type = type;
		this.ua = ua;
		saved = false;
	}

	/**
	 * Implements the same-named method from Role.
	 * 
	 * @see Role
	 */
	public String getName() {
		ua.hasValid();
		return name;
	}

	/**
	 * Implements the same-named method from Role.
	 * 
	 * @see Role
	 */
	public Dictionary getProperties() {
		ua.hasValid();

		if (props == null) {
			// Created only on request, so a role whose properties were never asked for stores
			// none.
			props = new Properties(ua, this);
		}

		if (Activator.LOG_DEBUG) {
			ua.log.debug( NLS.fmt(
							"[UserAdmin Core] Role properties obtained: {0}",
							name), null);
		}

		return props;
	}

	/**
	 * Implements the same-named method from Role.
	 * 
	 * @see Role
	 */
	public int getType() {
		ua.hasValid();
		return type;
	}

	/**
	 * The method returns string representation of the role.
	 * 
	 * @return Return a string representation of Role instance.
	 */
	public String toString() {
		return "Role[name:" + name + ",type:" + (type == GROUP ? "GROUP"
				: (type == USER ? "USER" : "ROLE")) + "]";
	}

	/**
	 * Helper method for saving.
	 */
	protected void save() {
		if (!saved) {
			// The type is written once. saved stays false if setValue fails, so the next save
			// retries.
			saved = ua.setValue(new String[] { "USERADMIN_ROLES_ROOT",
					name, "type" }, type);
		}
		// An empty dictionary is dropped, so Properties.save deletes its node instead of storing
		// nothing.
		if ( (props!=null) && (props.size() == 0)) {
			props = null;
		} 
		Properties.save(name, props, ua, true);
	} 
	
	/**
	 * Helper method for loading.
	 */
	protected void load(DBNode roleNode) throws IOException {
		props = Properties.load(ua, this, true, roleNode);
	} 

	/**
	 * Removes the reference.
	 * 
	 * @param role <code>Role</code> to be removed
	 */
	protected int removeReference(Role role) {
		// A plain role has no members. 0 matches NO in GroupImpl.
		return 0;
	}

	/**
	 * Write the object to the specified output stream.
	 */
	public void writeObject(OutputStream os) throws Exception {
		DataOutputStream dos = new DataOutputStream(os);
		// The format is a boolean (true for GROUP) and then the name; group "g" gives 01, 00 01
		// 'g'.
		dos.writeBoolean(type == GROUP);
		dos.writeUTF(name);
	}

	/**
	 * Read the object from the specified input stream.
	 */
	public void readObject(InputStream is) throws Exception {
	}
} // End of RoleImpl class definition.
