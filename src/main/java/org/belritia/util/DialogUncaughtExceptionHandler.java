/*
 * Handles uncaught exceptions by logging them, showing a generic error dialog on the event
 * dispatch thread, and ending the process with exit status 1.
 */
package org.belritia.util;

import java.awt.KeyboardFocusManager;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class DialogUncaughtExceptionHandler
 implements Thread.UncaughtExceptionHandler, Runnable
{
  private Logger logger;
  
  public DialogUncaughtExceptionHandler()
  {
    logger = Logger.getLogger(getClass().getName());
  }
  
  @Override
  public void uncaughtException(Thread t, Throwable e)
  {
    try
    {
      logger.log(Level.SEVERE, String.format("Caught an exception in %s.  Exiting.", t), e);
      // The error dialog is passed to Swing.runOnEdt; the exit in the finally block runs even if
      // logging or scheduling throws.
      Swing.runOnEdt(this);
    }
    catch (Exception de)
    {
      // failures while reporting are ignored; the process exits regardless.
    }
    finally
    {
      System.exit(1);
    }
  }
  
  @Override
  public void run()
  {
    try
    {
    // The currently active window becomes the dialog's owner; when no window is active,
    // JOptionPane centres the dialog on the screen.
    JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
        "An error has occurred.  Please ask for assistance.",
        "Error",
        JOptionPane.ERROR_MESSAGE);
    }
    catch (Exception e)
    {
      // ignored; the process is exiting anyway.
    }
  }
}
