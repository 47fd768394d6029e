/*
 * Keeps the user-admin roles in an in-memory Hashtable keyed by role name, filled from a custom DB
 * when the object is built and written back role by role on creation and removal. The DB comes
 * through a ServiceTracker on DBManager and is cached together with its manager under a separate
 * lock. The cache is dropped when the tracked manager disappears or the instance is closed. Public
 * UserAdmin calls first check validity, then check the admin permission for changes, then lock on
 * roles for lookups and updates. Events go out through a lazily created ListenersManager after the
 * roles lock is released.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.service.useradmin.UserAdminEvent;
import org.osgi.service.useradmin.UserAdminPermission;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This is the UserAdmin implementation.
 */
public class UserAdminImpl implements UserAdmin, PrivilegedAction {
    /**
     * While this is true, hasValid makes every public UserAdmin method throw IllegalStateException
     * before doing any work.
     */
    boolean invalid = false;//true if this instance is no longer valid

	/**
	 * Each role is stored as a child of this DB node, named after the role; load walks these
	 * children and delete removes one of them.
	 */
	static final String USERADMIN_ROLES_ROOT           ="USERADMIN_ROLES_ROOT"; //$NON-NLS-1$
	
	static final String USERNAME = "username"; //$NON-NLS-1$
	static final String PASSWORD = "password"; //$NON-NLS-1$
	static final String SHA1_HASH = "SHA1"; //$NON-NLS-1$
	
	static final String ADMINISTRATION_GROUP      = "administration"; //$NON-NLS-1$
	static final String ANONYMOUS_USER      = "anonymous"; //$NON-NLS-1$
	static final String USER_ANYONE      = "user.anyone"; //$NON-NLS-1$

	/**
	 * ADMIN permission with a null name, checked by createRole and removeRole only when
	 * GroupImpl.security is set.
	 */
	final UserAdminPermission adminPermission = new UserAdminPermission( UserAdminPermission.ADMIN, null);
	
	ListenersManager lm;
	Log log;
	private SHA1 hasher;

	/**
	 * Maps role name to RoleImpl and doubles as the lock for every lookup and change; stays null
	 * after load when there is no DB, no root node, no stored role or a read error, until the
	 * constructor creates it.
	 */
	Hashtable roles;
	/**
	 * Removed roles whose DB node could not be deleted are kept here; created on first need with
	 * capacity 1.
	 */
	private Vector deleted;

    /**
     * Cached from load, or looked up on demand by removeRole and getAnonymousUser.
     */
    private GroupImpl administration;
	private User anonymous;
    
    BundleContext bc;
    DB db;
    DBManager dbMan;//cached dbManager in order to watch its validity

    /** This lock is used to ensure that dbMan and db are synchronized, since
     * they may be used by other threads...
     */
    Object synch = new Object();
    /**
     * Set once by close; afterwards getDB returns null and ungets any custom DB it obtained
     * meanwhile.
     */
    boolean closed = false;

    private static final String USERADMIN_CUSTOM_DB_NAME = "useradmin"; //$NON-NLS-1$

    ServiceTracker dbTracker;

    /** mbs.useradmin.administrator.delete property.
     * If true administrators may delete.
     */
    private boolean allowAdministratorDeletion = PropertyUtils.getProperty(Activator.bc,
            "mbs.useradmin.administrator.delete", "true").equalsIgnoreCase("true");
    
    /**
     * Creates instance of UserAdmin and loads its roles from database.
     * The "user.anyone" role is always added.
     */
    UserAdminImpl(BundleContext bc, Log log) {
        // The time slots are filled only during startup and record the ticks before load, after
        // load and after user.anyone is added.
        if (Activator.startup) Activator.time[2] = Time.getTick();
    	this.log = log;
        this.bc = bc;

        deleted = null;
        // The tracker must be open before load, because getDB reads the DBManager from it.
        dbTracker = new ServiceTracker(bc, DBManager.class.getName(), null);
        dbTracker.open();

        load();//also creates roles
        
        if (Activator.startup) Activator.time[3] = Time.getTick();
        
        // load leaves roles null in every failure or empty case, so the map is created here with
        // room for 5.
        if (roles == null) {
        	roles = new Hashtable(5); //also create new
        }

        // A fresh user.anyone replaces any loaded entry on each construction; it is put into the
        // map but not saved to the DB.
        RoleImpl anyone = new RoleImpl(USER_ANYONE, Role.ROLE, this);
        roles.put(USER_ANYONE, anyone); //anyone - make sure that "user.anyone" always exist

        
        if (Activator.startup) Activator.time[4] = Time.getTick();

		if (Activator.LOG_DEBUG) {
			log.debug("[UserAdmin Core] Construction complete.", null); //$NON-NLS-1$
		}
    }

