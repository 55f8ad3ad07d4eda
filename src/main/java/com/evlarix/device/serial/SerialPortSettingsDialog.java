/*
 * Shows a modal dialog with one combo box per setting, preset from the given settings or from the
 * defaults when none are given. Ok copies the four selections into a fresh SerialPortSettings and
 * disposes the dialog; Cancel and the title-bar close both leave the result null. Because the
 * dialog is application-modal, making it visible blocks until it is disposed, and only then should
 * the caller read getEditedResult.
 */
package com.evlarix.device.serial;

import com.evlarix.util.GBH;
import com.evlarix.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class SerialPortSettingsDialog extends JDialog {
    
    private JComboBox baudRateCombo = new JComboBox(BaudRate.values());
    private JComboBox dataBitsCombo = new JComboBox(DataBits.values());
    private JComboBox stopBitsCombo = new JComboBox(StopBits.values());
    private JComboBox parityCombo = new JComboBox(Parity.values());

    private SerialPortSettings result = null;
    
    public SerialPortSettings getEditedResult() {
        return result;
    }
    
    private Action okAction = new AbstractAction("Ok") {
        public void actionPerformed(ActionEvent e) {
            result = new SerialPortSettings();
            // These casts hold because each combo was filled only with its own enum's constants.
            result.baudRate = (BaudRate) baudRateCombo.getSelectedItem();
            result.dataBits = (DataBits) dataBitsCombo.getSelectedItem();
            result.stopBits = (StopBits) stopBitsCombo.getSelectedItem();
            result.parity = (Parity) parityCombo.getSelectedItem();
            // Disposing ends the modal wait, so result is already set when the caller's setVisible
            // call returns.
            dispose();
        }
    };
    
    private Action cancelAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
            result = null;
            dispose();
        }
    };
    
    public SerialPortSettingsDialog(Window parentOwner, SerialPortSettings current) {
        super(parentOwner, "Port Settings", Dialog.ModalityType.APPLICATION_MODAL);
        
        if (current==null) {
            current = new SerialPortSettings();
        }
        
        baudRateCombo.setSelectedItem(current.baudRate);
        dataBitsCombo.setSelectedItem(current.dataBits);
        stopBitsCombo.setSelectedItem(current.stopBits);
        parityCombo.setSelectedItem(current.parity);
        
        JPanel gridPanel = new JPanel();
        // GBH keeps these insets of 2 on every side for all later adds, giving each cell a small
        // gap.
        GBH gbh = new GBH(gridPanel, 2, 2, 2, 2);
        int row;

        row=0; {
            // A String argument picks GBH's label overload. Labels sit right-aligned in column 0
            // with no weight, and each combo sits left-aligned in column 1 with weightx 1, so
            // spare width goes to column 1.
            gbh.add(0, row, 1,1, GBH.NONE, 0,0, GBH.EAST, "Baud Rate:");
            gbh.add(1, row, 1,1, GBH.NONE, 1,0, GBH.WEST, baudRateCombo);
        }
        
        row++; {
            gbh.add(0, row, 1,1, GBH.NONE, 0,0, GBH.EAST, "Data Bits:");
            gbh.add(1, row, 1,1, GBH.NONE, 1,0, GBH.WEST, dataBitsCombo);
        }
        
        row++; {
            gbh.add(0, row, 1,1, GBH.NONE, 0,0, GBH.EAST, "Stop Bits:");
            gbh.add(1, row, 1,1, GBH.NONE, 1,0, GBH.WEST, stopBitsCombo);
        }
        
        row++; {
            gbh.add(0, row, 1,1, GBH.NONE, 0,0, GBH.EAST, "Parity:");
            gbh.add(1, row, 1,1, GBH.NONE, 1,0, GBH.WEST, parityCombo);
        }
        
        row++; {
            Box buttons = Box.createHorizontalBox();
            buttons.add(new JButton(okAction));
            buttons.add(new JButton(cancelAction));
            
            Container cp = getContentPane();
            
            cp.add(gridPanel, BorderLayout.CENTER);
            cp.add(buttons, BorderLayout.SOUTH);
            
            // The title-bar close disposes the dialog without running either action, so result
            // stays null.
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            
            pack();
            
            addWindowListener(new WindowAdapter() {

                // Centring waits until the window opens, after pack has fixed its size; the
                // default divisor 3 puts a third of the owner's spare height above the dialog.
                public void windowOpened(WindowEvent we) {
                    GuiUtil.centreOnOwner(SerialPortSettingsDialog.this);
                }
            });
            
        }
        
    }
}
