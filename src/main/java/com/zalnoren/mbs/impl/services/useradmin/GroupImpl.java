package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdminEvent;

/**
 * Class implementing a group record in the UserAdmin service implementation.
 * 
 */
class GroupImpl extends UserImpl implements Group {
	// membership types
	/** No relation in some of the lists. */
	private final int NO = 0;
	/** The member is a "basic membership" member. */
	private final int BASE = 1;
	/** The member is a "required member". */
	private final int REQUIRED = 2;
	/** Role objects names indicating the basic group members*/
	private Vector base;
	/** Role objects names indicating the required group members*/
	private Vector required;
	/**
	 * Indicate whether the instance is already in an isMember(...) check.
	 */
	private boolean workingOnIt = false;
	/**
	 * Held through each membership check, nested ones included, so that one
	 * thread at a time sees and sets workingOnIt.
	 */
	private static final ReentrantLock MEMBERSHIP_CHECK = new ReentrantLock();
	/** The node key in the DB. */
	private String[] key = new String[] { "USERADMIN_ROLES_ROOT",
			name, null };
	/** Indicate whether the security is on or off. */
	static boolean security;

	static {
		// Checks stay off unless the property is present and not "none"; any failure while reading
		// it also leaves them off.
		security = false;
		try {
			Object securityProperty = PropertyUtils.getProperty(Activator.bc,
					"mbs.security", (String) null);
			security = (securityProperty != null) && !"none".equals(securityProperty);
		} catch (Exception exc) {
		}
	}

	/**
	 * GroupImpl constructor.
	 */
	GroupImpl(String name, UserAdminImpl ua) {
		super(name, Role.GROUP, ua);
	}

	/**
	 * Implements the same-named method from Group. <p>
	 * The method adds the role to the group by working with the basic member
	 * list.
	 * 
	 * @see Group
	 * @param role <code>Role</code> to be added
	 */
	public boolean addMember(Role role) {
		return addMember(role, BASE);
	}

	/**
	 * Implements the same-named method from Group. <p>
	 * The method adds the role to the group by working with the required member
	 * list.
	 * 
	 * @see Group
	 * @param role <code>Role</code> to be added
	 */
	public boolean addRequiredMember(Role role) {
		return addMember(role, REQUIRED);
	}

	/**
	 * Adds the role to the group.
	 * 
	 * @param role <code>Role</code> to be added
	 * @param type <code>BASE</code> or <code>REQUIRED</code> constant member
	 *             type
	 */
	private boolean addMember(Role role, int type) {
		ua.hasValid();

		if (security) {
			AccessController.checkPermission(ua.adminPermission);
		}

		// Only roles created by this same UserAdminImpl are accepted. Any other argument,
		// including null, ends in IllegalArgumentException.
		if ((role instanceof RoleImpl) && ((RoleImpl) role).ua == ua) {
			// save to db
			Vector members = null;
			String name = role.getName();

			// The list is created on first use with capacity 2. The duplicate check and the append
			// share one lock, so a name appears at most once per list. The same name may still sit
			// in both lists, because only the target list is checked.
			synchronized (this) {
				if (type == REQUIRED) {
					if (required == null) {
						required = members = new Vector(2);
					} else {
						members = required;
					}
				} else {
					if (base == null) {
						base = members = new Vector(2);
					} else {
						members = base;
					}
				}
				if (members.contains(name)) {
					return false;
				}
				members.addElement(name);
				// Only the list that changed is written. The event is broadcast after the lock is
				// released.
				save(type);
			}
			ua.getLm().broadcastEvent(this, UserAdminEvent.ROLE_CHANGED);
			if (Activator.LOG_DEBUG) {
				ua.log
						.debug(NLS
								.fmt(
										"[UserAdmin Core] [Group] {0} has been added to {1} as a {2} member",
										role, this, type == BASE ? "base"
												: "required"), null);
			}
			return true;
		}
		throw new IllegalArgumentException("bad role");
	}

	/**
	 * Checks list membership.
	 * 
	 * @param role <code>Role</code> whose membership is checked
	 */
	private int contains(Role role) {
		// Base is tested first, so a name held in both lists reports BASE, and removeReference
		// then takes it out of base only.
		return (base != null) && base.contains(role.getName()) ? BASE : ((required != null)
				&& required.contains(role.getName()) ? REQUIRED : NO);
	}

	/**
	 * Implements the same-named method from Group. <p>
	 * The method gets the members' list.
	 * 
	 * @see Group
	 */
	public Role[] getMembers() {
		ua.hasValid();
		// The field is read once into a local, so a concurrent removal that sets it to null cannot
		// strike between the check and the use. Null means no members; an empty array is never
		// returned from here.
		Vector base = this.base;
		if (base == null) {
			return null;
		}
		if (Activator.LOG_DEBUG) {
			ua.log.debug(NLS.fmt(
							"[UserAdmin Core] Group members requested: Name: {0} Type: basic",
							getName()), null);
		}
		return getMembers(base);
	}

