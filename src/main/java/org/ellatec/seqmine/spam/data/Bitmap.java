package org.ellatec.seqmine.spam.data;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class implements the bitmap structure.<br><br>
 * 
 * For a given item, it consists of a series of sections (BitmapSection class), each for one customer sequence.
 * 
 * @see BitmapSection
 * 
 */
public class Bitmap
{
  /** all bitmap sections, i.e. sections for all customer seqs containing a certain item.*/
  private ArrayList sections = new ArrayList();
  /**
   * addSection keeps this equal to the size of sections. Adding through getSections would leave it
   * stale.
   */
  private int numOfSections = 0;
  
  /** returns the array of all bitmap sections */
  public ArrayList getSections()
  {
    return sections;
  }
  
  /** returns the number of bitmap sections */ 
  public int getNumOfSections()
  {
    return numOfSections;
  }

  /**Adds a bitmap section.
   * @param section The bitmap section to be added*/
  public void addSection(BitmapSection section)
  {
    sections.add(section);
    numOfSections ++;
  }
  
  /** return a replica of this Bitmap */
  public Bitmap replicate()
  {
    // Each section is replicated, so a later AND or transform on the copy does not touch this
    // bitmap.
    Bitmap replica = new Bitmap();
    
    Iterator iter = sections.iterator();
    while (iter.hasNext())
    {
      replica.addSection(((BitmapSection)iter.next()).replicate());
    }
    
    return replica;
  }
  
  /** returns the absolute support */
  public int getAbsSupport()
  {
    int sup = 0;
    
    Iterator iter = sections.iterator();
    while (iter.hasNext())
    {
      // Each section contributes at most 1, so this counts customers containing the item, not
      // occurrences.
      sup += ((BitmapSection)iter.next()).getSupport();
    }
    
    return sup;
  }

  /** returns the relative support */
  public float getRelSupport()
  {
    // With no sections this is 0/0 in float, giving NaN.
    return ((float)getAbsSupport())/this.numOfSections;
  }
  
  /**
   * ANDs with the given bitmap b2. The number of bitmap sections should be of the same size.
   * @param b2 the bitmap to be ANDed with
   */
  public void AND(Bitmap b2)
  {
    // On a mismatch an error is printed and this bitmap is left unchanged.
    if (this.numOfSections != b2.getNumOfSections())
    {
      System.err.println("Inconsistent number of sections in bitmap AND()");
      return;
    }
    
    ArrayList b2Sections = b2.getSections();
    
    Iterator myIter = sections.iterator();
    Iterator b2Iter = b2Sections.iterator();
    
    // Sections are paired by position, so both bitmaps must list customers in the same order, as
    // process builds them.
    while (myIter.hasNext())
    {
      ((BitmapSection)myIter.next()).AND((BitmapSection)b2Iter.next());
    }
  }
  
  /**
   * Transforms the bitmap so as to represent extensions of seqs in the form of *item
   * @param minGap the minimum gap between the new item and the original items (>=0)
   * @param maxGap the maximum gap between the new item and the original items (>=0 or SpecialVal.infGapVal, if supporting unlimited gap is needed)
   */
  public void transform(int minGap, int maxGap)
  {
    Iterator myIter = sections.iterator();
    while (myIter.hasNext())
    {
      ((BitmapSection)myIter.next()).transform(minGap, maxGap);
    }
  }
  
  /** returns the maximum size of the sections */
  public int getMaxSectionSize()
  {
    // Returns 0 when there are no sections.
    int maxSize = 0;
    
    Iterator myIter = sections.iterator();
    while (myIter.hasNext())
    {
      int mySize = ((BitmapSection)myIter.next()).getSize();
      if (mySize > maxSize)
        maxSize = mySize;
    }
    return maxSize;
  }
  
  /** returns a string representation of the bitmap for printing*/
  public String toString()
  {
    StringBuffer buf =  new StringBuffer();
    
    Iterator iter = sections.iterator();
    while (iter.hasNext())
    {
      buf.append(((BitmapSection)iter.next()).toString());
    }
    
    return buf.toString();
    
  }

}
