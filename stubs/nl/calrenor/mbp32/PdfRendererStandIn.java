/*
 * STAND-IN for the platform PDF renderer: Robolectric shadows of android.graphics.pdf.PdfRenderer
 * and its Page, which need the platform's native PDF library that Robolectric lacks. The real work
 * is handed to Apache PDFBox, which opens, renders and reads the text of the document; this class
 * only converts between the two. Registered for all runs in robolectric.properties (shadows=).
 */
package nl.calrenor.mbp32;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.content.PdfPageImageContent;
import android.graphics.pdf.content.PdfPageTextContent;
import android.os.ParcelFileDescriptor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
    @RealObject private PdfRenderer real;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor fd) throws IOException {
        // The stream is left open: the descriptor belongs to the caller, who closes it.
        document = Loader.loadPDF(new FileInputStream(fd.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return Shadow.newInstance(PdfRenderer.Page.class,
                new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{real, index});
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = ((PdfRendererStandIn) Shadow.extract(renderer)).document;
            this.index = index;
        }

        private PDPage page() {
            return document.getPage(index);
        }

        /** Width and height in points, as the platform gives them. */
        @Implementation
        protected int getWidth() {
            return Math.round(page().getCropBox().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(page().getCropBox().getHeight());
        }

        /** Draws the page over the bitmap's pixels; without a matrix the page fills the bitmap. */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix matrix, int mode) throws IOException {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            AffineTransform at;
            if (matrix == null) {
                at = AffineTransform.getScaleInstance(w / (double) getWidth(), h / (double) getHeight());
            } else {
                float[] v = new float[9];
                matrix.getValues(v);
                at = new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                        v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
            }
            // PDFBox clears what it draws on, so the page goes onto a transparent layer first.
            BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = layer.createGraphics();
            g.setBackground(new Color(0, 0, 0, 0));
            g.setComposite(AlphaComposite.SrcOver);
            g.transform(at);
            new PDFRenderer(document).renderPageToGraphics(index, g, 1f);
            g.dispose();
            int[] px = new int[w * h];
            bitmap.getPixels(px, 0, w, 0, 0, w, h);
            int[] drawn = layer.getRGB(0, 0, w, h, null, 0, w);
            for (int i = 0; i < px.length; i++) {
                int s = drawn[i], a = s >>> 24;
                if (a == 0) continue;
                int d = px[i], out = 0xFF000000;
                for (int shift = 0; shift < 24; shift += 8) {
                    int c = (((s >> shift) & 255) * a + ((d >> shift) & 255) * (255 - a)) / 255;
                    out |= c << shift;
                }
                px[i] = out;
            }
            bitmap.setPixels(px, 0, w, 0, 0, w, h);
        }

        /** One entry a text line, with its box in points from the top left. */
        @Implementation
        protected List<PdfPageTextContent> getTextContents() throws IOException {
            List<PdfPageTextContent> out = new ArrayList<>();
            PDFTextStripper lines = new PDFTextStripper() {
                @Override protected void writeString(String text, List<TextPosition> glyphs) {
                    float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = 0, b = 0;
                    for (TextPosition p : glyphs) {
                        l = Math.min(l, p.getXDirAdj());
                        r = Math.max(r, p.getXDirAdj() + p.getWidthDirAdj());
                        t = Math.min(t, p.getYDirAdj() - p.getHeightDir());
                        b = Math.max(b, p.getYDirAdj());
                    }
                    List<RectF> box = new ArrayList<>();
                    box.add(new RectF(l, t, r, b));
                    out.add(new PdfPageTextContent(text, box));
                }
            };
            lines.setStartPage(index + 1);
            lines.setEndPage(index + 1);
            lines.getText(document);
            return out;
        }

        /** One entry for each image the page draws from its resources. */
        @Implementation
        protected List<PdfPageImageContent> getImageContents() throws IOException {
            List<PdfPageImageContent> out = new ArrayList<>();
            if (page().getResources() == null) return out;
            for (COSName name : page().getResources().getXObjectNames()) {
                if (page().getResources().isImageXObject(name)) out.add(new PdfPageImageContent(name.getName()));
            }
            return out;
        }

        @Implementation
        protected void close() {}
    }
}
