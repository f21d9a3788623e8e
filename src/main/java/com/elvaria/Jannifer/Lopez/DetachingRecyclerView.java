/*
 * A RecyclerView whose three constructors only forward to the superclass and which drops its
 * adapter once it leaves the window.
 */
package com.elvaria.Jannifer.Lopez;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	// A RecyclerView that detaches its adapter when removed from the window.

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true removes and recycles the current item views as well, so no views built by
		// the old adapter stay attached after detach.
		swapAdapter(null, true);
	}
}
