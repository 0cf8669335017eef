/*
 * Serializable holder for one search's type, result limit, query and book filter; toString prints
 * all four fields.
 */
package com.telrilio.fastsearchtext.model;

import java.io.Serializable;

public class SearchParameters implements Serializable{
	public int type;
	public int maxResult;
	public String query;
	public String filterBook;
	@Override
	public String toString() {
		return "SearchParameters [type=" + type + ", maxResult=" + maxResult
				+ ", query=" + query + ", filterBook=" + filterBook + "]";
	}
	
	
}
