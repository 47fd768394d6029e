package com.zalnoren.mbs.impl.services.useradmin;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;

/**
 * Implementation of the Authorization interface.
 *
 */
class AuthorizationImpl implements Authorization {
  private UserImpl 		user;
  UserAdminImpl 	ua; 
  boolean         valid = true;

  /**
   * Constructor
   * @param user user
   * @param ua UserAdminImpl
   */
  AuthorizationImpl (final User user, final UserAdminImpl ua) {
    if (user != null) {
      if (((UserImpl)user).ua != ua) {
        throw new IllegalArgumentException("the user must be created from the same UserAdmin");
      }
      this.user = (UserImpl)user;
    }
    this.ua   = ua;
  }

  /**
   * Returns the authorized user as per this Authorization object. If there is
   * no authorized user (the anonymous user) then this method returns null.
   * @return null, if there is no authorized user name
   */
  public String getName() {
    ua.hasValid();
    return user == null ? null : user.getName();
  }

  /**
   * Returns the names of the roles implied by this Authorization object:
   * the groups the user (or the anonymous user if there is no user) is a
   * member of, and the user itself.
   * @return null, if the authorization is invalid or no role is implied
   */
  public String[] getRoles() {
    ua.hasValid();
    if (!valid) {
      return null;
    }
    String[] members = null;
    Role[]   roles   = null;
    int j;
    int i;
    
    try {
      roles  = ua.getRoles(null);
      j = i  = 0;
    } catch (InvalidSyntaxException ise) {
      return null;
    }

    for(; i < roles.length; i++) {
      if (roles[i] instanceof GroupImpl
          && ((GroupImpl)roles[i]).isMember (
          user == null ? ua.getAnonymousUser () : user)) {
        roles[j++] = roles[i];
      }
      if(roles[i] instanceof UserImpl
         && roles[i].equals(user)) {
        //AnonymousUser is assignable of UserImpl so that part:
        //user == null ? ua.getAnonymousUser() : user
        roles[j++] = roles[i];
      }
    }

    if (j > 0) {
      members = new String[j];
      for(int i1 = 0; i1 < j; i1++) {
        members[i1] = roles[i1].getName ();
      }
    }
    return members;
  }

  /**
   * Returns whether the specified role name is implied by this Authorization
   * object. Again, this method is also smart to know when the caller
   * is asking if the Anonymous has the specified role.
   * @param name the role to be checked
   * @return true iff this Authorization object could  play the role
   */
  public boolean hasRole (final String name) {
    ua.hasValid();
    if (!valid) {
      return false;
    }
    if (user == null) {
      if (name.equals ("user.anyone") || name.equals ("anonymous")) {
        return true;
      }
    } else if (name.equals("user.anyone") || name.equals(getName())) {
      return true;
    }
    
    final Role role = ua.getRole(name);
    if (role != null) {
      if (!(role instanceof GroupImpl)) {
        return false;
      }
      return ((GroupImpl)role).isMember (
        user == null ? ua.getAnonymousUser () : user);
    }
    return false;
  }
}
