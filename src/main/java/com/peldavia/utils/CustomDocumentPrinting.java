/*
 * Serves a print job from a PDF file already on disk. The layout step reports one document with
 * the given name and a fixed page count. The write step copies the file unchanged to the print
 * destination in 8192-byte blocks. The context and view given to the constructor are not stored or
 * used.
 */
package com.peldavia.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;
import android.view.View;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands the PDF at path to Android's print manager: lays out the given number of pages and
 * writes the file as it is.
 */
public class CustomDocumentPrinting extends PrintDocumentAdapter {
    /**
     * This count is passed to the print framework as given and is not checked against the file.
     */
    private final int mPages;
    private final String mPath;
    private final String mName;

    public CustomDocumentPrinting(Context context, View view, int pages, String path, String name) {
        mPages = pages;
        mPath = path;
        mName = name;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle extras) {
        // A cancelled layout must report onLayoutCancelled and stop; otherwise the print framework
        // keeps waiting for a result.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(mName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(mPages)
                .build();
        // The changed flag is true only when the print attributes differ. An unchanged layout
        // therefore need not lead to a new write.
        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        try {
            InputStream in = new FileInputStream(mPath);
            OutputStream out = new FileOutputStream(destination.getFileDescriptor());
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the file, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            // Every page is reported as written, whatever ranges were asked for, because the whole
            // file is copied.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Exception e) {
            Log.d("Error", "CustomDocumentPrinting >> Catched Exception: " + e.getMessage());
            callback.onWriteFailed(e.getMessage());
        }
    }
}
