/*
 * Builds the whole dialog in the constructor: the text is encoded as a QR code image above a
 * centred label of the same text, with a Close button that disposes the dialog. The dialog is
 * sized by pack and centred on its owner when first opened.
 */
package com.evlarix.device;

import com.evlarix.util.GuiUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Modal dialog that shows a text, such as a device's URL, as a QR code with the text beneath it.
 */
public class QRcodeDialog extends JDialog {

    /**
     * Width and height in pixels of the square code image.
     */
    private static final int QR_CODE_SIZE = 250;

    public QRcodeDialog(Window owner, String title, String text) {
        super(owner, title, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JLabel code = new JLabel();
        code.setHorizontalAlignment(JLabel.CENTER);
        try {
            code.setIcon(new ImageIcon(MatrixToImageWriter.toBufferedImage(
                    new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE))));
        }
        catch (WriterException e) {
            // If encoding fails the dialog still opens, showing the error in place of the image.
            code.setText("Unable to make a QR code: " + e.getMessage());
        }

        JLabel textLabel = new JLabel(text, JLabel.CENTER);

        Box buttons = Box.createHorizontalBox();
        buttons.add(Box.createHorizontalGlue());
        buttons.add(new JButton(new AbstractAction("Close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }));

        Container cp = getContentPane();
        cp.add(code, BorderLayout.NORTH);
        cp.add(textLabel, BorderLayout.CENTER);
        cp.add(buttons, BorderLayout.SOUTH);
        // Packed before showing, so its size is known when it is centred on opening.
        pack();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // The listener removes itself, so centring happens only on the first open.
                removeWindowListener(this);
                GuiUtil.centreOnOwner(QRcodeDialog.this);
            }
        });
    }
}
