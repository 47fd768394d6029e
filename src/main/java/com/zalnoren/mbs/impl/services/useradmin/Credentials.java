package com.zalnoren.mbs.impl.services.useradmin;

import org.osgi.service.useradmin.Role;

/**
 * Class (key, value) pairs for credentials. It prohibits to contain (<code>password</code>,
 * <code>String</code>) mapping.  If a value is put under the key <code>password</code>,
 * then its hash is put as a value under the key <code>SHA1</code>.
 */
class Credentials extends Properties {
  
  /**
   * Creates Credentials.
   * @param ua UserAdminImpl
   * @param owner current user
   */  
  Credentials(final UserAdminImpl ua, final Role owner) {
    this(ua, owner, 1);
  }
  
  Credentials(final UserAdminImpl ua, final Role owner, final int mode){
    super(ua, owner, mode);
    super.changeAction = "changeCredential";
    super.getAction = "getCredential";
  }
  
  /**
   * Instead of storing a (password, String) mapping, only the hashed password
   * is stored under the key SHA1.
   * @param key the key.
   * @param value the value.
   * @return previous mapping or null if none.
   */
  public Object put(final Object key, Object value) {
    if ((key instanceof String) && (key.equals("password")) && (value instanceof String)){
      value = ua.getHashCode((String)value);
      return super.put("SHA1", value);
    } else {
      return super.put(key, value);
    }
  }
}
