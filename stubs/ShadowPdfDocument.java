/*
 * Stand-in for Android's PDF renderer, which Robolectric lacks: a shadow of PdfDocument's natives.
 * Each page is drawn on a real bitmap canvas (graphics mode NATIVE) at SCALE pixels a point, and
 * writeTo writes a real PDF with PDFBox: one page of the given size per page, each page its image.
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps each document's page bitmaps in a static map keyed by an id from a shared counter;
 * nativeStartPage appends to that list, nativeWriteTo reads it and nativeClose removes it.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final float SCALE = 2;
    private static final AtomicLong lastDocument = new AtomicLong();
    private static final Map<Long, List<Bitmap>> documents = new ConcurrentHashMap<>();

    @Implementation
    protected long nativeCreateDocument() {
        long document = lastDocument.incrementAndGet();
        documents.put(document, new ArrayList<>());
        return document;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height,
            int left, int top, int right, int bottom) throws ReflectiveOperationException {
        Bitmap page = Bitmap.createBitmap(Math.round(width * SCALE), Math.round(height * SCALE), Bitmap.Config.ARGB_8888);
        documents.get(document).add(page);
        // A canvas of the page's own, owned and released by PdfDocument's PdfCanvas.
        long canvas = (long) canvasNative("nInitRaster", long.class).invoke(null, page.getNativeInstance());
        canvasNative("nScale", long.class, float.class, float.class).invoke(null, canvas, SCALE, SCALE);
        return canvas;
    }

    private static Method canvasNative(String name, Class<?>... parameters) throws NoSuchMethodException {
        Method method = Canvas.class.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    @Implementation
    protected void nativeFinishPage(long document) {}

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap page : documents.get(document)) {
                int width = page.getWidth(), height = page.getHeight();
                int[] pixels = new int[width * height];
                page.getPixels(pixels, 0, width, 0, 0, width, height);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                PDPage pdfPage = new PDPage(new PDRectangle(width / SCALE, height / SCALE));
                pdf.addPage(pdfPage);
                try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, width / SCALE, height / SCALE);
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void nativeClose(long document) {
        documents.remove(document);
    }
}
