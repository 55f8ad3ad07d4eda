package com.evlarix.device;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

/**
 * Finds and works the program's own windows in the GUI tests.
 */
class GuiHelper {

    /** Every component of that type below c, in the order they were added. */
    static <T extends Component> List<T> findAll(Container c, Class<T> type, List<T> found) {
        // Searches depth-first, with each child ahead of its own children. c itself is never
        // matched. Callers rely on this order for indexes.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                findAll((Container) child, type, found);
            }
        }
        return found;
    }

    static <T extends Component> T find(Container c, Class<T> type) {
        // Gives the first match. It throws IndexOutOfBoundsException when nothing matches.
        return findAll(c, type, new ArrayList<T>()).get(0);
    }

    static AbstractButton button(Container c, String text) {
        // Menu items are AbstractButtons too. The first exact text match wins.
        for (AbstractButton b : findAll(c, AbstractButton.class, new ArrayList<AbstractButton>())) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("No button " + text);
    }

    /**
     * Polls for up to 5 s. Only showing dialogs count, so a disposed dialog with the same title is
     * skipped.
     */
    static JDialog waitForDialog(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No dialog " + title);
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
        // Lets an action that waited on a modal dialog finish too.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
    }

    /** Clicks a button that opens a modal dialog, and returns that dialog. */
    static JDialog clickForDialog(final AbstractButton b, String title) throws InterruptedException {
        // invokeLater and not invokeAndWait: doClick does not return while the modal dialog it
        // opens stays up, so waiting here would hang.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
        return waitForDialog(title);
    }

    /** Server > Start... in the window, on localhost and that port. */
    static void startServer(JFrame window, final int port) throws Exception {
        // The first item of the first menu is Server > Start.
        final JDialog dialog = clickForDialog(window.getJMenuBar().getMenu(0).getItem(0), "Server Start");
        onEdt(new Runnable() {
            public void run() {
                // The dialog's first spinner takes the port.
                find(dialog, JSpinner.class).setValue(port);
            }
        });
        click(dialog, "Ok");
    }

    static void click(final Container c, final String text) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                button(c, text).doClick();
            }
        });
    }
}
