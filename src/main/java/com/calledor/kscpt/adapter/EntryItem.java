/*
 * List row holding two category strings; isSection returns false, which marks it as an ordinary
 * entry rather than a header.
 */
package com.calledor.kscpt.adapter;

public class EntryItem implements Item{

	public final String category1;
	public final String category2;

	public EntryItem(String category1, String category2) {
		this.category1= category1;
		this.category2= category2;
	}

	@Override
	public boolean isSection() {
		return false;
	}

}
