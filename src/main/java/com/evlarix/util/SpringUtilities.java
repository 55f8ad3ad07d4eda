package com.evlarix.util;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Grid arrangements for containers that use SpringLayout.
 */
public class SpringUtilities {

    /**
     * Lays out the first rows x cols children of parent, row by row, as a grid in which each column
     * is as wide as its widest cell and each row as tall as its tallest. The grid starts at
     * (initialX, initialY), with xPad between columns and yPad between rows, and the parent is
     * sized to hold it.
     */
    public static void makeCompactGrid(Container parent, int rows, int cols,
            int initialX, int initialY, int xPad, int yPad) {
        // The parent must use SpringLayout; otherwise this cast throws ClassCastException.
        SpringLayout layout = (SpringLayout) parent.getLayout();

        Spring x = Spring.constant(initialX);
        for (int c = 0; c < cols; c++) {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++) {
                // Cells are taken row by row. With 3 columns, row 1 column 2 is child 5. Fewer
                // than rows*cols children throws.
                width = Spring.max(width, cell(layout, parent, r * cols + c).getWidth());
            }
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints constraints = cell(layout, parent, r * cols + c);
                constraints.setX(x);
                // Every cell in the column shares one width spring, so the column stays aligned as
                // its contents change size.
                constraints.setWidth(width);
            }
            // A trailing xPad follows the last column: initialX 6, widths 50 and 80, xPad 6 give
            // an east edge of 148.
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }

        Spring y = Spring.constant(initialY);
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++) {
                height = Spring.max(height, cell(layout, parent, r * cols + c).getHeight());
            }
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints constraints = cell(layout, parent, r * cols + c);
                constraints.setY(y);
                constraints.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }

        SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
        // These edges size the parent to the grid, padding included.
        parentConstraints.setConstraint(SpringLayout.EAST, x);
        parentConstraints.setConstraint(SpringLayout.SOUTH, y);
    }

    private static SpringLayout.Constraints cell(SpringLayout layout, Container parent, int index) {
        Component c = parent.getComponent(index);
        return layout.getConstraints(c);
    }
}
