package org.ellatec.seqmine.spam.data;

/**
 * This class represents a customer, and defines customer's purchases.<br><br>
 * 
 * A customer can purchase a series of transactions (Itemset). Each transaction contains one or more items. 
 * Note that a customer's purchases can be represented just by a series of transactions (Itemset). However, to accord with the notion of customer, we
 * still define a Customer class.
 * 
 *
 */
public class Customer
{
  private int cid; /** cid - customer ID */
  private Sequence seq; /** s - the series of transactions and the items in each transaction*/
  
  /** Constructs a customer with a cid
   * @param _cid the customer's ID
   */
  public Customer(int _cid)
  {
    cid = _cid;
    // The sequence is named after the ID given here, and setCid does not rename it.
    seq = new Sequence(String.valueOf(_cid));
  }
  
  /** returns the customer's ID */
  public int getCid()
  {
    return cid;
  }
  
  /** sets the customer's ID 
   * @param _cid customer's ID
   * */
  public void setCid(int _cid)
  {
    cid = _cid;
  }
  
  /** returns the customer's purchases */  
  public Sequence getSeq()
  {
    return seq;
  }
  
  /**
   * adds a transaction (a list of items) to the customer's purchases
   * @param items An array of items in the transaction
   */
  public void purchase(String[] items)
  {
    Itemset newItemset = new Itemset();
    for (int i = 0; i < items.length; i++) newItemset.addItem(items[i]);
    // An empty array adds no itemset.
    if (items.length != 0) seq.addItemset(newItemset);
  }
  
  /**
   * adds items to transaction <code>transId</code>. If transaction <code>transId</code> does not exist, it creates it.
   * @param item The items to be added to transaction <code>transId</code>.
   * @param transId The n_th transaction.
   */
  public void purchase(String item, int transId)
  {
    // transId is 1-based. If no itemset exists at that position, including transId 0 or below, the
    // exception path appends a new itemset at the end instead. E.g. transId 5 with two itemsets
    // becomes the third.
    try{
      Itemset is = (Itemset)seq.getSeq().get(transId -1);
      is.addItem(item);
      seq.getSeq().set(transId -1, is); 
    }catch(Exception e){
      Itemset newIs = new Itemset();
      newIs.addItem(item);
      seq.addItemset(newIs);
    }
  }
  
  /**
   * adds a transaction, represented by an itemset, to the customer's purchases
   * @param itemset The transaction represented by an itemset
   */
  public void purchase(Itemset itemset) 
  {
    seq.addItemset(itemset);
  }
  
  /**
   * adds an item to the customer's purchases. It is equivalent to purchase a transaction with a single item.
   * @param item The item to be purchased
   */
  public void purchase(String item)
  {
    Itemset newItemset = new Itemset();
    newItemset.addItem(item);
    seq.addItemset(newItemset);
  }
  
  /** returns a string representation of the customer for printing */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(cid);
    buf.append(":\t");
    buf.append(seq.toString());
    return buf.toString();
  }
}
