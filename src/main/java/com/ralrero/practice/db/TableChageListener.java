/*
 * Callback for table changes, passing a refresh flag and the changed table.
 */
package com.ralrero.practice.db;

public interface TableChageListener {

	public void onChageTable(boolean toRefresh, AbstractTable absTables);
}
