/*
 * Caps a Swing document's length by checking the length each insert or replace would leave before
 * passing it on. An edit that would go over the cap is dropped whole, not trimmed to fit.
 */
package org.belritia.caile.modules.flowline.util;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Rejects, with a beep, every edit that would make the document longer than the given number of
 * characters.
 */
public class DocumentSizeFilter extends DocumentFilter {
    private final int maxChars;

    public DocumentSizeFilter(int maxChars) {
        this.maxChars = maxChars;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
            throws BadLocationException {
        // A null string passes straight on. Otherwise, with a current length of 8, inserting 3
        // chars gives 11, which a cap of 10 refuses.
        if (string == null || fb.getDocument().getLength() + string.length() <= maxChars) {
            super.insertString(fb, offset, string, attr);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException {
        int added = text == null ? 0 : text.length();
        // The replaced span is subtracted first, so swapping 3 of 10 chars for 3 new ones leaves
        // 10 and passes a cap of 10.
        if (fb.getDocument().getLength() - length + added <= maxChars) {
            super.replace(fb, offset, length, text, attrs);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
