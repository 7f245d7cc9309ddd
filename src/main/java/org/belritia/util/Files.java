/*
 * Deletes directory trees recursively, using Java's File API. deleteDirectory empties a directory
 * through cleanDirectory and then removes it. cleanDirectory calls deleteDirectory on each
 * subdirectory, so the two methods recurse until whole subtrees are gone.
 */
package org.belritia.util;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

public final class Files
{
  private Files()
  {
    // utility class
  }
  
  public static void deleteDirectory(File dir) throws IOException
  {
    // A missing directory is treated as already deleted.
    if (!dir.exists()) {
        return;
    }

    cleanDirectory(dir);
    // The directory can be removed only after cleanDirectory has emptied it.
    if (!dir.delete()) {
        throw new IOException("unable to delete directory: " + dir);
    }
  }

  /**
   * Throws IllegalArgumentException when dir is missing or not a directory. It stops with an
   * IOException at the first entry it cannot delete, leaving the entries already removed deleted.
   */
  public static void cleanDirectory(File dir) throws IOException{
    Preconditions.checkArgument(dir.exists(), "%s does not exist", dir);
    Preconditions.checkArgument(dir.isDirectory(), "%s is not a directory", dir);

    File[] files = dir.listFiles();
    // listFiles returns null on an I/O error, and that case is reported as an IOException.
    if (files == null) {
      throw new IOException("unable to list contents of directory " + dir);
    }

    if (!dir.exists()) {
      throw new IllegalArgumentException(dir + "does not exist");
    }
    else {
      for (File file : files) {
        if (file.isDirectory()) {
          deleteDirectory(file);
        }
        else {
          if (!file.delete()) {
            throw new IOException("unable to delete file: " + file);
          }
        }
      }
    }
  }
}
