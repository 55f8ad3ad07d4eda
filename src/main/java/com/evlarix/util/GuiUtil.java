/*
 * Gathers static Swing helpers for start-up, window placement and small widgets. The OS checks
 * read the os.name property once and cache the answer. Placement works from the spare space of the
 * owner or the screen, with a divisor for the vertical share that defaults to 3, so windows sit
 * above centre. The separator overloads all end in the six-argument form that builds a
 * SeparatorPanel, and initLookAndFeel installs the platform look and can also install an
 * error-dialog handler for uncaught exceptions.
 */
package com.evlarix.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Provides useful functions for dealing with Swing-based GUIs.
 */
public class GuiUtil {

    /**
     * Null means not yet checked; the first call fills it and later calls return the cached
     * answer.
     */
    private static Boolean isMac = null;
    private static Boolean isWindows = null;

    public static boolean isMacintosh() {
        if (isMac == null) {
            isMac = System.getProperty("os.name").startsWith("Mac");
        }
        return isMac;
    }
    
    public static boolean isMicrosoftWindows() {
        if (isWindows==null) {
            isWindows =  System.getProperty("os.name").startsWith("Windows");
        }
        return isWindows;
    }

    public static void centreOnOwner(final Window me) {
        centreOnOwner(me, 3);
    }

    public static void centreOnOwner(final Window me, final int hdiv) {
        Window parent = me.getOwner();
        if (parent == null) {
            centreOnScreen(me, hdiv);
        }
        else {
            Dimension parentSize = parent.getSize();
            // Offsets are clamped at 0, so a window larger than its owner is pinned to the owner's
            // top-left corner. With divisor 3, an owner 900 high and a window 300 high give dy =
            // 600 / 3 = 200, which leaves 400 below.
            int dx = Math.max(0, (parentSize.width - me.getWidth()) / 2);
            // A divisor above 2 places the window above the centre
            int dy = Math.max(0, (parentSize.height - me.getHeight()) / hdiv);
            Point loc = parent.getLocation();

            me.setLocation(loc.x + dx, loc.y + dy);
        }
    }

    public static void centreOnScreen(final Window me) {
        centreOnScreen(me, 3);
    }

    /**
     * A null window is ignored; hdiv must not be 0, because the integer division would throw
     * ArithmeticException.
     */
    public static void centreOnScreen(final Window me, final int hdiv) {
        if (me != null) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            me.setLocation(Math.max(0, (screenSize.width - me.getWidth()) / 2),
                    Math.max(0, (screenSize.height - me.getHeight()) / hdiv));
        }
    }

    public static Font createMonospacedFont(int size) {
        // Windows gets a named console font; elsewhere the logical MonoSpaced family maps to the
        // platform's fixed-width font.
        if (isMicrosoftWindows()) {
            return new Font("Lucida Console", Font.PLAIN, size);
        }
        return new Font("MonoSpaced", Font.PLAIN, size);
    }

    public static JComponent createHorizontalRule(Color color, int height) {
        JPanel panel = new JPanel();
        Border line = BorderFactory.createLineBorder(color);
        panel.setBorder(line);
        // The new panel has not been laid out, so getWidth gives 0 and only height sets a real
        // preferred size.
        Dimension d = new Dimension(panel.getWidth(), height);
        panel.setSize(d);
        panel.setPreferredSize(d);
        panel.setBackground(color);
        return panel;
    }

    public static SeparatorPanel createLabelSeparator(String text) {
        return createLabelSeparator(text, null);
    }
    
    /**
     * 
     * @param text the text for the bold label
     * @param additionalComponent an optional component placed beside the label
     * @return a separator panel with the label.
     * @see #createLabelSeparator(String, Color, int, Color, Color)
     */
    public static SeparatorPanel createLabelSeparator(String text, JComponent additionalComponent) {
        // These defaults give a bold dark-gray label on a light-gray band with a gray bottom line.
        return createLabelSeparator(text, Color.DARK_GRAY, Font.BOLD, Color.LIGHT_GRAY, Color.GRAY,
                additionalComponent);
    }

    public static SeparatorPanel createLabelSeparator(String text, Color labelFg, int labelStyle,
            Color bgColor, Color bdColor) {
        return createLabelSeparator(text, labelFg, labelStyle, bgColor, bdColor, null);
    }

    public static SeparatorPanel createLabelSeparator(String text, Color labelFg, int labelStyle,
            Color bgColor, Color bdColor, JComponent additionalComponent) {
        return new SeparatorPanel(text, labelFg, labelStyle, bgColor, bdColor, additionalComponent);
    }

    public static void beep() {
        Toolkit.getDefaultToolkit().beep();
    }

    public static Window getOwnerWindow(Component c) {
        Window result = null;

        // The search starts at the parent, so a Window passed in is not returned for itself; a
        // top-level window or a null component gives null.
        Container p = (c == null) ? null : c.getParent(); // getParent() will be null for JFrame
        while (p != null) {
            if (p instanceof Window) {
                result = (Window) p;
                break;
            }
            p = p.getParent();
        }
        return result;
    }

    /**
     * An Exception handler that displays a dialog to inform any user of an unexpected error.
     */
    public static final Thread.UncaughtExceptionHandler DEFAULT_UNCAUGHT_EXCEPTION_HANDLER = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread t, Throwable ex) {
            // The report is built in a StringWriter, printed to standard error and then shown in a
            // modal error dialog with no parent.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("Uncaught exception in " + t);
            pw.println("=============");
            ex.printStackTrace(pw);
            pw.close();

            String message = sw.toString();
            System.err.println(message);
            JOptionPane.showMessageDialog(null, // No parent
                    message, "Unexpected Error - Please report to IT Support",
                    JOptionPane.ERROR_MESSAGE);
        }
    };

    public static void initLookAndFeel() {
        initLookAndFeel(false);
    }

    public static void initLookAndFeel(boolean useDefaultUncaughtExceptionHandler) {
        initLookAndFeel(useDefaultUncaughtExceptionHandler ? DEFAULT_UNCAUGHT_EXCEPTION_HANDLER
                : null);
    }
        /**
         * Initialise the Look and Feel of the current platform.
         * If the uceh / Uncaught Exception Handler parameter is non-null, it is used as the 
         * default Uncaught Exception Handler.
         */
	public static void initLookAndFeel(Thread.UncaughtExceptionHandler uceh) {
		try {
		    // Loads the platform look-and-feel class by name and installs an instance; components
		    // built before this call keep their old look, so call it before building any GUI.
		    UIManager.setLookAndFeel( (LookAndFeel) Class.forName(UIManager.getSystemLookAndFeelClassName()).newInstance());
		} catch (Exception e) {
		    // Any failure is only printed, and the current look and feel stays in place.
		    System.err.println("initLookAndFeel: "+e.getMessage());
		}
		
		if (uceh != null) {
		    Thread.setDefaultUncaughtExceptionHandler(uceh);
		}
	}
}
