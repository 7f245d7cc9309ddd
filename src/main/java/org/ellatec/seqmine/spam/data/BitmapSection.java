package org.ellatec.seqmine.spam.data;

import java.util.ArrayList;

import org.ellatec.seqmine.common.SpecialVal;

/**
 * This class implements a section of the bitmap.<br><br>
 * 
 * A bitmap section consists of bits representing c's purchases of a particular item. The bits corresponds to the
 * transactions in which the items have been purchased.
 * 
 * @see Bitmap
 *
 */
public class BitmapSection
{
  private int cid;
  private int size;
  private boolean[] bits; 

  /** Constructs a bitmap section with a size and cid*/
  public BitmapSection(int _cid, int _size)
  {
    cid = _cid;
    size = _size;
    bits = new boolean[size];
  }
  
  /** returns the cid */
  public int getCid()
  {
    return cid;
  }
  
  /** returns the size of the bitmap section */
  public int getSize()
  {
    return size;
  }
  
  /** returns the bits */
  public boolean[] getBits()
  {
    return bits;
  }
  
  /**
   * returns a replica of this bitmap section.
   */
  public BitmapSection replicate()
  {
    // setBits copies values one by one, so the replica does not share the array with this section.
    BitmapSection replica = new BitmapSection(cid, size);
    
    replica.setBits(bits);
    return replica;
  }
  
  /**
   * Logical ANDs this bitmap section with another bitmap section. The result is written to this bitmap section.
   * @param bs2 The other bitmap section
   */
  public void AND(BitmapSection bs2)
  {
    // Mismatched sizes print an error and leave this section unchanged.
    if (bs2.getSize() != size)
    {
      System.err.println("ANDing bitmap section of different size");  
      return;
    }
       
    boolean[] bs2Bits = bs2.getBits();
    
    for (int i = 0; i < size; i++)
    {
      bits[i] = bits[i] && bs2Bits[i];
    }
    
  }
  
  /**
   * Transforms the bitmap so as to represent extensions of seqs in the form of *item
   * @param minGap the minimum gap between the new item and the original items (>=0)
   * @param maxGap the maximum gap between the new item and the original items (>=0 or SpecialVal.infGapVal, if supporting unlimited gap is needed)
   */
  public void transform(int minGap, int maxGap)
  {
    // Each invalid-argument case prints a message and returns with the bits untouched.
    if (maxGap < minGap && maxGap != SpecialVal.infGapVal)
    {
      System.err.println("Error: minGap should be <= maxGap");
      return;
    }
    
    if (minGap < 0)
    {
      System.err.println("Error: minGap must be >= 0");
      return;
    }
    
    if (maxGap < 0 && maxGap != SpecialVal.infGapVal)
    {
      System.err.println("Error: maxGap must be >=0 or SpecialVal.infGapVal if unlimited gap is required");
      return;
    }
    
    if (maxGap != SpecialVal.infGapVal)
    {
      // Positions are collected first, because bits are cleared in the same pass and then
      // refilled.
      ArrayList ones = new ArrayList();
      
      for (int i = 0; i < size; i++)
      {
        if (bits[i] == true)
          ones.add(new Integer(i));
        bits[i] = false;
      }
      
      for (int i = 0; i < ones.size(); i++)
      { 
        int position = ((Integer)ones.get(i)).intValue();
        // A one at p sets p+minGap+1 through p+maxGap+1, clipped to size. E.g. size 6, a one at 1,
        // minGap 0 and maxGap 1 set bits 2 and 3 only.
        for (int j = position + minGap + 1;j < position + maxGap + 2 && j < size;j++)
        {
          bits[j] = true;
        }
      }
    }
    else
    {
      // With an unlimited gap only the first set bit matters. Everything from firstOnePos+1+minGap
      // to the end becomes 1, e.g. 0100 with minGap 1 becomes 0001. With no set bit, all bits end
      // as 0.
      int firstOnePos = -1;
      for (int i = 0; i < size; i++)
      {
        if (bits[i] == true)
        {
          firstOnePos = i;
          bits[i] = false;
          break;
        }else{
          bits[i] = false;
        }
      }
      
      if (firstOnePos != -1)
      {
        for (int i = firstOnePos + 1;i < firstOnePos + 1 + minGap && i < size;i++)
        {
          bits[i] = false;
        }
        for (int i = firstOnePos + 1 + minGap; i < size; i++)
        {
          bits[i] = true;
        }
      }
    }
  }
      
  /** returns the support of this bitmap section, i.e. 1 or 0*/
  public int getSupport()
  {   
    // Returns 1 if any bit is set, else 0. An empty section gives 0.
    for (int i = 0; i < size; i++)
    {
      if (bits[i] == true)
        return 1;
    }
    return 0;
  }
  
  /** sets the bits to a new set of bits
   * @param newBits the new bits
   */
  public void setBits(boolean[] newBits)
  {
    if (newBits.length != size)
    {
      System.err.println("Size of bitmap section is inconsistent");
      return;
    }
    
    for (int i = 0; i < size; i++)
    {
      bits[i] = newBits[i];
    }
  }
  
  /**
   * Sets the bit at position pos
   * @param pos position
   * @param value true if the bit is set to 1
   */
  public void setBit(int pos, boolean value)
  {
    // pos must lie in 0..size-1, otherwise the array access throws.
    bits[pos] = value;
  }
  
  /** returns a string representation of the bitmap section for printing */ 
  public String toString()
  {
    StringBuffer buf = new StringBuffer("[");
    
    for (int i = 0; i < size; i++)
    {
      if (bits[i])
        buf.append("1");
      else
        buf.append("0");
    }
    
    buf.append("]");
    return buf.toString();
  }
}
