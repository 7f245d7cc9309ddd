/*
 * Caps a text component's length by accepting an insertion only while the component holds at most
 * maxLength characters, then truncating the whole text back to its first maxLength characters.
 */
package org.belritia.util;

import javax.swing.JTextArea;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class TextLimitingDocument extends PlainDocument {
    private JTextComponent textComponent;
    private int maxLength;

    public TextLimitingDocument(JTextComponent textComponent, int maxLength) {
        super();
        this.maxLength = maxLength;
        this.textComponent = textComponent;

    }

    /**
     * Replaces the component whose text length is checked and truncated.
     */
    public void UpperCaseDocument(JTextArea field) {
        textComponent = field;
    }

    public void insertString(int offs, String text, AttributeSet a)
            throws BadLocationException {

    	// set the max length
    	if((text!=null) && (textComponent.getText().length()<=maxLength)){
                super.insertString(offs, text, a);

          // Truncation keeps the leading characters, so with maxLength 5, inserting "z" at offset
          // 0 into "abcde" yields "zabcd".
          if(textComponent.getText().length()>maxLength)
              textComponent.setText(textComponent.getText().substring(0,maxLength));
      }

      }
    }
