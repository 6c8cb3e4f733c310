/*
 * Row data for the link list: id and status label a group, while loaded and max drive a child's
 * progress bar.
 */
package org.melnolin.apps.android.iot.main;

public class PhyListEntry {
	
	/**
	 * -1 means no progress bar is shown.
	 */
	public int loaded = -1;
	public int max = 100;
	
	public String id;
	public String status;
	
	public PhyListEntry(String id, String status) {
		this.id = id;
		this.status = status;
	}
}
