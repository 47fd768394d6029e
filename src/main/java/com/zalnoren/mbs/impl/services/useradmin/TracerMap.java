/*
 * Builds a lookup table from integer trace codes to readable message text for user administration
 * components. The text is grouped under three header entries, and a few standalone messages follow
 * them. getMap creates and fills a fresh table on each call, so callers never share one instance,
 * while getStarts returns no table at all.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.util.hash.HashIntObjNS;

public class TracerMap {
	
	/**
	 * Every key lives in one flat map, header keys included, so a new code must not reuse a number
	 * that is already taken in any group.
	 */
	public static HashIntObjNS getMap() {
		
		HashIntObjNS 	map = new HashIntObjNS(54);
		
		
		// Key 0 is the header for the core group, whose messages use codes 1 to 24, with 14 and 15
		// not assigned.
		map.put(0, "UserAdmin Core");
		{
			map.put(1, "Construction complete.");
			map.put(2, "Role created.");
			map.put(3, "Authorization object created.");
			map.put(4, "Role found.");
			map.put(5, "Roles list requested.");
			map.put(6, "Returning roles list.");
			map.put(7, "User requested.");
			map.put(8, "User found.");
			map.put(9, "Role removal requested.");
			map.put(10, "Syncronize with DB.");
			map.put(11, "Delete node from DB.");
			map.put(12, "Load roles from DB.");
			map.put(13, "Role properties obtained.");
			map.put(16, "User credentials obtained.");
			map.put(17, "User credential check.");
			map.put(18, "Role added to group.");
			map.put(19, "Role removed from group.");
			map.put(20, "Group membership check.");
			map.put(21, "Group members requested.");
			map.put(22, "Props/Creds load.");
			map.put(23, "Props/Creds save.");
			map.put(24, "Getting SHA1.");
		}

		// As a Java int literal, 0xFFFFFE00 is negative (-512), so this header key cannot equal
		// any of the positive message codes.
		map.put(0xFFFFFE00, "Listeners manager");
		{
			map.put(101, "Construction complete.");
			map.put(102, "Event broadcast.");
			map.put(103, "UserAdminListener registered.");
			map.put(104, "UserAdminListener unregistered.");
			map.put(105, "DB service registered");
			map.put(106, "DB service unregistered");
		}
		
		// 0xFFFFFF00 is -256 as an int. Several texts in this group end in "took" or a trailing
		// space, so they read as the opening of a longer line.
		map.put(0xFFFFFF00, "UserAdmin Activator");
		{
			map.put(1000, "[BEGIN - start method] Creating Log instance took");
			map.put(1006, "Getting DB Service took");
			map.put(1007, "Collecting UserAdminListener-s took");
			map.put(10002, "[BEGIN - UserAdminImpl] Creating UserAdminImpl");
			map.put(1008, "Loading users from DB Service took");
			map.put(1009, "Creating anonymous user took");
			map.put(1002, "[END - UserAdminImpl] Creating UserAdminImpl took");
			map.put(1004, "Registering UserAdmin Service took");
			map.put(1016, "Checking for existing event handlers took ");
			map.put(1017, "Initing and starting LogReDispatcher took ");
			map.put(1018, "Initing and registering EventHandlerListener took ");
			map.put(1010, "[END - start method] UserAdminActivator.start() method executed for ");
			map.put(1050, "Loading referent classes took ");
			
		}
		
		// These entries have no header key above them. The braces around earlier groups declare
		// nothing and only group the lines visually.
		map.put(11001, "Loaded role ");
		map.put(11002, "No ServiceReference for UserAdmin events! event: ");
		map.put(11003, "UserAdminEvent redispatched: ");
		
		map.put(11006, "Cannot close the database. There may be possible data loss.");

		
		return map;
	}
	
	/**
	 * Returns null rather than a table, so a caller must check for null before using the result.
	 */
	public static HashIntObjNS getStarts() {
		
		return null;
		
	}

	
}