	/**
	 * Implements the same-named method from Group. <p>
	 * The method gets the members' list.
	 * 
	 * @see Group
	 */
	public Role[] getRequiredMembers() {
		ua.hasValid();
		Vector required = this.required;
		if (required == null) {
			return null;
		}
		if (Activator.LOG_DEBUG) {
			ua.log.debug(NLS.fmt(
							"[UserAdmin Core] Group members requested: Name: {0} Type: required",
							getName()), null);
		}
		return getMembers(required);
	}

	/**
	 * Gets the members from the collection given.
	 */
	private Role[] getMembers(Vector members) {
		// An empty list yields null, not a zero-length array.
		synchronized (this) {
			int size = members.size();
			Role[] roles = null;

			if (size > 0) {
				roles = new Role[size];
				int i = 0;
				int next = 0;
				while (i < size) {
					roles[i] = (Role) ua.roles.get(members
							.elementAt(next++));
					if (roles[i] == null) {
						// shrink the result and fill the same index from the next name
						Role[] tmp = new Role[roles.length - 1];
						if (i != 0) {
							System.arraycopy(roles, 0, tmp, 0, i);
						}
						roles = tmp;
						size = roles.length;
						continue;
					}
					i++;
				}
			}

			return roles;
		}
	}

	/**
	 * Implements the same-named method from Group.
	 * 
	 * @see Group
	 */
	public boolean removeMember(Role role) {
		ua.hasValid();
		if (security) {
			AccessController.checkPermission(ua.adminPermission);
		}

		if ((role instanceof RoleImpl) && ((RoleImpl) role).ua == ua) {
			// A user is not removed from the group named "administration" while at most one user
			// belongs to it, so that group keeps a user member.
			if (name.equals("administration")
					&& role.getType() == Role.USER) {
				if (haveOnlyOne()) {
					return false;
				}
			}
			// removeReference saves the change and reports which list held the role. NO means
			// nothing changed, so no event is sent.
			int contains = removeReference(role);
			if (contains == NO) {
				return false;
			}
			ua.getLm().broadcastEvent(this, UserAdminEvent.ROLE_CHANGED);
			if (Activator.LOG_DEBUG) {
				ua.log
						.debug(
								NLS
										.fmt(
												"[UserAdmin Core] Role {0} has been removed from group {1}! Former membership: {2}",
												role, this,
												contains == BASE ? "base"
														: "required"), null);
			}
			return true;
		}
		throw new IllegalArgumentException("bad role");
	}

	/**
	 * Performs a membership check.
	 * 
	 * @param user <code>User</code> whose membership is checked
	 */
	protected boolean isMember(User user) {
		boolean res = false;
		MEMBERSHIP_CHECK.lock();
		// This guards against groups that contain each other: a nested call on a group already
		// being checked returns false instead of recursing without end.
		if (!workingOnIt) {
			// the isMember(...) method is not yet processed and we will
			// process it
			workingOnIt = true;
		} else {
			// the isMember(...) method is already processed
			workingOnIt = false;
			MEMBERSHIP_CHECK.unlock();
			return res;
		}
		try {
			synchronized (this) {
				// A group with no basic members has no members at all, even when required members
				// are set.
				if (base == null) {
					return res;
				}
				if (required != null) {
					for (int i = 0; i < required.size(); i++) {
						String rname = (String) required.elementAt(i);
						Role role = ua.getRole(rname);

						// Every required group must contain the user, and every other required role must
						// be the user itself or USER_ANYONE; the first one that fails ends the check with false.
						if (role instanceof GroupImpl) {
							GroupImpl group = (GroupImpl) role;

							if (!group.isMember(user)) {
								return res;
							}
						} else if (!rname.equals(user.getName()) && !rname.equals(Role.USER_ANYONE)) {
							return res;
						}
					}
				}
				for (int i = 0; i < base.size(); i++) {
					String rname = (String) base.elementAt(i);
					Role role = ua.getRole(rname);
					// A basic entry matches if it is a group containing the user, the user itself,
					// or USER_ANYONE.
					if (((role instanceof GroupImpl) && ((GroupImpl) role)
							.isMember(user))
							|| role.getName().equals(user.getName()) || role
																 .getName().equals(Role.USER_ANYONE)) {
						res = true;
						return res;
					}
				}
			}
		} finally {
			workingOnIt = false;
			MEMBERSHIP_CHECK.unlock();
			if (Activator.LOG_DEBUG) {
				ua.log.debug(NLS.fmt(
								"[UserAdmin Core] Group membership check: "
										+ "Name:{0} Role:{1} Result:{2}", name,
								user.getName(), res ? "true" : "false"), null);
			}
		}
		return res;
	}

	/**
	 * Helper method for saving.
	 */
	protected void save() {
		synchronized (this) {
			super.save();
			// With NO, neither member list is written; this call only leaves saveType at NO.
			save(NO);
		}
	}

