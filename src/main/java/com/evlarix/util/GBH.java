/*
 * Wraps a GridBagLayout so a component can be placed with one call that gives its cell, span,
 * fill, weights and anchor. The constructor installs the layout on the container and replaces any
 * layout it had, so a GBH must exist before any add. Each add writes those values into one shared
 * GridBagConstraints and registers it for the component, while insets set once stay in force for
 * every later add. The String overloads build a JLabel and pass it to the Component add.
 */
package com.evlarix.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class GBH {
    /**
     * Private constructors limit Fill and Anchor values to the constants below, so only valid
     * GridBagConstraints codes reach add.
     */
    public static class Fill {
        public final int value;

        private Fill(int v) {
            value = v;
        }
    }

    public static class Anchor {
        public final int value;

        private Anchor(int v) {
            value = v;
        }
    }

    public static final Fill BOTH = new Fill(GridBagConstraints.BOTH);
    public static final Fill NONE = new Fill(GridBagConstraints.NONE);
    public static final Fill HORZ = new Fill(GridBagConstraints.HORIZONTAL);
    public static final Fill VERT = new Fill(GridBagConstraints.VERTICAL);
    public static final Anchor NORTH = new Anchor(GridBagConstraints.NORTH);
    public static final Anchor SOUTH = new Anchor(GridBagConstraints.SOUTH);
    public static final Anchor CENTER = new Anchor(GridBagConstraints.CENTER);
    public static final Anchor WEST = new Anchor(GridBagConstraints.WEST);
    public static final Anchor EAST = new Anchor(GridBagConstraints.EAST);
    public static final Anchor NW = new Anchor(GridBagConstraints.NORTHWEST);
    public static final Anchor NE = new Anchor(GridBagConstraints.NORTHEAST);
    public static final Anchor SW = new Anchor(GridBagConstraints.SOUTHWEST);
    public static final Anchor SE = new Anchor(GridBagConstraints.SOUTHEAST);

    GridBagLayout gbl = new GridBagLayout();
    /**
     * Shared by every add; fields that add never sets, such as insets and padding, carry over from
     * call to call.
     */
    GridBagConstraints gbc = new GridBagConstraints();
    Container container;

    public GBH(Container con) {
        this(con, null);
    }

    public GBH(Container con, int t, int l, int b, int r) {
        this(con, new Insets(t, l, b, r));
    }

    public GBH(Container con, Insets ins) {
        container = con;
        container.setLayout(gbl);
        // With null insets the constraints keep their default of zero on every side.
        if (ins != null) setInsets(ins);
    } // GBH()

    public Insets getInsets() {
        // Returns the shared Insets object itself, so changing its fields changes the gaps of
        // later adds.
        return gbc.insets;
    }

    public void setInsets(Insets ins) {
        gbc.insets = ins;
    }

    public Component add(int x, int y, int wx, int wy, Fill f, int sx, int sy,
            Anchor a, Component c) {
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = wx;
        gbc.gridheight = wy;
        gbc.fill = f.value;
        // Weights arrive as whole numbers; a weight of 0 gives the row or column no share of spare
        // space.
        gbc.weightx = sx;
        gbc.weighty = sy;
        gbc.anchor = a.value;
        gbl.setConstraints(c, gbc);
        container.add(c);

        return c;
    } // add()

    public JComponent add(int x, int y, int wx, int wy, Fill f, int sx, int sy,
            Anchor a, JComponent jc, String tooltip) {
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = wx;
        gbc.gridheight = wy;
        gbc.fill = f.value;
        gbc.weightx = sx;
        gbc.weighty = sy;
        gbc.anchor = a.value;
        gbl.setConstraints(jc, gbc);
        container.add(jc);

        // Set even when null, which clears any tooltip the component already had.
        jc.setToolTipText(tooltip);

        return jc;
    } // add()

    public JLabel add(int x, int y, int wx, int wy, Fill f, int sx, int sy,
            Anchor a, String label, int style, String tooltip) {

        JLabel jlabel = new JLabel(label);
        if (tooltip != null) {
            jlabel.setToolTipText(tooltip);
        }
        // Style 0, the value of Font.PLAIN, keeps the current font; any other style, such as
        // Font.BOLD, derives a font with that style.
        if (style != 0) {
            jlabel.setFont(jlabel.getFont().deriveFont(style));
        }
        add(x, y, wx, wy, f, sx, sy, a, jlabel);
        return jlabel;
    } // add() label

    public JLabel add(int x, int y, int wx, int wy, Fill f, int sx, int sy,
            Anchor a, String label, int style) {
        return add(x, y, wx, wy, f, sx, sy, a, label, style, null);
    }

    public JLabel add(int x, int y, int wx, int wy, Fill f, int sx, int sy,
            Anchor a, String label, String toolTipText) {
        return add(x, y, wx, wy, f, sx, sy, a, label, 0, toolTipText);
    }

    public JLabel add(int x, int y, int wx, int wy, Fill f, int sx, int sy,
            Anchor a, String label) {
        return add(x, y, wx, wy, f, sx, sy, a, label, 0);
    }
} // class GBH
