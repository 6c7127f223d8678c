package com.valvirex.iidcontrolbase.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * STAND-IN for Android's PDF engine, the native side of android.graphics.pdf.PdfDocument, for
 * the tests: Robolectric has none, so a PdfDocument could not even open a page. It is a
 * Robolectric shadow (a test names it with {@code @Config(shadows = PdfDocumentStandIn.class)});
 * the app's own code draws its pages as on a phone. Each finished page keeps its size and the
 * texts drawn on its canvas (Robolectric's canvas records them), and writeTo writes a plain PDF
 * 1.4 file: one page per finished page, each drawn text at its place in Helvetica. Lines,
 * shapes and pictures are not drawn.
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {

    @RealObject
    private PdfDocument realDocument;

    private final List<int[]> pageSizes = new ArrayList<>();
    private final List<List<ShadowCanvas.TextHistoryEvent>> pageTexts = new ArrayList<>();
    private static long lastHandle = 0;

    @Implementation
    protected long nativeCreateDocument() {
        return ++lastHandle;
    }

    /**
     * A page's canvas: a plain canvas of the graphics host, which keeps what is drawn on it.
     */
    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    /**
     * Keeps the page's size and drawn texts before the page closes its canvas.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (page != null && page.getCanvas() != null) {
            ShadowCanvas canvas = Shadow.extract(page.getCanvas());
            List<ShadowCanvas.TextHistoryEvent> texts = new ArrayList<>();
            for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
                texts.add(canvas.getDrawnTextEvent(i));
            }
            pageSizes.add(new int[]{page.getInfo().getPageWidth(), page.getInfo().getPageHeight()});
            pageTexts.add(texts);
        }
        reflector(PdfDocumentReflector.class, realDocument).finishPage(page);
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeClose(long document) {
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        int pages = pageSizes.size();
        // Objects: 1 catalog, 2 page tree, 3 font, then a page and its contents per page
        List<byte[]> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>"));
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
        for (int i = 0; i < pages; i++) {
            int[] size = pageSizes.get(i);
            objects.add(ascii(String.format(Locale.ROOT, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] "
                    + "/Resources << /Font << /F1 3 0 R >> >> /Contents %d 0 R >>", size[0], size[1], 5 + 2 * i)));
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            for (ShadowCanvas.TextHistoryEvent text : pageTexts.get(i)) {
                float textSize = text.paint == null || text.paint.getTextSize() <= 0 ? 12 : text.paint.getTextSize();
                content.write(ascii(String.format(Locale.ROOT, "BT /F1 %.1f Tf %.1f %.1f Td (", textSize, text.x, size[1] - text.y)));
                content.write(escaped(text.text));
                content.write(ascii(") Tj ET\n"));
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(ascii("<< /Length " + content.size() + " >>\nstream\n"));
            content.writeTo(stream);
            stream.write(ascii("\nendstream"));
            objects.add(stream.toByteArray());
        }

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(ascii("%PDF-1.4\n"));
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(file.size());
            file.write(ascii((i + 1) + " 0 obj\n"));
            file.write(objects.get(i));
            file.write(ascii("\nendobj\n"));
        }
        int xref = file.size();
        file.write(ascii("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n"));
        for (int offset : offsets) {
            file.write(ascii(String.format(Locale.ROOT, "%010d 00000 n \n", offset)));
        }
        file.write(ascii("trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n"));
        file.writeTo(out);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * A PDF string's bytes: Latin-1, with the backslash and the parentheses escaped.
     */
    private static byte[] escaped(String text) {
        String safe = text == null ? "" : text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        return safe.getBytes(StandardCharsets.ISO_8859_1);
    }

    @ForType(PdfDocument.class)
    interface PdfDocumentReflector {
        @Direct
        void finishPage(PdfDocument.Page page);
    }
}
