package com.bixolon.mpos.config.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.bxl.mupdf.MuPDFCore;

/**
 * PDF rendering service of the MPOS Controller.
 */
public class MPosPDFService{
	private static final String TAG = "MPosBluetooth";

	/**
	 * 
	 * <p>Analyze the PDF file and returns the total pages.</p>
	 * 
	 * <dl>
	 * 	 <dt><strong>Parameters:</strong></dt> 
	 * 	 <dd><i>context</i> - Context of the contents to be used.</dd>
	 * 	 <dd><i>pdfpath</i> - <p>Pdf path.</p></dd>
	 * </dl>
	 * 		
	 * @return total pages, or 0 if the file cannot be opened
	 */
	
	public static int getCountPDFPages(Context context, String pdfpath) {
		int pageCount = 0;
		MuPDFCore muPDFCore = null;
		
		try {
			// Loading the class runs its static initialisation here, so class or native library
			// load failures are logged rather than thrown.
			Class.forName("com.bxl.mupdf.MuPDFCore");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		
		try {
			muPDFCore = new MuPDFCore(context, pdfpath);
		} catch (Exception e1) {
			e1.printStackTrace();
			return pageCount;
		}

		pageCount = muPDFCore.countPages();
		muPDFCore.onDestroy();
		return pageCount;
	}
	
	/**
	 * 
	 * <p>Rendering a page of the PDF at its page size.</p>
	 * 
	 * <dl>
	 * 	 <dt><strong>Parameters:</strong></dt>
	 * 	 <dd><i>context</i> - Context of the contents to be used.</dd>
	 * 	 <dd><i>pdfpath</i> - <p>Pdf path.</p></dd>
	 * 	 <dd><i>position</i> - <p>Not used.</p></dd>
	 * 	 <dd><i>paperSize</i> - <p>Not used.</p></dd>
	 * 	 <dd><i>pageNumber</i> - <p>Output page number selected.</p></dd>
	 * 	 <dd><i>resolution</i> - <p>Not used.</p></dd>
	 * </dl>
	 * 		
	 * @return Bitmap of the page, or null if the file cannot be opened
	 */
	
	public static Bitmap getBitmaptoPDFPages(Context context, String pdfpath, int position, int paperSize, int pageNumber, int resolution) {
		int pageCount = 0;
		Bitmap bitmap = null;
		MuPDFCore muPDFCore = null;
		
		try {
			Class.forName("com.bxl.mupdf.MuPDFCore");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}

			try {
				muPDFCore = new MuPDFCore(context, pdfpath);
			} catch (Exception e) {
				e.printStackTrace();
				return bitmap;
			}
		
		pageCount = muPDFCore.countPages();
		PointF pageSize = muPDFCore.getPageSize(pageNumber);
		// x is used as the width and y as the height; the page size is truncated to whole pixels.
		final int width = (int) pageSize.x ;
		final int height = (int) pageSize.y ;

		// ARGB_8888 takes 4 bytes per pixel, e.g. a 595 x 841 page needs 2,001,580 bytes.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		// Render the whole page into the bitmap
		muPDFCore.drawPage(bitmap, pageNumber, width, height, 0, 0, width, height, muPDFCore.new Cookie());
		muPDFCore.onDestroy();
			
		return bitmap;
	}
	
}
