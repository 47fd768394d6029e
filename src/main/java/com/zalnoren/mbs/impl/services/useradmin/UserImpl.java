package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.Dictionary;

import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;

class UserImpl extends RoleImpl implements User {
/*
 ************************************ FIELDS ************************************
 ********************************************************************************
 */
	protected Credentials creds;
/**
 * ***************************** CONSTRUCTORS ***********************************
 ********************************************************************************
 * @param name name
 * @param ua UserAdminImpl object
 ********************************************************************************
 */
	UserImpl(String name, UserAdminImpl ua){
		this(name, Role.USER, ua);
	}
/**
 * ***************************** CONSTRUCTORS ***********************************
 ********************************************************************************
 * @param name name
 * @param type role type
 * @param ua UserAdminImpl object
 ********************************************************************************
 */
	UserImpl(String name, int type, UserAdminImpl ua){
		super(name, type, ua);
	}
/**
 ********************************************************************************
 * @return the credentials of this user, created if not present yet
 ********************************************************************************
 */
	public Dictionary getCredentials(){
		super.ua.hasValid();
		
		if(creds == null) {
			creds = new Credentials(super.ua, this);
		}
		
		if (Activator.LOG_DEBUG) {
			super.ua.log.debug(NLS.fmt("[UserAdmin Core] User credentials obtained: Name: {0}", 
					super.name), null);
		}
		return creds;
	}
/**
 ********************************************************************************
 * @param key key
 * @param val value
 * @return true if the given credential is assigned for this user/group, false 
 * otherwise
 ********************************************************************************
 */
	public boolean hasCredential(String key, Object val) {
		super.ua.hasValid();
		
		if (Activator.LOG_DEBUG) {
			super.ua.log.debug(NLS.fmt("[UserAdmin Core] User credential check: Name: {0}" +
					"Cred: {1}", super.name, key), null);
		}
		
		if(key == null) throw new NullPointerException("key is null");
		if(val == null) throw new NullPointerException("value is null");
		
		if(!(val instanceof String) && !(val instanceof byte[])) return false;
		
		if(creds == null) return false;
		
		try {
			if (key.equals("password")) {
				/*
				 * The password is being checked
				 */
				byte[] password = creds.getPass();
				if(password == null) return false;
				byte[] hash = super.ua.getHashCode((String) val);
				return arraysEquals(password, hash);
			} else {
				/*
				 * Other credential is being checked
				 */
				Object cred = creds.get(key);
				if(cred == null) return false;
				if(val instanceof String) {
					return cred.equals(val);
				} else {
					return arraysEquals((byte[])cred, (byte[])val);
				}
			}
		} catch (ClassCastException cce) {
			return false;
		}
	}
/**
 ********************************************************************************
 * Used to save role properties
 ********************************************************************************
 */
	protected void save() {
		super.save();
		if(creds != null && creds.size() == 0) creds = null;
		Properties.save(super.name, creds, super.ua, false);
	}
/**
 ********************************************************************************
 * Used to load role properties
 * @param roleNode reference to the DBNode object 
 * @throws IOException in case of i/o error
 ********************************************************************************
 */
	protected void load(DBNode roleNode) throws IOException {
		super.load(roleNode);
		creds = (Credentials)Properties.load(super.ua, this, false, roleNode);
		
		// if the role is of type user and nothing has been loaded, put 
		// default values
		if (super.type == Role.USER) {
			if(creds == null) {
				creds = new Credentials(super.ua, this);
			}

			if(super.props == null) {
				super.props = new Properties(super.ua, this);

				// set username
				super.props.put("username", super.name);
			}
		}
	}
	private boolean arraysEquals(byte[] b1, byte[] b2) {
		if(b1 == b2) return true;
		if(b1 == null || b2 == null) return false;
		int len = b1.length;
		if(b2.length != len) return false;
		for (int i = 0; i < len; i++) {
			if(b1[i] != b2[i]) return false;
		}
		return true;
	}
}
