// Replacement for the renremex ZXing writer add-on: an image of its value as a QR code, a PNG made with com.google.zxing.
package com.renremex.zxing;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vaadin.flow.component.html.Image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

public class ZXingVaadinWriter extends Image {
    private String value;
    private int size; // side of the PNG in pixels; 0 gives the code's own size

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        draw();
    }

    public void setSize(int size) {
        this.size = size;
        draw();
    }

    private void draw() {
        if (value == null || value.isEmpty()) {
            getElement().removeAttribute("src");
            return;
        }
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8")), "PNG", png);
            setSrc("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        } catch (WriterException | IOException ex) { // e.g. a text too long for a QR code
            throw new IllegalArgumentException("QR code: " + ex.getMessage(), ex);
        }
    }
}
