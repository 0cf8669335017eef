/*
 * Collects one book's hits as SearchItemModels under its name and path. They stay in insertion
 * order until sort orders them by line.
 */
package com.telrilio.fastsearchtext.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The hits of one book.
 */
public class SearchGroupModel {
	private String name;
	private String path;
	private ArrayList<SearchItemModel> items = new ArrayList<SearchItemModel>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void addItem(SearchItemModel item) {
		items.add(item);
	}

	public int getItemsCount() {
		return items.size();
	}

	public SearchItemModel getChildAtPosition(int position) {
		return items.get(position);
	}

	/**
	 * Orders the hits by their line number, which is stored as text.
	 */
	public void sort() {
		Collections.sort(items, new Comparator<SearchItemModel>() {
			public int compare(SearchItemModel a, SearchItemModel b) {
				// Each comparison parses both pages, so "10" sorts after "9" rather than before
				// it. A page that is not an integer string makes the sort throw
				// NumberFormatException.
				return Integer.valueOf(a.getPage()).compareTo(Integer.valueOf(b.getPage()));
			}
		});
	}
}
