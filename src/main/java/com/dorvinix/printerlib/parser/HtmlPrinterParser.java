/*
 * Converts a small HTML-like markup string into one byte array of printer commands and
 * GB18030-encoded text for a thermal printer. parseHtml walks XML pull events and collects the
 * elements opened after body on a stack. As each element closes, it is handed to convertTag, which
 * adds tag-level styling and line breaks and delegates to convertText. convertText parses the
 * inline style attribute into a StyleInfo, emits margin, bold and size commands, and routes the
 * content to layoutText for padded alignment or to the barcode, QR and image builders. A width
 * style on body overwrites the shared lineWidth field, which later hr lines and alignment read;
 * because the parser is a singleton, that value carries over into later parseHtml calls.
 */
package com.dorvinix.printerlib.parser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.printer.PrinterClient;
import app.printer.PrinterType;
import app.logging.ByteUtils;
import app.logging.QrCodeUtils;

public class HtmlPrinterParser {

    /**
     * Mutable record for one parsed element. parseHtml fills barcode and qrcode only for label,
     * and src only for img, so the other fields stay null. text holds the last text event seen
     * while the element was current.
     */
    class HtmlElement {
        String tag;
        String style;
        String barcode;
        String qrcode;
        String src;
        String text;
    }

    /**
     * Holds raw property values exactly as split from the style attribute, units such as "px" or
     * "%" included; numbers are pulled out later with a digit regex.
     */
    class StyleInfo {
        String textAlign;
        String marginLeft;
        String fontWeight;
        String fontSize;
        String width;
    }

    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object to other threads.
     */
    private static volatile HtmlPrinterParser instance;

    /**
     * Same units as the character widths in layoutText, where a narrow character is 12, so the
     * default gives 384 / 12 = 32 characters on an hr line.
     */
    private int defaultWidth = 384;
    /**
     * Replaced by a body element's width style and never reset to defaultWidth, so a width set by
     * one document still applies to the next.
     */
    private int lineWidth = defaultWidth;


    private HtmlPrinterParser() {}

