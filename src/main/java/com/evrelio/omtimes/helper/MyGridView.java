package com.evrelio.omtimes.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of IssueGridViewFragment, inflated from layout activity_issue_grid.
 */
public class MyGridView extends GridView {
	/**
	 * The constructor taking attributes is the one layout inflation calls.
	 */
	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
