/*
 * Shows text in a read-only monospaced area under a titled separator, with Clear, a Follow
 * checkbox and any extra controls below. getPrintStream gives a stream whose bytes are gathered
 * into lines and appended on the Swing event thread, so any thread may print to it. With Follow
 * on, each appended line scrolls the view to the end.
 */
package com.evlarix.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class MessagesPanel extends JPanel {
    
    /**
     * Mirrors the checkbox and starts true to match it; writeString reads it on the event thread.
     */
    private boolean follow=true;
    
    final JCheckBox followTail = new JCheckBox("Follow", follow);

    private JButton clear = new JButton(new AbstractAction("Clear") {
        public void actionPerformed(ActionEvent e) {
            messages.setText("");
        }
    });

    private JTextArea messages = new JTextArea();
    /**
     * Field initialisers run top to bottom, so this must stay after messages and before
     * verticalScrollBar, or one of them would see null.
     */
    private JScrollPane scrollPane = new JScrollPane(messages,
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    private JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();

    private PrintStream printStream;
    
    public MessagesPanel(String title, Component...extraComponents) {
        super(new BorderLayout());
        
        messages.setFont(GuiUtil.createMonospacedFont(12));
        messages.setEditable(false);
        
        followTail.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                follow = followTail.isSelected();
            }
        });
        
        Box controls = Box.createHorizontalBox();
        controls.add(clear);
        controls.add(followTail);
        // A null array and null entries are skipped; the glue added after them keeps all controls
        // at the left.
        if (extraComponents!=null) {
            for (Component c : extraComponents) {
                if (c!=null) {
                    controls.add(c);
                }
            }
        }
        controls.add(Box.createHorizontalGlue());
        
        add(GuiUtil.createLabelSeparator(title),BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(controls, BorderLayout.SOUTH);
    }
    
    public PrintStream getPrintStream() {
        // Built once and cached, so all callers share one stream and one partial-line buffer.
        if (printStream==null) {
            OutputStream os = new OutputStream() {

                long lastWriteMillis = 0;
                
                StringBuilder sb = new StringBuilder();
                
                public void write(int b) throws IOException {
                    // A plain cast turns each byte into one char, so text is rebuilt one byte per
                    // character.
                    char ch = (char) b;
                    sb.append(ch);
                    if (ch=='\n') {
                        String toWrite = sb.toString();
                        sb = new StringBuilder();
                        writeString(toWrite);
                        lastWriteMillis = 0;
                    }
                    else {
                        // A pause is measured only when another byte arrives, and only from the
                        // previous byte: 'a' then 'b' 600 ms later flushes "ab", while a partial
                        // line with no later byte stays buffered.
                        long millisSinceLastWrite = 0;
                        if (lastWriteMillis>0) {
                            millisSinceLastWrite = System.currentTimeMillis() - lastWriteMillis;
                        }
                        // Flush a partial line once writes pause for more than 500ms
                        if (millisSinceLastWrite>500) {
                            String toWrite = sb.toString();
                            sb = new StringBuilder();
                            writeString(toWrite);
                            lastWriteMillis = 0;
                        }
                        else {
                            lastWriteMillis = System.currentTimeMillis();
                        }
                    }
                }
                
                private void writeString(final String s) {
                    // Off the event thread the same call is queued with invokeLater, so chunks
                    // from one thread still reach the area in write order.
                    if (SwingUtilities.isEventDispatchThread()) {
                        messages.append(s);
                        // Only chunks holding a newline scroll, so a flushed partial line does not
                        // move the view.
                        if (s.indexOf('\n')>=0 && follow) {
                            verticalScrollBar.setValue(verticalScrollBar.getMaximum());
                        }
                    }
                    else {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                writeString(s);
                            }
                        });
                    }
                }
            };
            printStream = new PrintStream(os);
        }
        return printStream;
    }

    public void setText(String string) {
        messages.setText(string);
    }
}
