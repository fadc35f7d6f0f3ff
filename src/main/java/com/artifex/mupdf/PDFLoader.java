/*
 * Opens a document from a Uri's decoded path with MuPDFCore and hands it to a PDFView with a page
 * adapter, or shows a toast when it can't be opened or needs a password. The core field is shared:
 * loadPdf reuses a held core, and onRetainNonConfigurationInstance hands it out and clears the
 * field.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.lanrobex.office.pdf.sdk.api.PDFView;

public class PDFLoader {



	private MuPDFCore core;
	private SafeAsyncTask<Void,Integer,Object> mSearchTask;
	private final int TAP_PAGE_MARGIN=5;
	private enum LinkState {DEFAULT, HIGHLIGHT, INHIBIT};
	private LinkState mLinkState = LinkState.DEFAULT;
	private PDFView mDocView;
	private Context context;
	public PDFLoader(PDFView mDocView,Context context) {
		super();
		this.mDocView=mDocView;
		this.context=context;
	}

	private MuPDFCore openFile(String path)
	{
		try
		{
			core = new MuPDFCore(path);
		}
		catch (Exception e)
		{
			// A failed open returns null, so loadPdf falls to its toast branch.
			return null;
		}
		return core;
	}

	public void loadPdf(Uri uri) {
		if (core == null) {
			// Only opens when no core is held, so a core kept from an earlier call is reused.
			core = openFile(Uri.decode(uri.getEncodedPath()));
		}
		if (core != null) {
			// Password-protected documents are not supported
			if (core.needsPassword()) {
				Toast.makeText(context, "can't load file", Toast.LENGTH_LONG).show();
				return;
			}
			mDocView.setCore(core);
			mDocView.setAdapter(new MuPDFPageAdapter(context, core));
			mDocView.requestLayout();
			mDocView.invalidate();
			return;
		} else {
			Toast.makeText(context, "can't load file", Toast.LENGTH_LONG).show();
			return;
		}
	}

	public Object onRetainNonConfigurationInstance()
	{
		MuPDFCore mycore = core;
		// Clearing the field passes the core to the caller, so a later loadPdf opens the file
		// again.
		core = null;
		return mycore;
	}

	void killSearch() {
		if (mSearchTask != null) {
			mSearchTask.cancel(true);
			mSearchTask = null;
		}
	}

	void makeButtonsView() {
	}

}