    /**
     * Synchronized so that concurrent first callers share one ListenersManager.
     */
    synchronized ListenersManager getLm() {
        if (lm == null) {
            return lm = new ListenersManager(bc, log);
        } else return lm;
    }

    // implementation of UserAdmin - start
    public Role createRole(String name, int type) {
    	hasValid();
    	
        if (GroupImpl.security) AccessController.checkPermission(adminPermission);
    	
        RoleImpl newRole = null;
        
        // checkNameAndType throws on a bad type or a null or blank name, and returns false when
        // the name already exists, so an existing name yields null and no event.
        if (checkNameAndType(name,type)) {
            synchronized (roles) {
                // The name is checked again under the lock because another caller may have created
                // it since checkNameAndType ran; Role.ROLE passes that check but reaches the
                // default branch below.
                if (roles.containsKey(name)) return null;//created meanwhile by another caller
                switch (type) {
                    case Role.USER: newRole = new UserImpl(name, this); break;
                    case Role.GROUP: newRole = new GroupImpl(name, this); break;
                    default: throw new IllegalArgumentException("invalid type for role"); //$NON-NLS-1$
                }
                // The role is in the map before save runs, so a concurrent getRole can already see
                // it.
                roles.put(name, newRole);
                save(newRole);
            }
            // Broadcast happens after the roles lock is released.
            getLm().broadcastEvent(newRole, UserAdminEvent.ROLE_CREATED);
        }
 
        if (Activator.LOG_DEBUG) {
            log.debug(NLS.fmt("[UserAdmin Core] Role created: {0}[{1}]", name, Integer.toString(type)), null); //$NON-NLS-1$
        }

    	return newRole;
    }
    
    public Authorization getAuthorization(final User user) {
    	hasValid();

    	if (Activator.LOG_DEBUG) {
    		// A null user is passed on to AuthorizationImpl unchanged and only appears as
    		// anonymous in the log.
    		log.debug(NLS.fmt("[UserAdmin Core] Authorization object created: {0}",user == null?ANONYMOUS_USER:user.getName()), null); //$NON-NLS-1$
    	}
        return new AuthorizationImpl(user,this);
    }
    
    public Role getRole(String name) {
    	hasValid();

    	Role result = null;
        synchronized (roles) {
            // checkName returns false when the name is present, so the lookup runs only for known
            // names; an unknown name gives null, and a null or blank name throws.
            if (!checkName(name)) {
                result = (Role)roles.get(name);
    			if (Activator.LOG_DEBUG) {
    				log.debug(NLS.fmt("[UserAdmin Core] Role found: {0}",name), null); //$NON-NLS-1$
    			}
            }
        }
    	return result;
    }
    
    public Role[] getRoles(String filt) throws InvalidSyntaxException{
    	hasValid();
    	
    	Role[] result = null;
		if (Activator.LOG_DEBUG) {
			log.debug(NLS.fmt("[UserAdmin Core] Roles list requested: {0}",filt), null); //$NON-NLS-1$
		}

        synchronized (roles) {
            Enumeration elements = roles.elements();
            //if nothing fits an empty array is returned, not null
            if (filt == null) {//simple - return all roles
                // The size is read under the same lock as the enumeration, so the loop fills the
                // array exactly.
                result = new Role[roles.size()];
                for (int i = 0; elements.hasMoreElements(); i++){
                	result[i] = (Role)elements.nextElement();
                }
            } else {
            	
            	// A malformed filter string throws InvalidSyntaxException here, before any role is
            	// matched.
            	Filter filter = bc.createFilter(filt);
            	
            	Vector vector = new Vector(roles.size());
            	while (elements.hasMoreElements()) {
            		RoleImpl current = (RoleImpl)elements.nextElement();
            		if (current.props != null && filter.match(current.props)) {
            			vector.addElement(current);
            		}//roles without properties are skipped
            	}
            	result = new Role[vector.size()];
            	vector.copyInto(result);
            }
        }

		if (Activator.LOG_DEBUG) {
			log.debug(NLS.fmt("[UserAdmin Core] Returning roles list: {0}",Integer.toString(result.length)), null); //$NON-NLS-1$
		}

    	return result;
    }

	
    /**
     * A user is returned only if exactly one UserImpl has a String property key equal to value;
     * two users with username=bob give null.
     */
    public User getUser(String key, String value){
    	hasValid();
    	
    	User user = null;
    	boolean found = false;
    	
		if (Activator.LOG_DEBUG) {
			log.debug(NLS.fmt("[UserAdmin Core] User requested: {0}->{1}",key,value), null); //$NON-NLS-1$
		}
        synchronized (roles) {
            Enumeration elements = roles.elements();
            while (elements.hasMoreElements()) {
                RoleImpl curr = (RoleImpl)elements.nextElement();
                if (curr instanceof UserImpl) {
                    Dictionary props = curr.props;//roles without properties are skipped
                    if (props == null) {
                    	continue;
                    }
                    Object val = props.get(key);
                    // Non-String values never match, and a null value never matches because
                    // equals(null) is false.
                    if (val != null && val instanceof String && val.equals(value)) {
                        if (found) {
                            return null;//more than one user with this key=value
                        } else {
                            user = (User)curr; found = true;
                    		if (Activator.LOG_DEBUG) {
                    			log.debug("[UserAdmin Core] User found.", null); //$NON-NLS-1$
                    		}
                        }
                    }
                }
            }
        }
        
    	return user;
    }

