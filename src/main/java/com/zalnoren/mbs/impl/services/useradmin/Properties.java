package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.security.AccessController;

import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.UserAdminEvent;
import org.osgi.service.useradmin.UserAdminPermission;

/**
 * <p>
 * Class: Properties - Implementation of the <code>Dictionary</code>
 * class. Properties hold the properties or credentials of the role. When
 * security is on, access to a key is checked with
 * <code>UserAdminPermission(key, changeAction)</code>; reading also accepts
 * <code>UserAdminPermission(key, getAction)</code> if getAction is set.
 * 
 */
class Properties extends ExternalizableDictionary {
	/** The action required for changing a property. */
	protected String changeAction = null;
	/** The action that also allows reading a property, or null. */
	protected String getAction = null;
	protected UserAdminImpl ua;
	protected Role role;
	protected boolean saved;

	/**
	 * Constructor: Creates a Properties instance with the UserAdminImpl
	 * instance and the role specified.
	 * 
	 * @param ua -
	 *            The UserAdminImpl instance upon which the storing is performed.
	 * @param role -
	 *            The Role instance whose properties are enclosed in this
	 *            Properties instance.
	 */
	Properties(UserAdminImpl ua, Role role) {
		this(ua, role, 1);
	} // End of Properties(UserAdminImpl, Role) constructor.

	/**
	 * Capacity 0 is used when loading from the DB.
	 */
	Properties(UserAdminImpl ua, Role role, int capacity) {
		// the current implementation uses hard coded load factor equal to 1.0f
		super(capacity, 1.0f);
		this.role = role;
		this.ua = ua;
		saved = false;
		changeAction = UserAdminPermission.CHANGE_PROPERTY;
	} // End of Properties(UserAdminImpl, Role, int) constructor.

	/**
	 * Returns the property value specified by its key.
	 * 
	 * @param key -
	 *            Key whose associated value is to be returned.
	 * @return the value at the specified key.
	 * @exception NullPointerException
	 *      if key is null.
	 *      <code>IllegalArgumentException</code> if key class is not
	 *      <code>String</code>.
	 * @exception SecurityExeption -
	 *                if there is a security manager and caller does not have
	 *                the permission described above for this instance.
	 */
	public Object get(Object key) {
		ua.hasValid();
		if (key == null) {
			throw new NullPointerException("key is null");
		}

		if (!(key instanceof String)) {
			throw new IllegalArgumentException("bad key instance");
		}
		checkPerms((String) key);

		Object result = super.get(key);

		if (result instanceof byte[]) {
			// byte arrays are mutable, so a copy is returned
			byte[] bytes = (byte[]) result;
			byte[] tmp = new byte[bytes.length];
			System.arraycopy(bytes, 0, tmp, 0, tmp.length);
			result = tmp;
		}

		return result;
	} // End of get(Object) method.

	public byte[] getPass() {
		ua.hasValid();
		checkPerms("password");

		// Access is checked against the key "password", but the value is read from the key "SHA1".
		return (byte[]) super.get("SHA1");
	}

	void checkPerms(String key) {
		// The change permission is tried first; when it fails and getAction is set, the get
		// permission decides.
		if (GroupImpl.security == true) {
			try {
				AccessController.checkPermission(new UserAdminPermission(key,
						changeAction));
			} catch (SecurityException se) {
				if (getAction != null) {
					AccessController.checkPermission(new UserAdminPermission(key,
						getAction));
				}
			}
		}
	}

	/**
	 * Adds a new property specified by its key and value to the property list.
	 * If key exists, the old value is replaced with the value supplied as
	 * method parameter.
	 * 
	 * @param key -
	 *            Key of the property.
	 * @param value -
	 *            Value to be placed as a value of the property.
	 * @return the old value of the property or <code>null</code> if no value
	 *         associated with the specified key exists.
	 * @exception NullPointerException -
	 *                <code>key == null || value == null</code>.
	 * @exception IllegalArgumentException
	 *                <code>key</code> is not
	 *                <code>String<code> instance and
	 * <code>String</code> and value is not byte array.
	 */
	public Object put(Object key, Object value) {
		ua.hasValid();
		if ((key == null) || (value == null)) {
			throw new NullPointerException("key or value is null");
		}

		// Only String keys with String or byte[] values are accepted.
		if (!((key instanceof String) && ((value instanceof byte[]) || (value instanceof String)))) {
			throw new IllegalArgumentException("bad parameters instance");
		}

		// Writes always need the change permission; getAction does not apply here.
		if (GroupImpl.security == true) {
			AccessController.checkPermission(new UserAdminPermission( (String) key, changeAction));
		}

		Object result = super.put(key, value);
		// saved is cleared so save() writes again. A dictionary without getAction is stored as "
		// props", one with it as " creds".
		saved = false;
		save(role.getName(), this, ua, getAction == null);
		// The event is sent even when the key was absent.
		ua.getLm().broadcastEvent(role, UserAdminEvent.ROLE_CHANGED);
		return result;
	} // End of put(Object, Object) method.