    /**
     * Pads a line with spaces so it fills maxWidth for the given alignment. CJK ideographs in
     * U+4E00..U+9FA5 count as 24 units and every other character as 12, and both are doubled when
     * printDouble is set. Example: "Total" centred in 384 gives a width of 60, so (384 - 60) / 2 /
     * 12 = 13 spaces on each side.
     */
    private byte[] layoutText(String line, String align, boolean printDouble, int maxWidth) {
        // Width of one padding space. The padding is always written at size 0, so this stays 12
        // even when the text is doubled.
        int zeroWidth = 12;
        int hanziCount = 0;
        int charCount = 0;
        int hanziWidth = 24;
        int charWidth = 12;

        // CJK ideographs take twice the width of other characters
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c >= 0x4e00 && c <= 0x9fa5) {
                hanziCount++;
            } else {
                charCount++;
            }
        }

        if (printDouble) {
            hanziWidth = 48;
            charWidth = 24;
        }

        // Shadows the field of the same name. Example: 2 ideographs and 3 other characters at
        // double size give 2*48 + 3*24 = 168. If this exceeds maxWidth, space goes negative and
        // the loops add no padding.
        int lineWidth = hanziCount * hanziWidth + charCount * charWidth;

        if (align.equals("center")) {
            // Integer division truncates, so leftover room of 100 gives 100 / 2 / 12 = 4 spaces
            // per side, and the line can come out a few units short.
            int space = (maxWidth - lineWidth) / 2 / zeroWidth;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < space; i++) {
                sb.append(" ");
            }
            byte[] bytes = null;
            // Padding is switched to size 0 and the text to size 17, so each space really measures
            // zeroWidth. The size goes back to 0 before the trailing pad.
            if (printDouble) {
                bytes = ByteUtils.concat(bytes, EscCommands.setCharacterSize(0));
            }
            bytes = ByteUtils.concat(bytes, ByteUtils.toGb18030Bytes(sb.toString()));
            if (printDouble) {
                bytes = ByteUtils.concat(bytes, EscCommands.setCharacterSize(17));
            }
            bytes = ByteUtils.concat(bytes, ByteUtils.toGb18030Bytes(line));
            if (printDouble) {
                bytes = ByteUtils.concat(bytes, EscCommands.setCharacterSize(0));
            }
            bytes = ByteUtils.concat(bytes, ByteUtils.toGb18030Bytes(sb.toString()));
            return bytes;
        } else if (align.equals("right")) {
            // Right alignment puts all spare room before the text. The text is left at size 17
            // here; the styled path in convertText resets the size afterwards.
            int space = (maxWidth - lineWidth) / zeroWidth;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < space; i++) {
                sb.append(" ");
            }
            byte[] bytes = null;
            if (printDouble) {
                bytes = ByteUtils.concat(bytes, EscCommands.setCharacterSize(0));
            }
            bytes = ByteUtils.concat(bytes, ByteUtils.toGb18030Bytes(sb.toString()));
            if (printDouble) {
                bytes = ByteUtils.concat(bytes, EscCommands.setCharacterSize(17));
            }
            bytes = ByteUtils.concat(bytes, ByteUtils.toGb18030Bytes(line));
            return bytes;
        } else {
            // For left alignment the text comes first, then the padding, so the line is still
            // filled out to maxWidth.
            int space = (maxWidth - lineWidth) / zeroWidth;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < space; i++) {
                sb.append(" ");
            }
            byte[] bytes = null;
            bytes = ByteUtils.concat(bytes, ByteUtils.toGb18030Bytes(line));
            if (printDouble) {
                bytes = ByteUtils.concat(bytes, EscCommands.setCharacterSize(0));
            }
            bytes = ByteUtils.concat(bytes, ByteUtils.toGb18030Bytes(sb.toString()));
            return bytes;
        }
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static HtmlPrinterParser getInstance() {
        if (instance == null) {
            synchronized (HtmlPrinterParser.class) {
                if (instance == null) {
                    instance = new HtmlPrinterParser();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when there is no text. Otherwise it emits an optional alignment command (center
     * 1, left 0, right 2, nothing for other values), then the barcode, then alignment 0 so that
     * following content is left aligned. Requires e.barcode to be non-null; every caller checks it
     * first.
     */
    private byte[] buildBarcode(HtmlElement e, StyleInfo styleInfo) {
        if (TextUtils.isEmpty(e.text))
            return null;

        byte[] bytes = null;

        if (styleInfo != null && !TextUtils.isEmpty(styleInfo.textAlign)) {
            switch (styleInfo.textAlign) {
                case "center":
                    bytes = ByteUtils.concat(bytes, EscCommands.setAlignment(1));
                    break;
                case "left":
                    bytes = ByteUtils.concat(bytes, EscCommands.setAlignment(0));
                    break;
                case "right":
                    bytes = ByteUtils.concat(bytes, EscCommands.setAlignment(2));
                    break;
                default:
                    break;
            }
        }

        // The default of 4 equals code39, so unrecognised names print as that type. Names are
        // lower-cased before matching, and "en8" is accepted as well as "ean8".
        int type = 4;
        switch (e.barcode.toLowerCase()) {
            case "upc-a":
                type = 0;
                break;
            case "ean13":
                type = 2;
                break;
            case "upc-e":
                type = 1;
                break;
            case "code39":
                type = 4;
                break;
            case "ean8":
            case "en8":
                type = 3;
                break;
            case "itf":
                type = 5;
                break;
            case "codabar":
                type = 6;
                break;
            case "code128":
                type = 73;
                break;
        }
        bytes = ByteUtils.concat(bytes, EscCommands.printBarcode(type, ByteUtils.toGb18030Bytes(e.text)));
        bytes = ByteUtils.concat(bytes, EscCommands.setAlignment(0));
        return bytes;
    }

    /**
     * Downloads e.src on the calling thread, decodes it, shrinks it to fit 128 x 128 and renders
     * it as a thermal bitmap. styleInfo must be non-null, since its textAlign is read directly.
     * Network and decode failures surface as IOException.
     */
    private byte[] buildImage(HtmlElement e, StyleInfo styleInfo) throws IOException {
        byte[] bytes = null;
        // Assigns rather than concatenates, which is equivalent here because bytes is still null.
        if (!TextUtils.isEmpty(styleInfo.textAlign)) {
            switch (styleInfo.textAlign) {
                case "center":
                    bytes = EscCommands.setAlignment(1);
                    break;
                case "left":
                    bytes = EscCommands.setAlignment(0);
                    break;
                case "right":
                    bytes = EscCommands.setAlignment(2);
                    break;
                default:
                    break;
            }
        }
        URL url = new URL(e.src);
        URLConnection connection = url.openConnection();
        InputStream in = connection.getInputStream();
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeStream(in);
        } finally {
            // Closing in finally releases the stream even when decoding throws.
            in.close();
        }
        // BitmapFactory.decodeStream returns null for data it cannot decode, which is turned into
        // an IOException here.
        if (bmp == null)
            throw new IOException("image parsing errors");

        int w = bmp.getWidth();
        int h = bmp.getHeight();

        // Images larger than 360 on either side are rejected. Sizes from 129 to 360 are scaled
        // down with their aspect ratio kept: for 300 x 150, scale = min(128/300, 128/150) ≈ 0.427,
        // which gives about 128 x 64.
        if (w > 360 || h > 360) {
            throw new IOException("The maximum size of image is 360 x 360");
        }
        if (w > 128 || h > 128) {
            Matrix matrix = new Matrix();
            float scale = Math.min(128f / w, 128f / h);
            matrix.setScale(scale, scale);
            bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
        }
        bytes = ByteUtils.concat(bytes, PrinterClient.printBitmap(PrinterType.PT_THERMAL, bmp));
        bytes = ByteUtils.concat(bytes, EscCommands.setAlignment(0));
        return bytes;
    }

    /**
     * Encodes e.text as a fixed 128 x 128 QR bitmap. The qrcode attribute only has to be non-empty
     * for callers to pick this builder. Like buildImage, it needs a non-null styleInfo.
     */
    private byte[] buildQrCode(HtmlElement e, StyleInfo styleInfo) {
        if (TextUtils.isEmpty(e.text))
            return null;

        byte[] bytes = null;

        if (!TextUtils.isEmpty(styleInfo.textAlign)) {
            switch (styleInfo.textAlign) {
                case "center":
                    bytes = ByteUtils.concat(bytes, EscCommands.setAlignment(1));
                    break;
                case "left":
                    bytes = ByteUtils.concat(bytes, EscCommands.setAlignment(0));
                    break;
                case "right":
                    bytes = ByteUtils.concat(bytes, EscCommands.setAlignment(2));
                    break;
                default:
                    break;
            }
        }

        e.qrcode.toLowerCase();

        Bitmap bmp = QrCodeUtils.encodeBarcode("qr", e.text, 128, 128);
        bytes = ByteUtils.concat(bytes, PrinterClient.printBitmap(PrinterType.PT_THERMAL, bmp));
        bytes = ByteUtils.concat(bytes, EscCommands.setAlignment(0));

        return bytes;
    }

    /**
     * There are two paths. With a style attribute, it parses and applies the rules, routes the
     * content, and resets margin, mode and size. Without one, hr gives a dashed line, label gives
     * a barcode, QR code or text, img gives an image, and other tags give raw text. It returns
     * null when nothing applies.
     */
    private byte[] convertText(HtmlElement e) throws IOException {
        StyleInfo styleInfo = new StyleInfo();
        byte[] bytes = null;
        boolean printDouble = false;

        if (!TextUtils.isEmpty(e.style)) {
            // Rules split on ';' and pairs on ':', untrimmed and case-sensitive, so "text-align:
            // center" stores " center", which matches no alignment. Example:
            // "width:50%;text-align:center" sets width "50%" and textAlign "center".
            String[] rules = e.style.split(";");
            for (String rule : rules) {
                if (TextUtils.isEmpty(rule))
                    continue;
                String[] property = rule.split(":");
                if (property.length > 1) {
                    switch (property[0]) {
                        case "text-align":
                            styleInfo.textAlign = property[1];
                            break;
                        case "margin-left":
                            styleInfo.marginLeft = property[1];
                            break;
                        case "font-weight":
                            styleInfo.fontWeight = property[1];
                            break;
                        case "font-size":
                            styleInfo.fontSize = property[1];
                            break;
                        case "width":
                            styleInfo.width = property[1];
                            break;
                        // A display rule with any value suppresses the element entirely.
                        case "display":
                            return null;
                        // On hr, fills the line with the first character of the value, lineWidth /
                        // 12 times (32 at the default). On other tags the case falls through to
                        // default and the rule is ignored.
                        case "print-char":
                            if (e.tag.equalsIgnoreCase("hr")) {
                                int charPerLine = lineWidth / 12;
                                StringBuilder sb = new StringBuilder(charPerLine);
                                char ch = property[1].charAt(0);
                                for (int j = 0; j < charPerLine; j++) {
                                    sb.append(ch);
                                }
                                return ByteUtils.toGb18030Bytes(sb.toString());
                            }
                        default:
                            break;
                    }
                }
            }

            // Styled elements without text print nothing, except body, which must continue so its
            // width can set lineWidth, and img, whose content comes from src.
            if (TextUtils.isEmpty(e.text) && !e.tag.equalsIgnoreCase("body") && !e.tag.equalsIgnoreCase("img")) {
               return null;
            }

            // Uses the first run of digits, so "margin-left:20px" gives 20.
            if (!TextUtils.isEmpty(styleInfo.marginLeft)) {
                Pattern pt = Pattern.compile("[0-9]+");
                Matcher mt = pt.matcher(styleInfo.marginLeft);
                if (mt.find()) {
                    bytes = ByteUtils.concat(bytes, EscCommands.setLeftMargin(Integer.parseInt(mt.group(0))));
                }
            }

            if (!TextUtils.isEmpty(styleInfo.fontWeight) && styleInfo.fontWeight.equals("bold")) {
                bytes = ByteUtils.concat(bytes, EscCommands.setPrintMode(8));
            }

            // Only a size of 48 turns on double printing; any other font-size value is ignored. h1
            // appends 48px for exactly this reason.
            if (!TextUtils.isEmpty(styleInfo.fontSize)) {
                Pattern pt = Pattern.compile("[0-9]+");
                Matcher mt = pt.matcher(styleInfo.fontSize);
                if (mt.find()) {
                    int val = Integer.parseInt(mt.group(0));
                    switch (val) {
                        case 48:
                            printDouble = true;
                            bytes = ByteUtils.concat(bytes, EscCommands.setCharacterSize(17));
                            break;
                        default:
                            break;
                    }
                }
            }

            // Set once a width or alignment branch has emitted the content, so the fallback below
            // does not print it a second time.
            boolean handled = false;
            if (!TextUtils.isEmpty(styleInfo.width)) {
                Pattern pt = Pattern.compile("[0-9]+");
                Matcher mt = pt.matcher(styleInfo.width);
                if (mt.find()) {
                    int val = Integer.parseInt(mt.group(0));
                    // A body width changes both the shared lineWidth and the printer's print area;
                    // the body itself prints no content here.
                    if (e.tag.equalsIgnoreCase("body")) {
                        lineWidth = val;
                        bytes = ByteUtils.concat(bytes, EscCommands.setPrintAreaWidth(val));
                    } else {
                        handled = true;
                        if (!TextUtils.isEmpty(e.barcode)) {
                            bytes = ByteUtils.concat(bytes, buildBarcode(e, styleInfo));
                        } else if (!TextUtils.isEmpty(e.qrcode)) {
                            bytes = ByteUtils.concat(bytes, buildQrCode(e, styleInfo));
                        } else if (!TextUtils.isEmpty(e.src)) {
                            bytes = ByteUtils.concat(bytes, buildImage(e, styleInfo));
                        } else {
                            // Percentages are taken of the current lineWidth: "50%" with lineWidth
                            // 384 lays the text out in 192.
                            if (styleInfo.width.contains("%")) {
                                val = (int)((val / 100.0d) * lineWidth);
                            }
                            if (!TextUtils.isEmpty(styleInfo.textAlign)) {
                                bytes = ByteUtils.concat(bytes, layoutText(e.text, styleInfo.textAlign, printDouble, val));
                            } else {
                                bytes = ByteUtils.concat(bytes, layoutText(e.text, "left", printDouble, val));
                            }
                        }
                    }
                }
            } else if (!TextUtils.isEmpty(styleInfo.textAlign)) {
                handled = true;
                if (!TextUtils.isEmpty(e.barcode)) {
                    bytes = ByteUtils.concat(bytes, buildBarcode(e, styleInfo));
                } else if (!TextUtils.isEmpty(e.qrcode)) {
                    bytes = ByteUtils.concat(bytes, buildQrCode(e, styleInfo));
                } else if (!TextUtils.isEmpty(e.src)) {
                    bytes = ByteUtils.concat(bytes, buildImage(e, styleInfo));
                } else {
                    bytes = ByteUtils.concat(bytes, layoutText(e.text, styleInfo.textAlign, printDouble, lineWidth));
                }
            }

            // Reached when neither width nor alignment applied, so the content is emitted without
            // padding.
            if ((!TextUtils.isEmpty(e.text) || !TextUtils.isEmpty(e.src)) && !handled) {
                if (!TextUtils.isEmpty(e.barcode)) {
                    bytes = ByteUtils.concat(bytes, buildBarcode(e, styleInfo));
                } else if (!TextUtils.isEmpty(e.qrcode)) {
                    bytes = ByteUtils.concat(bytes, buildQrCode(e, styleInfo));
                } else if (!TextUtils.isEmpty(e.src)) {
                    bytes = ByteUtils.concat(bytes, buildImage(e, styleInfo));
                } else {
                    bytes = ByteUtils.concat(bytes, ByteUtils.toGb18030Bytes(e.text));
                }
            }

            // Resets margin, print mode and size so this element's style does not carry over into
            // the next element.
            bytes = ByteUtils.concat(bytes, EscCommands.setLeftMargin(0));
            bytes = ByteUtils.concat(bytes, EscCommands.setPrintMode(0));
            bytes = ByteUtils.concat(bytes, EscCommands.setCharacterSize(0));
            return bytes;
        } else if (e.tag.equalsIgnoreCase("hr")) {
            int charPerLine = lineWidth / 12;
            StringBuilder sb = new StringBuilder(charPerLine);
            for (int i = 0; i < charPerLine; i++) {
                sb.append("-");
            }
            return ByteUtils.toGb18030Bytes(sb.toString());
        } else if (e.tag.equalsIgnoreCase("label")) {
            if (!TextUtils.isEmpty(e.barcode)) {
                return buildBarcode(e, styleInfo);
            }
            if (!TextUtils.isEmpty(e.qrcode)) {
                return buildQrCode(e, styleInfo);
            }
            if (!TextUtils.isEmpty(e.text) && !TextUtils.isEmpty(e.text)) {
                return ByteUtils.toGb18030Bytes(e.text);
            }
        } else if (e.tag.equalsIgnoreCase("img")) {
            if (!TextUtils.isEmpty(e.src)) {
                return buildImage(e, styleInfo);
            }
        } else if (!TextUtils.isEmpty(e.text)) {
            return ByteUtils.toGb18030Bytes(e.text);
        }

        return null;
    }

    /**
     * Applies tag-level formatting before convertText. Appending to a null style yields
     * "null;font-weight:bold"; the "null" rule has no colon and is skipped, so the appended rules
     * still apply.
     */
    private byte[] convertTag(HtmlElement e) throws IOException {
        if (e == null) {
            return null;
        }

        byte[] bytes = null;

        // Tags match case-insensitively. br emits only CRLF; p, hr, tr and headings are followed
        // by CRLF; img and unknown tags get none.
        switch (e.tag.toLowerCase()) {
            case "br":
                bytes = ByteUtils.concat(bytes, ByteUtils.toGb18030Bytes("\r\n"));
                break;

            case "h1":
                // h1 becomes bold at 48px, which convertText turns into double-size text.
                e.style += ";font-weight:bold;font-size:48px";
                bytes = ByteUtils.concat(bytes, convertText(e));
                bytes = ByteUtils.concat(bytes, ByteUtils.toGb18030Bytes("\r\n"));
                Arrays.toString(bytes);
                break;

            case "h2":
            case "h3":
            case "h4":
            case "h5":
            case "h6": {
                e.style += ";font-weight:bold";
                bytes = ByteUtils.concat(bytes, convertText(e));
                bytes = ByteUtils.concat(bytes, ByteUtils.toGb18030Bytes("\r\n"));
                break;
            }

            case "p":
                bytes = convertText(e);
                bytes = ByteUtils.concat(bytes, ByteUtils.toGb18030Bytes("\r\n"));
                break;

            case "hr":
                bytes = convertText(e);
                bytes = ByteUtils.concat(bytes, ByteUtils.toGb18030Bytes("\r\n"));
                break;

            case "tr":
                bytes = ByteUtils.concat(bytes, convertText(e));
                bytes = ByteUtils.concat(bytes, ByteUtils.toGb18030Bytes("\r\n"));
                break;

            case "img":
                bytes = ByteUtils.concat(bytes, convertText(e));
                break;

            default:
                bytes = ByteUtils.concat(bytes, convertText(e));
        }
        return bytes;
    }

    /**
     * The input must be well-formed XML, parsed without namespaces. body is converted as soon as
     * it opens so its width applies to everything after it. Later elements are stacked and
     * converted on their end tags, and each end tag pops the top element whatever its name.
     */
    public byte[] parseHtml(String html) throws IOException, XmlPullParserException {
        byte[] bytes = null;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(html));
        int eventType = xpp.getEventType();
        Stack<HtmlElement> elementStack = new Stack<>();
        HtmlElement currentElement = null;
        boolean inHtml = false;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    String elementName = xpp.getName();

                    // Opening a child clears the parent's text, so an element that has children
                    // prints none of its own text and only leaf elements carry text.
                    if (!elementStack.isEmpty()) {
                        HtmlElement e = elementStack.peek();
                        e.text = null;
                    }
                    currentElement = new HtmlElement();
                    currentElement.tag = elementName;
                    currentElement.style = xpp.getAttributeValue(null, "style");

                    if (elementName.equalsIgnoreCase("body")) {
                        inHtml = true;
                        bytes = ByteUtils.concat(bytes, convertTag(currentElement));
                    } else {
                        // Elements that appear before body are neither stacked nor printed.
                        if (inHtml) {
                            if (elementName.equalsIgnoreCase("label")) {
                                currentElement.barcode = xpp.getAttributeValue(null, "barcode");
                                currentElement.qrcode = xpp.getAttributeValue(null, "qrcode");
                            } else if (elementName.equalsIgnoreCase("img")) {
                                currentElement.src = xpp.getAttributeValue(null, "src");
                            }
                            elementStack.push(currentElement);
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    if (!inHtml)
                        break;
                    if (!elementStack.isEmpty()) {
                        HtmlElement e = elementStack.pop();
                        bytes = ByteUtils.concat(bytes, convertTag(e));
                        // Clearing this means text that follows a closed child is not attached to
                        // any element.
                        currentElement = null;
                    }
                    break;
                }
                case XmlPullParser.TEXT: {
                    if (currentElement != null) {
                        // Any text event is recorded, whitespace included, and replaces earlier
                        // text of the same element.
                        currentElement.text = xpp.getText();
                    }
                    break;
                }

            }
            eventType = xpp.next();
        }

        // Elements still on the stack were never converted, so the result is reported as an error
        // rather than returned incomplete.
        if (!elementStack.isEmpty()) {
            throw new XmlPullParserException("html parsing errors");
        }
        return bytes;
    }

}