    public boolean removeRole(String name) {
    	hasValid();
    	
        if (GroupImpl.security) AccessController.checkPermission(adminPermission);

		if (Activator.LOG_DEBUG) {
			log.debug(NLS.fmt("[UserAdmin Core] Role removal requested: {0}", name), null); //$NON-NLS-1$
		}
        // checkName returns true for an absent name, which means nothing to remove.
        if (checkName(name)) {
    		if (Activator.LOG_DEBUG) {
    			log.debug("[UserAdmin Core] Role removal requested: Not found", null); //$NON-NLS-1$
    		}
        	return false;
        }
        
        // user.anyone is always protected.
        if (name.equals(USER_ANYONE)) {
        	return false; //can't remove the "user.anyone" role
        } else if (!allowAdministratorDeletion) {
        	if (name.equals(ANONYMOUS_USER)) {
            	return false; //can't remove the anonymous user
        	} else if (name.equals(ADMINISTRATION_GROUP)) {
            	return false; //can't remove the administration group
        	} else if (administration == null) {
        		//the administration group is obtained if it is not yet known
        		 administration = (GroupImpl)getRole(ADMINISTRATION_GROUP);
        	}
        	// This check runs before anything is changed, so a refused removal leaves the map and
        	// the DB untouched.
        	if (administration != null) {
	        	//do not allow to remove the last administrator
	        	if (administration.haveOnly(name)) {
	            	return false;
	        	}
        	}
        }
        RoleImpl removed = null;
        synchronized (roles) {
            // The role is removed from the map first, so the loop below does not visit the removed
            // role itself.
            removed = (RoleImpl)roles.remove(name);

    		//full remove of the role from the UserAdmin
    		for (Enumeration elements = roles.elements(); elements.hasMoreElements();) {
    			RoleImpl current = (RoleImpl)elements.nextElement();
    			while (current.removeReference(removed) != 0);//a group may hold it in both member lists
    		}
            // A failed DB delete does not undo the in-memory removal; the role is only remembered
            // in deleted.
            if (!delete(removed)) {
                if (deleted == null) deleted = new Vector(1);
                deleted.addElement(removed);
            }

    		if (Activator.LOG_DEBUG) {
    			log.debug(NLS.fmt("[UserAdmin Core] {0} has been removed", removed), null); //$NON-NLS-1$
    		}
        }
        // The event goes out after the lock is released, as in createRole.
        getLm().broadcastEvent(removed, UserAdminEvent.ROLE_REMOVED);

    	return true;
    }
    
    //helpers
    private boolean checkName(String name){
    	// The return value means "name is free": an existing name gives false and an unknown name
    	// gives true.
    	if (name == null) {
    		throw new NullPointerException("name is null"); //$NON-NLS-1$
    	}
        // A name of only whitespace, such as "  ", is rejected as blank.
        if (name.trim().length() == 0) {
        	throw new IllegalArgumentException("bad name"); //$NON-NLS-1$
        }
        if (roles.containsKey(name)) {
        	return false;
        } else {
        	return true;
        }
    }
    
    private boolean checkNameAndType(String name, int type){
        // Role.ROLE is accepted here, so only values outside USER, GROUP and ROLE throw at this
        // point.
        if (type != Role.USER && type != Role.GROUP && type != Role.ROLE) {
            throw new IllegalArgumentException("bad type"); //$NON-NLS-1$
        }
        return checkName(name);
    }
    