	/**
	 * Removes a property specified by the key.
	 * 
	 * @param key -
	 *            The key of the property to be removed.
	 * @return the old value at the specified key or <code>null</code> if key
	 *         does not exist.
	 * @exception NullPointerException -
	 *                <code>key == null</code>.
	 * @exception IllegalArgumentException
	 *                <code>key</code> is not
	 *                <code>String<code> instance.
	 */
	public Object remove(Object key) {
		ua.hasValid();
		if (key == null) {
			throw new NullPointerException("key is null");
		}

		if (!(key instanceof String)) {
			throw new IllegalArgumentException("bad key instance");
		}

		if (GroupImpl.security == true) {
			AccessController.checkPermission(new UserAdminPermission( (String) key, changeAction));
		}

		// The event is sent even when no value was removed.
		Object result = super.remove(key);
		saved = false;
		save(role.getName(), this, ua, getAction == null);
		ua.getLm().broadcastEvent(role, UserAdminEvent.ROLE_CHANGED);

		return result;
	} // End of remove(Object) method.

	/**
	 * Saves the <code>PROPERTIES<code> or <code>CREDENTIALS</code> dictionary 
	 * types.
	 * 
	 * @param name - The name of the <code>Role</code> which properties or 
	 * credentials to be saved.
	 * @param props - The dictionary list containing information to save.
	 * @param ua - The <code>UserAdmin</code> instance on which basis the method 
	 * works.
	 * @param pub - <code>true</code> if <code>PROPERTIES</code>, or <code>false
	 * </code> if <code>CREDENTIALS</code> is to be saved.
	 */
	static void save(String name, Properties props, UserAdminImpl ua,
			boolean pub) {
		// A dictionary already stored is not written again. A null dictionary deletes the node
		// instead.
		if ((props != null) && props.saved) {
			return;
		}

		if (Activator.LOG_DEBUG) {
			ua.log.debug(NLS.fmt(
							"[UserAdmin Core] Props/Creds save: {0}{1}", name,
							pub ? " props" : " creds"), null);
		}

		// Node names begin with a space and must match load(). Example key:
		// {"USERADMIN_ROLES_ROOT", "r1", " props"}.
		String[] key = new String[] { "USERADMIN_ROLES_ROOT",
				name, pub ? " props" : " creds" };

		if (props != null) {
			// saved records whether setValue succeeded, so a failed write is retried on the next
			// save.
			props.saved = ua.setValue(key, props, (byte) 20);
		} else {
			ua.deleteNode(key);
		}

	} // End of save(String, Properties, UserAdminImpl, boolean) method.

	/**
	 * Loads the <code>PROPERTIES<code> or <code>CREDENTIALS</code> dictionary 
	 * types.
	 * 
	 * @param ua - The <code>UserAdmin</code> instance on which basis the method 
	 * works.
	 * @param role - The <code>Role</code> which properties or 
	 * credentials are loaded.
	 * @param pub - <code>true</code> if <code>PROPERTIES</code>, or <code>false
	 * </code> if <code>CREDENTIALS</code> is loaded.
	 * @param roleNode - The node under which the information is stored in the 
	 * DB.
	 * @return the dictionary list containing information loaded from the DB for
	 * this specific <code>Role</code>, stored in the DB under the specific 
	 * <code>roleNode</code>.
	 */
	static Properties load(UserAdminImpl ua, RoleImpl role, boolean pub,
			DBNode roleNode) throws IOException {
		if (Activator.LOG_DEBUG) {
			ua.log.debug(NLS.fmt(
							"[UserAdmin Core] Props/Creds load: {0}{1}", role
									.getName(), pub ? " props" : " creds"),
					null);
		}

		// If the node is absent, null is returned and the role has no dictionary until one is
		// created.
		DBNode propsNode = roleNode.find(pub ? " props" : " creds");
		Properties hash = null;

		if (propsNode != null) {
			// pub false builds a Credentials instance, which is a Properties subtype.
			hash = pub ? new Properties(ua, role, 0) : new Credentials(ua,
					role, 0);
			propsNode.getValue(hash);
		}

		return hash;
	}// End of load(UserAdminImpl, RoleImpl, boolean, DBNode) method.
} // End of Properties class definition.
