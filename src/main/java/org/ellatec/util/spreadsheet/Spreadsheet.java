package org.ellatec.util.spreadsheet;

import com.google.common.collect.HashBasedTable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.ellatec.datatools.utils.Debug;

/*******************************************************************************
 * 
 * Spreadsheet is a class for load, manipulating, and writing out data tables (with arbitrary keys) which may have incomplete data
 * and/or come from multiple files.
 * 
 ******************************************************************************/
public class Spreadsheet
{
	protected int				colForRowID		= DEFColForRowID;	// the column if any (-1 for none) to use as the row ID
	protected HashMap<Integer, String>	colKeyMap		= new HashMap<Integer, String>();	// if null/"", gets it from the header
																// row, or
																// a null header ID results in the column index number as the
																// column key
	protected HashBasedTable<String, String, String>	table			= HashBasedTable.create();			// holds the actual
																												// data, rows
																												// are
																												// rows, col header
																												// values
																												// are columns, row
																												// "id" values are
																												// the row "keys"
																												// (and
																												// are the same as
																												// the original
																												// input file's
																												// row ids), and
																												// all data is
																												// stored (and
																												// later returned)
																												// as Strings
																												// (any
																												// conversions
																												// happen when
																												// used)
	// DEFAULT PARAMETER:
	protected static String		DEFStrColSepRX			= ",";
	// DEFAULT PARAMETER:
	protected static String		DEFStrOutColSep			= ",";
	// DEFAULT PARAMETER: if colForRowID is >=0, loads the values from each
	// column in DEFColForRowID(th) column of the file as hashes keys for row
	// "ids"
	// to use an auto ID for each row, set DEFColForRowID <0
	protected static int		DEFColForRowID			= 0;							// starts with 0 (first) column
	// DEFAULT PARAMETER: the row of the file whose values are used as
	// keys for column headers; columns without a header are keyed by column
	// number (aka index)
	protected static int		DEFRowForColID			= 0;
	// DEFAULT PARAMETER: default empty value String
	protected static String		DEFEmptyValStr			= "";
	// DEFAULT PARAMETER: default column key to use for the "filename" col
	protected static String		DEFFilenameColID		= "Filename";								// no spaces!
	// DEFAULT PARAMETER: default key prefix seperator (allows you to easily
	// distinguish prefixed keys from un-prefixed ones)
	protected static String		DEFKeyPrefixSep		= ".";
	
	
	public Spreadsheet()
	{
		table = HashBasedTable.create();
		colKeyMap = new HashMap<Integer, String>();
		colForRowID = DEFColForRowID;
	}
	
	public static Spreadsheet createFromFile(final File file) throws IOException
	{
		final Spreadsheet ss = new Spreadsheet();
		// The boolean result is dropped, so a missing or unopenable file yields an empty
		// Spreadsheet instead of an error.
		ss.loadFromFile(file);
		return ss;
	}
	
	public static Spreadsheet createFromFile(final File file, final String colSepRX, final boolean ignoreIncompleteLines,
			final boolean ignoreFilesNoHdr, final boolean keysToLC, final int headRows, final int headRowIndex,
			final int colForRowID, final boolean addFilenameCol, final boolean addFilePrefixToCols) throws IOException
	{
		final Spreadsheet ss = new Spreadsheet();
		ss.loadFromFile(file, colSepRX, ignoreIncompleteLines, ignoreFilesNoHdr, keysToLC, headRows, headRowIndex, colForRowID,
				addFilenameCol, addFilePrefixToCols);
		return ss;
	}
	
	// gets the column key based on the column index (0 based), returning
	// the index as the key if it isn't found
	protected String getColKey(final int column)
	{
		String key = colKeyMap.get(column);
		// Missing or empty header keys fall back to the decimal column index, e.g. column 3
		// becomes "3".
		if (key == null || key.isEmpty()) key = "" + column;
		return key;
	}
	
	// gets the row key based on the columns value (and the colForRowID index)
	protected String getRowKey(final String[] line)
	{
		String id = "";
		
		// A row key comes from column colForRowID only when that column exists in the split line.
		// Otherwise the row gets a random UUID, so it never merges with rows from other lines or
		// files. With colForRowID = 2, the line "a,b" splits into 2 fields and gets a UUID.
		if (colForRowID >= 0 && line.length > colForRowID)
			id = line[colForRowID];
		else
			// just get a random row "id" if one couldn't be found
			id = UUID.randomUUID().toString();
		
		return id;
	}
	