	protected void save(RoleImpl role){
		// Persisting is left to the role itself.
		role.save();
		if (Activator.LOG_DEBUG) {
			log.debug("[UserAdmin Core] Role found.", null); //$NON-NLS-1$
		}
    }

	protected boolean delete(RoleImpl role){
    	// The node path is the roles root followed by the role name, matching the layout load
    	// reads.
    	return deleteNode(new String[]{USERADMIN_ROLES_ROOT, role.getName()});
    }

    /**
     * Returns false both when no DB is available and on IOException, so callers must check the
     * result.
     */
    boolean setValue(String[] name, Object obj, byte type) {
        DB db = getDB(Activator.security);
        if (db == null) return false;
        try {
        	db.setValue(name, obj, type);
        	return true;
        } catch (IOException ioe) {
        	return false;
        }
    }

    boolean setValue(String[] name, int val) {
        DB db = getDB(Activator.security);
        if (db == null) return false;
        try {
        	db.setValue(name, val);
        	return true;
        } catch (IOException ioe) {
        	return false;
        }
    }

    //privileged access to the DB
    public Object run() {
        // getDB(true) calls back here through doPrivileged, so the lookup runs with this code's
        // own permissions; it passes false to avoid re-entering doPrivileged.
        return getDB(false);
    }

    boolean deleteNode(String[] name) {
        DB db = getDB(Activator.security);
        if (db == null) return false;
        try {
            try {
                // lock is taken inside the try so that the finally always unlocks, including on
                // IOException.
                db.lock();
                DBNode toDelete = db.getNode(name);
                // A node that is not valid counts as already deleted, so deleting an unknown role
                // still returns true.
                if (toDelete.isValid()) toDelete.delete();
                if (Activator.LOG_DEBUG) {
                    log.debug("[UserAdmin Core] Construction complete.", null); //$NON-NLS-1$
                }
                return true;
            } catch (IOException ioe) {
                if (Activator.LOG_DEBUG) {
                    log.debug("[UserAdmin Core] Construction complete.", ioe); //$NON-NLS-1$
                }
                return false;
            }
        } finally {
            db.unlock();
        }
    }

    DB getDB(boolean security) {
        if (security) {
            // Runs run() inside doPrivileged, which ends in the non-privileged branch below.
            return (DB)AccessController.doPrivileged(this);
        } else {
            // The manager is read from the tracker outside the lock; only the cache fields are
            // guarded by synch.
            DBManager dbMan = (DBManager)dbTracker.getService();
            DB db = null;

            // The cached DB is reused only when the tracker still returns the same manager; a
            // missing manager clears both cache fields.
            synchronized (synch) {
                if (closed) return null;
                //is the cached dbManager still valid
                if (dbMan == null) {
                    this.dbMan = null;
                    this.db = null;
                } else if (dbMan == this.dbMan && this.db != null) db = this.db;
            }

            if (db == null) {
                if (dbMan == null) {
                    log.warning("[UserAdmin Core] DB Service is not available!", null); //$NON-NLS-1$
                    return null;
                } else {
                // The custom DB is obtained outside the lock; storeDBinDataRootDir selects the
                // variant placed at the bundle data file.
                try {
	                //NOTE: storeDBinDataRootDir and getDataFile have no effect on unget
	                //even if they have affected the get. They will be applied when getting
	                //a new customDB with the same name after unget.
    	                db = (Activator.storeDBinDataRootDir? dbMan.getCustomDB(USERADMIN_CUSTOM_DB_NAME, Activator.bc.getDataFile(USERADMIN_CUSTOM_DB_NAME)) : dbMan.getCustomDB(USERADMIN_CUSTOM_DB_NAME)); 
    	            } catch (Throwable t) {
    	                log.error("[UserAdmin Core] Could not get custom DB!", t); //$NON-NLS-1$
    	            }
                }

                synchronized (synch) {
                	// close may have run while the DB was being obtained, and a failed get is also
                	// ungot, so the cache is never left holding a DB after close.
                	if (closed || db == null) {
                		//if closed - close the custom db
    	    			try {
    	                    dbMan.ungetCustomDB(USERADMIN_CUSTOM_DB_NAME);
    	    	        } catch (Throwable t) {
    	    	            log.error("Error closing DB", t); //$NON-NLS-1$
    	    	        }
                		this.dbMan = null;
                        this.db = null;
                        db = null;
                    } else {
                        this.db = db;
                        this.dbMan = dbMan;
                    }
                }
            }
            return db;
        }
    }

