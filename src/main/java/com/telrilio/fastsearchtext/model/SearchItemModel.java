package com.telrilio.fastsearchtext.model;

/**
 * One hit: the line number ("page") and the highlighted text of that line.
 */
public class SearchItemModel {
	private String page;
	private String content;

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
