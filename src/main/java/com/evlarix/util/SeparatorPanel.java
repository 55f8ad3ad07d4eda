/*
 * Draws a coloured band with a one-pixel bottom line in the border colour, holding a styled label
 * and, when one is given, one more component to its right.
 */
package com.evlarix.util;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

public class SeparatorPanel extends JPanel {

    private JLabel label;
    
    public SeparatorPanel(String labelText, Color labelFg, int labelStyle, Color bgColor, Color bdColor,
            JComponent additionalComponent) {
        
        setOpaque(true);
        setBackground(bgColor);
        setBorder(new MatteBorder(0, 0, 1, 0, bdColor));
        
        GBH gbh = new GBH(this, new Insets(2, 2, 2, 2));

        label = new JLabel(labelText);
        label.setForeground(labelFg);
        label.setFont(label.getFont().deriveFont(labelStyle));
        
        // Both cells have weight 1, so the label and the extra component split spare width, and a
        // label alone takes all of it.
        gbh.add(0,0, 1,1, GBH.BOTH,  1,1, GBH.WEST, label);
        
        if (additionalComponent!=null) {
            gbh.add(1,0, 1,1, GBH.HORZ,  1,1, GBH.CENTER, additionalComponent);
        }
    }

    public void setLabelText(String text) {
        label.setText(text);
    }
}
