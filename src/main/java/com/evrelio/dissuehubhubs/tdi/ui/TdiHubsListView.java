/*
 * A ListView with the three standard View constructors, so it can be built from code or inflated
 * from a layout.
 */
package com.evrelio.dissuehubhubs.tdi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of category or publication rows shown by HubsArticleViewFragment.
 */
public class TdiHubsListView extends ListView {

	public TdiHubsListView(Context context) {
		super(context);
	}

	public TdiHubsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TdiHubsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
