/*
 * Checked exception with a message, thrown by pattern compile, parse and match.
 */
package org.ellatec.seqmine.spam.regex;

public class RegexException extends Exception
{
  public RegexException(String message)
  {
    super(message);
  }
}
