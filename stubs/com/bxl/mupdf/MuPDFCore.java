package com.bxl.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the MuPDF document core that the PDF printing calls, which is outside code that
 * cannot be had here. Only the members the library calls, rendering with Apache PDFBox
 * (org.apache.pdfbox:pdfbox): PDFBox draws the page into a java.awt BufferedImage, whose pixels
 * are copied into the Android Bitmap. Pages are numbered from 0; sizes are in PDF points.
 */
public class MuPDFCore {
	private final PDDocument document;
	private final PDFRenderer renderer;

	/** Reads the whole file, so no file stays open. Throws for a missing or unreadable file. */
	public MuPDFCore(Context context, String path) throws Exception {
		document = PDDocument.load(Files.readAllBytes(Paths.get(path)));
		renderer = new PDFRenderer(document);
	}

	public int countPages() {
		return document.getNumberOfPages();
	}

	/** The page's visible (crop box) size in points, swapped for a page turned by 90 or 270 degrees. */
	public PointF getPageSize(int page) {
		PDPage p = document.getPage(page);
		float width = p.getCropBox().getWidth();
		float height = p.getCropBox().getHeight();
		if (p.getRotation() % 180 != 0)
			return new PointF(height, width);
		return new PointF(width, height);
	}

	/**
	 * Renders the page scaled to pageW x pageH pixels on white, and copies the patch at patchX,
	 * patchY of patchW x patchH pixels into the top left of bitmap.
	 */
	public void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
		PointF size = getPageSize(page);
		BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		try {
			graphics.setBackground(Color.WHITE);
			graphics.clearRect(0, 0, patchW, patchH);
			graphics.translate(-patchX, -patchY);
			renderer.renderPageToGraphics(page, graphics, pageW / size.x, pageH / size.y);
		} catch (IOException e) {
			throw new IllegalStateException("page " + page + " cannot be rendered", e);
		} finally {
			graphics.dispose();
		}
		int[] pixels = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
		bitmap.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
	}

	/** Releases the document; the core is not used afterwards. */
	public void onDestroy() {
		try {
			document.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** MuPDF's handle for aborting a rendering; never used here. */
	public class Cookie {
	}
}
