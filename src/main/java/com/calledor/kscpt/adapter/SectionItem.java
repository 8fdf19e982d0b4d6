package com.calledor.kscpt.adapter;

import java.io.Serializable;

/**
 * Serializable header row holding one category name; isSection returns true, unlike EntryItem.
 */
public class SectionItem implements Item, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final String category1;

	public SectionItem(String category1) {
		this.category1 = category1;
	}
	
	public String getCategory1() {
		return category1;
	}

	@Override
	public boolean isSection() {
		return true;
	}

}
