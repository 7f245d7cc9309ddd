package org.ellatec.seqmine.spam.data;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;

/**
 * This class implements the bitmap-transformed dataset.<br><br>
 * 
 * Each dataset has a set of items, each of which is represented by a bitmap structure. The dataset also has a group of customers, each
 * of which is represented by a customer class.
 * 
 */
public class Dataset
{
  /** Default column delimiter. Whitespace and commas. */
  public static String defColDelimRX = "[,\\s]";

  /** A group of customers representing the dataset*/  
  private ArrayList sequences = new ArrayList();
  
  /** The items in the dataset */
  ArrayList items = new ArrayList();
  
  /** Items that have been hidden */
  HashSet hiddenItems;

  /** A dictionary of items and the bitmap corresponding to each of them*/
  private HashMap itemMap = new HashMap();
  
  /** Whether the dataset has been processed properly! */
  private boolean processed;

  /** Initializes an empty dataset */
  public Dataset()
  {
    hiddenItems = new HashSet();
    processed = false;
  }
  
  /**
   * Customers are added without calling process(), so isProcessed stays false until it is called.
   */
  public Dataset(Customer[] custs){
  	this();
  	for(int i=0; i<custs.length; i++){
	  sequences.add(custs[i]);
  	}
  }

  	public boolean load(String inFileStr) throws ELLATECException, IOException {
	    // Assumes the default format.
	    return loadEvents(inFileStr, Dataset.defColDelimRX);
  	}
  	
  public boolean load(org.ellatec.data.Dataset data) throws ELLATECException, IOException{
  	
  	// Tracks the IDs used so far, to keep customer IDs distinct.
  	HashSet<Integer> seqIDs = new HashSet<Integer>();
  	
  	for (org.ellatec.data.Sequence curSeq : data) {
  		// SPAM needs integer IDs
  		Customer curCust = curSeq.toSPAMCustomer();

  		// in case assigned seq id's are not unique (e.g., if some where already integers)
  		Random randNumGen;
  		int randTries = 0, seqNum;
  		// On a clash, a random ID in 1,000,000,000..1,999,999,999 is tried, up to 1000 times. That
  		// range stays below Integer.MAX_VALUE. If every try clashes, the customer is still added
  		// with a repeated ID.
  		while (seqIDs.contains(new Integer(curCust.getCid())) && (randTries < 1000)) {
  			randNumGen = new Random();
      		seqNum = 1000000000 + randNumGen.nextInt(1000000000);
      		curCust.setCid(seqNum);
      		randTries++;
  		}
  		
      	addCustomer(curCust);
      	seqIDs.add(curCust.getCid());
  	}
  	
  	Debug.println(getSize() + " sequences loaded into SPAM-formatted dataset.", Debug.verboseLevel);
  	    
    Debug.println("SPAM-formatted dataset pre-processing.", Debug.verboseLevel);
    process();

  	return true;
  }
 	
  	
	/**
	 * Load an SDB file
	 * @param inFileStr full path to input
	 * @param headRows number of header rows to skip
	 * @param colSepRX
	 * @param evSepRX
	 * @param itemSepRX
	 * @param idCol
	 * @param seqCol
	 * @param lineConstraint
	 * @return
	 * @throws ELLATECException
	 * @throws IOException
	 */
	public boolean loadSeqs(String inFileStr, int headRows, String colSepRX, String evSepRX, String itemSepRX, int idCol, int seqCol, Constraint<String[]> lineConstraint) throws ELLATECException, IOException
	{
		BufferedReader reader = new BufferedReader(new FileReader(inFileStr));
		try {
			
			int custID;
			String seqStr, itemsStr;
			String[] seq, items, columns;
			// lineNum also counts header rows, so messages refer to file lines.
			int lineNum = 0;
	    
			// Skip the given number of header rows
			for(int r=0; r<headRows; r++){
				reader.readLine();
				lineNum++;
			}
    
			Customer curCust;
			String aLine = reader.readLine();
    
			lineNum++;
			while (aLine != null) {
				columns = aLine.split(colSepRX);
				if (columns.length <= Math.max(idCol, seqCol)) {
					throw new ELLATECException("Invalid input file: Not enough columns in line " + lineNum);
				}
      
				// Rows failing the constraint are skipped and never become customers.
				if (lineConstraint.check(columns)) {
					// -- customer's ID
					custID = Integer.parseInt(columns[idCol]);
					curCust = new Customer(custID);
	  
					Debug.println("Line " + lineNum + " (ID: " + custID + ") meets constraint.", Debug.verboseLevel);
	  
					seqStr = columns[seqCol];
					seq = seqStr.split(evSepRX);
    	    
					// -- for each event
					for (int ev = 0; ev < seq.length; ev++) {
						// Event positions become 1-based transaction numbers, matching
						// purchase(item, transId).
						int transID = ev + 1;
						itemsStr = seq[ev];
						// An empty item separator treats the whole event string as one item.
						if (!itemSepRX.isEmpty()) {
							// - multiple items per event
							items = itemsStr.split(itemSepRX);
							for (int it = 0; it < items.length; it++) {
								curCust.purchase(items[it], transID);
							}
						} else {
							// - single item per event
							curCust.purchase(itemsStr, transID);
						}
					}
					addCustomer(curCust);
				}
				
	            aLine = reader.readLine();
	            lineNum++;
			}
       
			// Report number of customers read.
			Debug.println(this.sequences.size() + " sequences loaded into dataset.", Debug.normalLevel);
				
			Debug.println("Dataset processing", Debug.normalLevel);
			process();
			return true;
		}
		catch (IOException e) {
			throw e;
		}
		finally {
			reader.close();
		}
	}

