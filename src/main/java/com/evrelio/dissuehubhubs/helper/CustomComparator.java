package com.evrelio.dissuehubhubs.helper;

import com.evrelio.dissuehubhubs.tdi.TdiIssue;

public class CustomComparator {
	/**
	 * Returns true if the first issue's date is before the second issue's date.
	 * 
	 * @param object1
	 * @param object2
	 * @return
	 */
	public boolean compare(TdiIssue object1, TdiIssue object2) {
		// Strictly before, so equal dates give false. A null date on either side throws
		// NullPointerException.
		return object1.date.before(object2.date);
	}
}
