/*
 * Picks how to handle a file by its lowercase extension: PDFs are opened with PDFBox for page
 * counts and rendering, or passed through unchanged for printing, and other files are read with
 * ImageIO. Thumbnails are only scaled down, keeping their aspect ratio, drawn on white and
 * returned as JPEG; images become one-page PDFs sized to their pixels. Unreadable images or
 * out-of-range pages raise a refusal.
 */
package com.peldavia.stubserver;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

/** Thumbnails and print documents of the stand-in server (stubs/): javax.imageio and PDFBox. */
class Images {

    /** 0 jpg, 1 png, 2 bmp or gif: the image kinds; 3 pdf; 4 anything else. */
    static int type(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "jpg":
            case "jpeg":
                return 0;
            case "png":
                return 1;
            case "bmp":
            case "gif":
                return 2;
            case "pdf":
                return 3;
            default:
                return 4;
        }
    }

    static int pages(File file) throws IOException {
        if (type(file) != 3) return 1;
        try (PDDocument pdf = Loader.loadPDF(file)) {
            return pdf.getNumberOfPages();
        }
    }

    /** The page (from 1) of an image or PDF as a JPEG that fits width x height (0: full size). */
    static byte[] thumbnail(File file, int page, int width, int height) throws Exception {
        BufferedImage image;
        if (type(file) == 3) {
            try (PDDocument pdf = Loader.loadPDF(file)) {
                if (page < 1 || page > pdf.getNumberOfPages()) throw new StubServer.Refusal("No page " + page);
                image = new PDFRenderer(pdf).renderImage(page - 1);
            }
        } else {
            image = ImageIO.read(file);
            if (image == null) throw new StubServer.Refusal(file.getName() + " has no image to show");
        }
        double scale = width > 0 && height > 0
                ? Math.min(1.0, Math.min((double) width / image.getWidth(), (double) height / image.getHeight())) : 1.0;
        BufferedImage thumbnail = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
                Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = thumbnail.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), java.awt.Color.WHITE, null);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(thumbnail, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** A PDF stays as it is; an image becomes a one-page PDF of its size. */
    static byte[] printDocument(File file) throws Exception {
        if (type(file) == 3) return Files.readAllBytes(file.toPath());
        BufferedImage image = ImageIO.read(file);
        if (image == null) throw new StubServer.Refusal(file.getName() + " can't be printed");
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
            pdf.addPage(page);
            PDImageXObject picture = LosslessFactory.createFromImage(pdf, image);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                content.drawImage(picture, 0, 0, image.getWidth(), image.getHeight());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out);
            return out.toByteArray();
        }
    }
}
