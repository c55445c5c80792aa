/*
 * Stops a scrolling parent from taking a touch that begins on the calendar. On each ACTION_DOWN it
 * asks the parent chain not to intercept, then leaves the event to CalendarView's own handling.
 */
package com.app.reminderapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.CalendarView;

/**
 * CalendarView for the edit screens, which scroll: once a touch starts on the calendar, the
 * scrolling parents may not take its drags, so the calendar's own months still swipe.
 */
public class CalendarViewScrollable extends CalendarView {

	public CalendarViewScrollable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		ViewParent parent = getParent();
		// This runs on every ACTION_DOWN because parents clear the no-intercept flag at the start
		// of each gesture, so it must be set again for each new touch. A calendar without a parent
		// skips the request.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
		return super.onInterceptTouchEvent(ev);
	}
}
