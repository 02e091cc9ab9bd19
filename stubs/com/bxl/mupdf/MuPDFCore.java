package com.bxl.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

public class MuPDFCore {
	public MuPDFCore(Context context, String path) throws Exception {
		throw new UnsupportedOperationException("Receipt printer: images, barcodes and PDF pages");
	}

	public int countPages() {
		throw new UnsupportedOperationException("Receipt printer: images, barcodes and PDF pages");
	}

	public PointF getPageSize(int page) {
		throw new UnsupportedOperationException("Receipt printer: images, barcodes and PDF pages");
	}

	public void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
		throw new UnsupportedOperationException("Receipt printer: images, barcodes and PDF pages");
	}

	public class Cookie {
	}
}
