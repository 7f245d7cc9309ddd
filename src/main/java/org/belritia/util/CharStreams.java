package org.belritia.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

/**
 * Utilities for working with char streams.
 */
public final class CharStreams
{
  private CharStreams()
  {
    // Uninstantiable.
  }

  /**
   * Reads chars from the reader into the buffer array {@code b} until the
   * whole buffer is filled, end of file is detected, or an exception is thrown.
   * 
   * @param b the buffer into which the data is read
   * 
   * @throws EOFException if the Reader reaches the end before reading all of
   *         the data
   * @throws IOException if an I/O error occurs
   */
  public static void readFully(Reader in, char b[]) throws IOException
  {
    // The whole buffer is filled. An empty array returns immediately.
    readFully(in, b, 0, b.length);
  }

  /**
   * Reads {@code len} chars from the input.
   * 
   * @param b the buffer into which the data is read
   * @param off an int specifying the offset into the data
   * @param len an int specifying the number of chars to read
   * 
   * @throws EOFException if the Reader reaches the end before reading all of
   *         the data
   * @throws IOException if an I/O error occurs
   */
  public static void readFully(Reader in, char b[], int off, int len)
      throws IOException
  {
    int charsRead;
    // A Reader may return fewer chars than asked for, so the loop continues until len reaches 0.
    // For example, with len 10 a read of 4 leaves off 4 and len 6 for the next call. A len of 0 or
    // less reads nothing.
    while(len > 0)
    {
      charsRead = in.read(b, off, len);
      if(charsRead == -1)
      {
        throw new EOFException();
      }
      off += charsRead;
      len -= charsRead;
    }
  }

  /**
   * Skips exactly {@code n} chars of input.
   * 
   * @param n chars to skip
   * 
   * @throws EOFException if it reaches EOF before skipping all the chars.
   * @throws IOException if an I/O error occurs.
   */
  public static void skipFully(Reader in, long n) throws IOException
  {
    // A count of zero or less skips nothing.
    while(n > 0)
    {
      long skipped = in.skip(n);
      // A skip can return 0 before the end, so a single read decides between progress and EOF.
      if(skipped == 0)
      {
        // read one char instead
        int c = in.read();
        if(c == -1)
        {
          throw new EOFException();
        }
        n--;
      }
      else
      {
        n -= skipped;
      }
    }
  }

}