	/**
	 * Helper method for saving.
	 * 
	 * @param type Group membership types: BASE and/or REQUIRED
	 */
	private void save(int type) {
		// type is a bit mask: BASE is 1, REQUIRED is 2, so 3 would write both. A null list deletes
		// its node. saveType tells writeObject which list to emit while setValue runs.
		DB db = ua.getDB(Activator.security);

		if (db != null) {
			try {
				if ((type & BASE) != 0) {
					key[2] = "basic";
					if (base != null) {
						saveType = type;
						db.setValue(key, this, (byte) 20);
					} else {
						db.delete(key);
					}
				}
				if ((type & REQUIRED) != 0) {
					key[2] = "required";
					if (required != null) {
						saveType = type;
						db.setValue(key, this, (byte) 20);
					} else {
						db.delete(key);
					}
				}
			} catch (Throwable e) {
				ua.log.error("Error storing group node in db", e);
			}
		}
		// Reset so that later writeObject calls emit role data again.
		saveType = NO;
	}

	/**
	 * Helper method for loading.
	 */
	protected void load(DBNode roleNode) throws IOException {
		super.load(roleNode);

		// saveType selects which list readObject fills from each node; a missing node leaves that
		// list null.
		DBNode memNode = roleNode.find("basic");
		if (memNode != null) {
			saveType = BASE;
			memNode.getValue(this);
		}
		memNode = roleNode.find("required");
		if (memNode != null) {
			saveType = REQUIRED;
			memNode.getValue(this);
		}
		saveType = NO;
	}

	/**
	 * Removes the reference.
	 * 
	 * @param role <code>Role</code> to be removed
	 */
	protected int removeReference(Role role) {
		int contains;
		synchronized (this) {
			switch (contains = contains(role)) {
			case BASE:
				base.removeElement(role.getName());
				// An emptied list is set to null, so save deletes its node and the getters return
				// null.
				if (base.size() == 0) {
					// clear, for it could be changed
					base = null;
				}
				save(BASE);
				break;
			case REQUIRED:
				required.removeElement(role.getName());
				if (required.size() == 0) {
					// clear, for it could be changed
					required = null;
				}
				save(REQUIRED);
				break;
			}
		}

		return contains;
	}

	/**
	 * Removes all references to group members.
	 */
	protected void removeAll() {
		// Clears memory only; nothing is written to the DB here.
		base = null;
		required = null;
	}

	/**
	 * Checks whether the given user is the only user member of this group.
	 * 
	 * @param other the name of the user to check
	 * @return true if the user is a member and no other user is a member
	 */
	boolean haveOnly(String other) {
		Role role = ua.getRole(other);
		if ((role != null) && (role.getType() == Role.USER)
				&& isMember((User) role)) {
			return haveOnlyOne();
		}
		return false;
	}

	/**
	 * Checks whether at most one user is a member of this group.
	 * 
	 * @return false if at least two users belong to this group, true otherwise
	 */
	boolean haveOnlyOne() {
		// A null filter is not expected to throw. If roles stays null, the method returns true.
		Role[] roles = null;
		try {
			roles = ua.getRoles(null);
		} catch (InvalidSyntaxException e) {
			// should not happen
		}
		boolean found = false;
		// The scan stops as soon as a second user member is found.
		for (int i = 0; (roles != null) && (i < roles.length); i++) {
			if ((roles[i].getType() == Role.USER) && isMember((User) roles[i])) {
				if (found) {
					return false;
				}
				found = true;
			}
		}
		return true;
	}

	/**
	 * The member list handled by writeObject/readObject: BASE or REQUIRED, or
	 * NO for the role data itself.
	 */
	int saveType = NO;

	/**
	 * Write the object to the specified output stream.
	 */
	public void writeObject(OutputStream os) throws Exception {
		// saveType NO writes role data. Otherwise it writes an int count and then each name as
		// modified UTF-8; for ["a","bc"] that is 00 00 00 02, 00 01 'a', 00 02 'b' 'c'.
		if (saveType == NO) {
			super.writeObject(os);
		} else {
			Vector members = (saveType == REQUIRED) ? required : base;
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeInt(members.size());
			for (int i = 0; i < members.size(); i++) {
				dos.writeUTF((String) members.elementAt(i));
			}
		}
	}

	/**
	 * Read the object from the specified input stream.
	 */
	public void readObject(InputStream is) throws Exception {
		if (saveType == NO) {
			super.readObject(is);
		} else {
			DataInputStream dis = new DataInputStream(is);
			int size = dis.readInt();
			// A count of zero or less leaves the list as it was.
			if (size > 0) {
				Vector members = new Vector(size);
				for (int i = 0; i < size; i++) {
					members.addElement(dis.readUTF());
				}
				if (saveType == REQUIRED) {
					required = members;
				} else {
					base = members;
				}
			}
		}
	}
}
