/*
 * Checked exception that only passes its message to Exception.
 */
package org.ellatec.seqmine.spam.data;

public class SpamException extends Exception
{
  public SpamException(String message)
  {
    super(message);
  }
}