    void close() {
    	// The tracker is closed first; the closed flag and the cached manager are then read
    	// together under synch, and the unget happens outside the lock.
    	dbTracker.close();
        DBManager dbMan = null;
    	synchronized (synch) {
            closed = true;
            dbMan = this.dbMan;
    	}
        if (dbMan != null) {
    		try {
                dbMan.ungetCustomDB(USERADMIN_CUSTOM_DB_NAME);
    	    } catch (Throwable ioExc) {
    	        log.error("Error closing DB", ioExc); //$NON-NLS-1$
    	    }
        }
    }

    private void load(){
        // getDB(false) is used directly because load runs while the object is being built.
        DB db = getDB(false);//do not use security
        if (db == null) return;
        DBNode rolesRoot, roleNode, typeNode = null;
        RoleImpl role;
        int type;
        
        if (Activator.LOG_DEBUG) {
            log.debug("[UserAdmin Core] Load roles from DB.", null); //$NON-NLS-1$
        }
        
        try {
            //lock the db, to ensure set of properties being ended
            db.lock();
            rolesRoot = db.getNode(new String[]{USERADMIN_ROLES_ROOT});
            // A missing root node returns early; the finally still unlocks the DB.
            if (!rolesRoot.isValid()) return;
            String roleName;
            roleNode = rolesRoot.firstChild();
    
            if (roleNode != null) {
                // The map is created only when at least one stored role exists.
                roles = new Hashtable(20);
                do {
                    typeNode = roleNode.find("type"); //$NON-NLS-1$
                    // The role type is read from the role's "type" child node and selects which
                    // RoleImpl subclass is built.
                    type = typeNode.getIntValue();
                    roleName = roleNode.getName();
                    switch (type) {
                        case Role.ROLE: role = new RoleImpl(roleName, type, this); break;
                        case Role.USER : role = new UserImpl(roleName, this); break;
                        case Role.GROUP: role = new GroupImpl(roleName, this); break;
                        default: role = null; break;//should never be the case
                    }
                    role.load(roleNode);
                    roles.put(roleName, role);
                    if (Activator.LOG_DEBUG) {
    					log.debug(NLS.fmt("[UserAdmin Core] Loaded role: {0}", role.toString()), null); //$NON-NLS-1$
    				}
                    roleNode = roleNode.next();
                } while (roleNode != null);
            }

            if (roles != null) {
            	// The cached administration group and anonymous user are taken from the loaded map
            	// when it exists.
            	administration = (GroupImpl) roles.get(ADMINISTRATION_GROUP);
            	anonymous = (UserImpl) roles.get(ANONYMOUS_USER);
            }

        } catch (IOException ioe){
    		// On a read error, every loaded role is discarded, so the instance starts with only
    		// user.anyone.
    		log.error(NLS.fmt("[UserAdmin Core] DB file is corrupted. PROBABLE REASON: {0}", ioe.getMessage()), ioe); //$NON-NLS-1$
        	if (roles != null) {
    			roles.clear();
    			roles = null;//try to clear mem
    		}
            return;
        } finally {
            db.unlock();
        }
    }
    
    void hasValid() {
        // The message tells callers to obtain the UserAdmin service again.
        if (invalid) throw new IllegalStateException("This object is no longer valid! You must get UserAdmin Service again!");
    }
    
    User getAnonymousUser(){
    	// The user is looked up first and created only if absent; createRole checks the admin
    	// permission when security is on.
    	if (anonymous == null) {
    		anonymous = (UserImpl) getRole(ANONYMOUS_USER);
    		if (anonymous == null) {
    			anonymous = (User) createRole(ANONYMOUS_USER, Role.USER);
    			Dictionary dict = anonymous.getProperties();
    			// The new user's username property is set to the role name itself.
    			dict.put(USERNAME, ANONYMOUS_USER);
    		}
    	}
    	return anonymous;
    }
    
    /**
     * Hash the password using SHA1 algorithm.
     * @param password String
     * @return byte[]
     */
    byte[] getHashCode(String password) {
               
    	if (Activator.LOG_DEBUG) {
    		log.debug("[UserAdmin Core] Getting SHA1", null); //$NON-NLS-1$
    	}
    	
    	// The hasher is created on first use and kept for later calls.
    	if (hasher == null) {
            hasher = new SHA1();
        } 
    	
    	byte[] hash;
    	
    	// update and digest run under one lock on the hasher, so concurrent calls cannot mix their
    	// bytes into one digest.
    	synchronized (hasher){
    		// getBytes uses the platform default charset, so a password hashes the same only under
    		// the same default encoding.
    		byte[] passwordBytes = password.getBytes();
    		hasher.update(passwordBytes, 0, passwordBytes.length);
	        hash = hasher.digest();
    	}
    
        return hash;
    }
}
