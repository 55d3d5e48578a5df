package com.tormeza.qrcreader.models;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of results; a copy holds the same items, so an item removed from one is found in the other.
 */
public class HistoryFeed {

	private final List<ScannedResult> items;

	public HistoryFeed() {
		items = new ArrayList<ScannedResult>();
	}

	public HistoryFeed(HistoryFeed feed) {
		items = new ArrayList<ScannedResult>(feed.getItems());
	}

	public List<ScannedResult> getItems() {
		return items;
	}

	public void add(ScannedResult scannedResult) {
		items.add(scannedResult);
	}

	public boolean remove(ScannedResult scannedResult) {
		return items.remove(scannedResult);
	}
}
