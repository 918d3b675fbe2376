/*
 * Base for inbox entries: a sort date set from outside, plus a key and type string each subclass
 * supplies.
 */
package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

public abstract class InboxItem {

	/**
	 * Null until setSortDate is called; the subclass constructors do not set it.
	 */
	private DateTime _sortDate;

	public DateTime getSortDate() {
		return _sortDate;
	}

	public void setSortDate(DateTime sortDate) {
		this._sortDate = sortDate;
	}

	abstract public String getKey();
	abstract public String getType();
}