  public boolean loadEvents(String inFileStr, String colSepRX) throws ELLATECException, IOException
  {
    BufferedReader reader = new BufferedReader(new FileReader(inFileStr));
    try {
    
      // Fixed row layout: customer ID, transaction number, then items.
      int idCol = 0;
      int transCol = 1;
      int evStartCol = 2;
      
      Customer currCust = null;
          
      String aLine = reader.readLine();
      while (aLine != null) {
        String[] columns = aLine.split(colSepRX);
        if (columns.length < Math.max(Math.max(idCol, transCol), evStartCol)) {
          throw new ELLATECException("Invalid input file.");
        }
        
        int custId = Integer.parseInt(columns[idCol]);
        int transId = Integer.parseInt(columns[transCol]);

        // Rows of one customer must be adjacent. An ID that reappears later starts a second
        // customer with the same ID.
        if (currCust == null || currCust.getCid() != custId) {
          // it's a different customer, log the current one, create a new one
          if (currCust != null) addCustomer(currCust);
          currCust = new Customer(custId);
        }
        
        for (int x = evStartCol; x < columns.length; x++) {
          String item = columns[x];
          currCust.purchase(item, transId);
        }
        aLine = reader.readLine();
      }
      
      if (currCust != null) addCustomer(currCust); // log the last one we created, since we haven't logged it yet.
      
      Debug.println("Dataset processing", Debug.normalLevel);
      process();
      return true;
    }
    catch (IOException e) {
      throw e;
    }
    finally {
      reader.close();
    }
  }

  /**
   * adds a customer to the dataset and marks the dataset as not processed.
   * @param cust The new customer to be added to the dataset
   */
  public void addCustomer(Customer cust)
  {
    sequences.add(cust);
    // Any addition invalidates the bitmaps until process() runs again.
    processed = false;
  }
  
  /** returns replicas of the sequences of all customers */
  public ArrayList<Sequence> toSequences()
  {
    ArrayList<Sequence> seqs = new ArrayList<Sequence>();
    
    Iterator<Customer> custIter = sequences.iterator();
    while (custIter.hasNext())
    {
      Sequence curSeq = custIter.next().getSeq().replicate();
      seqs.add(curSeq);
    }
    
    return seqs;
  }
  
  /**
   * A method to handle pre-processing of SPAM bitmaps. Performs some data structure optimization, defines our item structure, etc. 
   */
  public void process()
  {
    // First pass collects distinct items in first-seen order. itemMap serves as a set here, and
    // the second pass replaces its placeholder values with bitmaps.
    Iterator iter = sequences.iterator();
    
    while (iter.hasNext())
    {
      Customer cust = (Customer)iter.next();
      Sequence seq = cust.getSeq();
      
      Iterator iter2 = seq.getSeq().iterator();
      while (iter2.hasNext())
      {
        Itemset itemset = (Itemset)iter2.next();
        Iterator iter3 = itemset.getItems().iterator();
        
        while (iter3.hasNext())
        {
          String item = (String)iter3.next();
          // Because itemMap entries persist, running process again does not duplicate items.
          if (itemMap.get(item) == null)
          {
            items.add(item);
            itemMap.put(item, "");  //for convenience of checking the existence of the item        
          }
        } 
      }
    }
    
    // Second pass builds one bitmap per item, with one section per customer in sequences order, so
    // all bitmaps line up for Bitmap.AND. A customer with no itemsets gets a size-0 section.
    Iterator iter_item = items.iterator();
    while (iter_item.hasNext())
    {
      String item = (String)iter_item.next();
      
      Bitmap item_bitmap = new Bitmap();
      
      Iterator iter_cust = sequences.iterator();
      while (iter_cust.hasNext())
      {
        Customer cust = (Customer)iter_cust.next();
        Sequence seq = cust.getSeq();
        ArrayList itemsets = seq.getSeq();
        
        BitmapSection bs = new BitmapSection(cust.getCid(),itemsets.size());
        
        for (int i = 0; i < itemsets.size(); i++)
        {
          bs.setBit(i, ((Itemset)itemsets.get(i)).contain(item));
        }
        
        item_bitmap.addSection(bs);
      }
      
      itemMap.put(item, item_bitmap);
    }
    
    processed = true;
    
    System.gc();
  }

  public boolean isProcessed()
  {
    return processed;
  }
    
  /**
   * returns the bitmap corresponding to an item. The support of the bitmap is equal
   * to the object's support in the ENTIRE dataset.
   * @param item the item
   */
  public Bitmap getBitmap(String item)
  {
    // Returns null for an item that process() never saw.
    return (Bitmap)itemMap.get(item);
  }
  
  /** returns the items in the dataset */
  public ArrayList getItems()
  {
	// Hidden items are filtered out only here; getBitmap still returns their bitmaps.
	ArrayList legalList = new ArrayList();
	for(int i=0; i<items.size(); i++){
	  if(!hiddenItems.contains(items.get(i))){
	  	legalList.add(items.get(i));
	  }
	}
    
    return legalList;
  }
  
  public void setHiddenItems(HashSet hi){
    hiddenItems = hi;
  }
  
  /** returns the number of customers in the dataset */
  public int getSize()
  {
    return sequences.size();
  }
  
  /** returns a string representation of the bitmaps for printing */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    
    Iterator iter = items.iterator();
    while (iter.hasNext())
    {      
      String item = (String)iter.next();
      buf.append("{" + item + "}\t");
      Bitmap bitmap = (Bitmap)itemMap.get(item);
      buf.append(bitmap.toString());
      buf.append("\n");
    }
  
   // An empty buffer means no items were collected, which is the case before process() runs.
   if (buf.length()==0)
      return "Dataset not processed yet";
   else
      return buf.toString();
  }
}
