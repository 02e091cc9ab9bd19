/*
 * Reads PDF documents through MuPDFCore: one helper reports a file's page count, the other draws
 * one page into a bitmap. Each call opens its own core and destroys it before returning.
 */
package com.bixolon.mpos.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.bxl.mupdf.MuPDFCore;

public class PDFDataManager extends Thread {

	private static final String TAG = "MPosBluetooth";
	
	/**
	 * Opens the document at strPdfFilePath and returns its page count, or 0 when it cannot be
	 * opened.
	 */
	public static int getCountPDFPages(Context context, String strPdfFilePath)
	{
		try 
		{
			// A missing class or native library is only printed here; execution continues and the
			// constructor is still attempted.
			Class.forName("com.bxl.mupdf.MuPDFCore");
		} catch (ClassNotFoundException | UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		
		MuPDFCore mMuPDFCore = null;
		
	    try {
	    	mMuPDFCore = new MuPDFCore(context, strPdfFilePath);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return 0;
		}
		
		try {
			return mMuPDFCore.countPages();
		} finally {
			// Runs even when countPages throws, so the core is always released.
			mMuPDFCore.onDestroy();
		}
	}
	
	/**
	 * Draws page numPage at the page's own size into a new ARGB_8888 bitmap; returns null when the
	 * file cannot be opened.
	 */
	public static Bitmap getBitmaptoPDFPages(Context context, String strPdfFilePath, int intPrintWidth, int numLayout, int numPage, int mPrintMode)
	{
		try 
		{
			Class.forName("com.bxl.mupdf.MuPDFCore");
		} catch (ClassNotFoundException | UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		
		MuPDFCore mMuPDFCore = null;
		
	    try {
	    	mMuPDFCore = new MuPDFCore(context, strPdfFilePath);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return null;
		}
		int pageWidth;
		int pageHeight;
		
		mMuPDFCore.countPages();
		
		PointF size = mMuPDFCore.getPageSize(numPage);
		// Sizes are truncated, e.g. 595.3 by 841.9 gives 595 by 841 pixels.
		pageWidth = (int) size.x;
		pageHeight = (int) size.y;
		
		Bitmap mBitmapResource = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
		
		mMuPDFCore.drawPage(mBitmapResource, numPage, pageWidth, pageHeight, 0, 0, pageWidth, pageHeight, mMuPDFCore.new Cookie());
		mMuPDFCore.onDestroy();
		
		return mBitmapResource;
	}

}