	// adds al the values from the passed table to this table, if overwrite is
	// true, overwrites any values currently in the table, if false, then values
	// are only added if there currently isn't a value for that row,col location
	public void addAll(final Spreadsheet ss, final boolean overwrite)
	{
		if (!overwrite)
		{
			// Snapshots of the source key sets. Every row-by-column pair is checked, and pairs the
			// source has no value for (get returns null) are skipped.
			final List<String> colKeys = new ArrayList<String>(ss.table.columnKeySet());
			final List<String> rowKeys = new ArrayList<String>(ss.table.rowKeySet());
			for (final String curRow : rowKeys)
				for (final String curCol : colKeys)
					if (!table.contains(curRow, curCol))
					{
						final String curVal = ss.table.get(curRow, curCol);
						if (curVal != null) table.put(curRow, curCol, curVal);
					}
		}
		else table.putAll(ss.table);
	};
	
	public boolean loadFromFile(final File file) throws IOException
	{
		// just call loadFromFile with default values
		return loadFromFile(file, DEFStrColSepRX, false, false, false, DEFRowForColID + 1, DEFRowForColID, DEFColForRowID, false,
				false);
	}
	
	public boolean loadFromFile(final File file, String colSepRX, final boolean ignoreIncompleteLines,
			final boolean ignoreFilesNoHdr, final boolean keysToLC, final int headRows, final int headRowIndex,
			final int colForRowID, final boolean addFilenameCol, final boolean addFilePrefixToCols) throws IOException
	{
		// NOTE: rows and columns found in subsequent files with the same row and col ID
		// values as previously found rows/columns will override the old ones!
		
		if (file == null) return false;
		
		final String filename = file.getName();
		
		if (!file.exists())
		{
			// A missing file returns false rather than throwing; only read failures after opening
			// propagate as IOException.
			Debug.println("WARNING: File \"" + filename + "\" does not exist, so nothing loaded into Spreadsheet.", Debug.normalLevel);
			return false;
		}
		
		// clear any pre-existing col key headers
		colKeyMap = new HashMap<Integer, String>();
		
		// Stored on the instance because getRowKey reads the field, not this parameter.
		this.colForRowID = colForRowID;
		
		// checks the colSepRX (column separator Regex)
		if (colSepRX == null || colSepRX.isEmpty()) colSepRX = DEFStrColSepRX;
		
		BufferedReader reader = null;
		
		try
		{
			reader = new BufferedReader(new FileReader(file));
		}
		catch (final FileNotFoundException e)
		{
			Debug.println(
					"WARNING: File \"" + filename + "\" could not be opened for reading, so nothing loaded into Spreadsheet.",
					Debug.normalLevel);
			return false;
		}
		
		try
		{
			String hdrLine = null;
			// first skip any extra pre-header lines
			for (int row = 0; row < headRows; row++)
			{
				// Reads exactly headRows lines and keeps only the one at headRowIndex; the others
				// are discarded. Past end of file readLine returns null, and the data loop below
				// then reads nothing.
				final String curLine = reader.readLine();
				if (row == headRowIndex)
				{
				// if we need to get the column header keys, read this line, and
				// parse it out based on the colSepRX (column separator Regex)
				// (but just stores it for now since there is no col/row
				// information
				// yet!)
					hdrLine = curLine;
				}
			}
			
			// now get the header line and extract column keys from it
			final Set<Integer> hdrIgnoreCols = new HashSet<Integer>(); // this
			// will
			// make
			// a
			// list
			// of
			// columns
			// to
			// ignore
			int numHdrCols = 0;
			if (hdrLine != null) // if no header line, then just make each
									// column a header
			{
				// The same trailing-field rule applies here: "id,x,," gives 2 headers. An empty
				// header line gives one empty header, which getColKey turns into "0".
				final List<String> headers = Arrays.asList(hdrLine.split(colSepRX));
				numHdrCols = headers.size();
				
				// Only a header line that is present but empty triggers this. When hdrLine is null
				// (file shorter than headRows, or headRowIndex outside 0..headRows-1), the file is
				// still loaded with index keys.
				if (ignoreFilesNoHdr && hdrLine.isEmpty())
				{
				// if there is no header line, and we're to ignore "no header"
				// files,
				// return false
					Debug.println("Ignoring file \"" + filename + "\" with no header line.", 1);
					// The finally block closes the reader again; a second close on a
					// BufferedReader has no effect.
					reader.close();
					return false;
				}
				
				for (int col = 0; col < headers.size(); col++)
				{
					if (hdrIgnoreCols.contains(col)) continue; // ignore if
					// designated
					// to
					// ignore!
					String key = headers.get(col);
					// note: if colKeys come from table headers, they MUST BE
					// unique!
					if (keysToLC) key = key.toLowerCase();
					// The prefix is added after lowercasing; with file "d.csv" and header "x" the
					// key becomes "d.csv.x".
					if (addFilePrefixToCols) key = filename + DEFKeyPrefixSep + key;
					colKeyMap.put(col, key);
				}
			}
			
			// now read in the rest of the lines, ignore as required, and append
			// with colKeys to the table one line at a time
			int lineCtr = 0;
			String aLine = reader.readLine();
			while (aLine != null)
			{
				// Counted before the skip check, so the logged total includes empty and incomplete
				// lines that store nothing.
				lineCtr++;
				// String.split drops trailing empty fields, so "k,1,," yields 2 columns and the
				// last two cells are not stored. On save they print as emptyValStr.
				final String[] columns = aLine.split(colSepRX);
				
				// ignore empty lines!
				if (aLine.isEmpty() || (ignoreIncompleteLines && columns.length < numHdrCols))
				{
					aLine = reader.readLine();
					continue;
				}// SKIPS line with too few columns, if set to ignore these
				
				// get the row ID
				String rowKey = getRowKey(columns);
				if (keysToLC) rowKey = rowKey.toLowerCase();
				
				// start adding each column to the table's current row value
				for (int colIdx = 0; colIdx < columns.length; colIdx++)
				{
					if (hdrIgnoreCols.contains(colIdx)) continue; // ignore if
					// designated
					// to
					// ignore!
					String colKey = getColKey(colIdx);
					// Lowercasing happens again here, so with keysToLC the filename prefix stored
					// in colKeyMap is lowercased too, e.g. "Data.csv.X" becomes "data.csv.x".
					if (keysToLC) colKey = colKey.toLowerCase();
					final String val = columns[colIdx];
					// pairs up this column key with the row key and loads the
					// value string
					final String oldVal = table.put(rowKey, colKey, val);
					if (oldVal != null) // report and old value being over
					// written
						Debug.println(
								"WARNING: Spreadsheet value for location [" + rowKey + "," + colKey + "] overwritten (old value = "
										+ oldVal + "; new value = " + val + ")", 1);
					
				}
				
				// if set to, adds the filename col and value too
				if (addFilenameCol) table.put(rowKey, DEFFilenameColID, filename);
				
				// get the next line
				aLine = reader.readLine();
			}
			Debug.println("Read " + lineCtr + " lines of data from spreadsheet \"" + filename + "\".", 1);
			return true;
		}
		catch (final IOException e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (reader != null) reader.close();
			}
			catch (final IOException e)
			{
				throw e;
			}
		}
	}
	
	// saves the spreadsheet data with default column separator and empty value
	// String
	public void saveToFile(final String filename) throws IOException
	{
		saveToFile(filename, DEFStrOutColSep, DEFEmptyValStr);
	}
	
	// saves the Spreadsheet as a CSV file,
	// NOTE: will overwrite any current file of the same name!
	public void saveToFile(final String filename, final String colSep, String emptyValStr) throws IOException
	{
		// checks the emptyValStr
		if (emptyValStr == null) emptyValStr = DEFEmptyValStr;
		
		BufferedWriter writer = null;
		try
		{
			// get all column keys
			final List<String> colKeys = new ArrayList<String>(table.columnKeySet());
			
			writer = new BufferedWriter(new FileWriter(filename));
			
			// first write the header column with a "Key" value in it (the key
			// value is the 'row keys' (aka row ids) all of which are inserted
			// in the tables rows)
			writer.write("Key");
			for (final String curCol : colKeys)
			{
				writer.write(colSep);
				writer.write(curCol);
			}
			writer.write(System.getProperty("line.separator"));
			
			// now write the row values
			// get all row keys
			final List<String> rowKeys = new ArrayList<String>(table.rowKeySet());
			for (final String curRow : rowKeys)
			{
				writer.write(curRow); // write the row key
				
				// get this col val for each column key, and directly write them
				for (final String curCol : colKeys)
				{
					String curVal = table.get(curRow, curCol);
					// Absent cells are filled, so every output line has colKeys.size() + 1 fields;
					// with 3 columns that is 4.
					if (curVal == null) curVal = emptyValStr; // covers empty
					// locations
					writer.write(colSep);
					writer.write(curVal);
				}
				writer.write(System.getProperty("line.separator"));
			}
		}
		catch (final IOException e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (writer != null) writer.close();
			}
			catch (final IOException e)
			{
				throw e;
			}
		}
	}
	
}
