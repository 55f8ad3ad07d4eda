/*
 * Builds a QRcodeDialog for a device URL without showing it, takes the BufferedImage behind its
 * first JLabel's icon and decodes it with the ZXing QR reader. The test passes only if the image
 * carries the URL text unchanged.
 */
package com.evlarix.device;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.Test;

public class QRcodeDialogTest {

    @Test
    public void shownImageDecodesBackToTheText() throws Exception {
        String url = "http://localhost:8080/scale1";
        QRcodeDialog dialog = new QRcodeDialog(null, "Device URL", url);
        try {
            ImageIcon icon = (ImageIcon) GuiHelper.find(dialog, JLabel.class).getIcon();
            // The cast holds only while the dialog's icon wraps a BufferedImage, which the
            // luminance source needs.
            BufferedImage image = (BufferedImage) icon.getImage();
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
            assertEquals(url, new QRCodeReader().decode(bitmap).getText());
        }
        finally {
            // Disposing in finally releases the dialog even when decoding throws.
            dialog.dispose();
        }
    }
}
