/*
 * A ReaderView that keeps the MuPDFCore given by the loader and turns taps on the outer fifths of
 * its width into page turns. A page view that settles gains high-quality rendering, one that
 * unsettles loses it, and one no longer in use releases its resources. Page moves are ignored
 * until a core is set.
 */
package com.lanrobex.office.pdf.sdk.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.PageView;
import com.artifex.mupdf.ReaderView;

public class PDFView extends ReaderView {

	private MuPDFCore core;
	private final int TAP_PAGE_MARGIN = 5;

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * With a width of 1000, x below 200 moves back and x above 800 moves forward; the tap still
	 * reaches ReaderView either way.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap near the left or right edge turns the page
		if (e.getX() < super.getWidth() / TAP_PAGE_MARGIN)
			super.moveToPrevious();
		else if (e.getX() > super.getWidth() * (TAP_PAGE_MARGIN - 1)
				/ TAP_PAGE_MARGIN)
			super.moveToNext();

		return super.onSingleTapUp(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	protected void onMoveToChild(int i) {
		// Before setCore there is no document, so the move is skipped.
		if (getCore() == null)
			return;
		super.onMoveToChild(i);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector d) {

		return super.onScaleBegin(d);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	protected void onSettle(View v) {
		((PageView) v).addHq();
	}

	@Override
	protected void onUnsettle(View v) {
		((PageView) v).removeHq();
	}

	@Override
	protected void onNotInUse(View v) {
		((PageView) v).releaseResources();
	}

	public void setCore(MuPDFCore core) {
		this.core = core;
	}

	public MuPDFCore getCore() {
		return core;
	}
}
