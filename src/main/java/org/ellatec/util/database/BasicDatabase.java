package org.ellatec.util.database;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.ellatec.datatools.utils.ELLATECException;

/**
 * A BasicDatabase is a class for handling all the database specific connections and queries to the database.
 * 
 *
 */
public class BasicDatabase {
	protected Connection con = null;
	protected HashMap<String, PreparedStatement> queries =  new HashMap<String, PreparedStatement>();
	protected HashMap<String, ArrayList<String>> queriesDefVals =  new HashMap<String, ArrayList<String>>();
	protected boolean is_init_queries = false;

	// ======================================================= //
	// Basic constructor, and closing
	// ======================================================= //
	/** 
	 * Creates a BasicDatabase with basic connection to the database.
	 * @param host address for the server
	 * @param user for this database point
	 * @param pass for the user
	 * @param dbName the name of the database/catalog
	 * @throws SQLException 
	 */
	public BasicDatabase(String host, String user, String pass, String dbName) throws SQLException {
		try {
			con = DriverManager.getConnection("jdbc:mysql://" + host + "/" + dbName, user, pass);

		} catch (SQLException e) { throw e; }
	}
	/**
	 * Close the database connection. <br\> 
	 * Note: This method must be called after database operations.
	 * @throws SQLException
	 */
	public void close() throws SQLException {
		try {
			// Setting con to null makes a second close() a no-op and is what validateNotClosed()
			// checks for.
			if (con != null) {
				con.close();
				con = null;
			}
		} catch (SQLException e) { throw e; }
	}	
	// ======================================================= //
	// ======================================================= //

	// ======================================================= //
	// Specific for this class
	// ======================================================= //

	/**
	 * Initialize queries for the database, reading SQL statements from a formatted file.
	 * 
	 * @param inFileStr: the path to the text file where SQL statements can be found.
	 * @param version: indicator of the database level to be used
	 * @param headers: headers to be removed from the file with statements
	 * @param sep: a column delimiter (regex)
	 * @param versColumn: an index to the column with identifiers of the database version to be used
	 * @param keysColumn: an index to the column with a list of dedicated operations
	 * @param sqlColumn: an index to the column with  SQL statements for the corresponding operations
	 * @throws ELLATECException 
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public void init_queries(String inFileStr, String version, int headers, String sep, 
			int versColumn, int keysColumn, int sqlColumn) throws ELLATECException, IOException, SQLException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(inFileStr));

			// skip headings
			for (int h=0; h<headers; h++) {
				reader.readLine();
			}

			// read lines and parse
			String aLine = reader.readLine();
			String[] columns = null;
			while (aLine != null) {
				// divide into columns
				columns = aLine.trim().split(sep, -1);

				// and check
				if (!aLine.trim().isEmpty()) {
					// Every non-empty row must reach the highest column index, including rows for
					// other versions; one short row aborts the whole load.
					if (columns.length > Math.max(Math.max(versColumn, keysColumn), sqlColumn)) {
						if (columns[versColumn].equals(version)) {
							// The map persists across calls, so a key loaded by an earlier call
							// also counts as a duplicate.
							if (!queries.containsKey(columns[keysColumn])) {
								// Double quotes become spaces, so quoted SQL in the file is
								// accepted, but a literal quote cannot reach the statement.
								PreparedStatement stmt = con.prepareStatement(columns[sqlColumn].replace('"', ' '));
								queries.put(columns[keysColumn], stmt);  
								// and default values
								ArrayList<String> default_values = new ArrayList<String>();
								// Columns after the SQL column are default values, bound in order
								// to parameters 1, 2, ... of this statement.
								for (int i = sqlColumn+1; i < columns.length; i++) {
									default_values.add(columns[i]);
								}
								if (default_values.isEmpty()) {
									// A null entry, not an empty list, marks a query without
									// defaults; putDefValsInQuery relies on this.
									default_values = null;
								}
								queriesDefVals.put(columns[keysColumn], default_values);
							}
							else {
								throw new ELLATECException("BasicDatabase.init_queries() - In '" + inFileStr + "', duplicate rows with Version='" + version + "' and ID='" + columns[keysColumn]
										+ "'.");						
							}
						}
					}
					else {
						throw new ELLATECException("BasicDatabase.init_queries() - In '" + inFileStr + "', not enough columns in row: " + aLine);
					}
				}
				aLine = reader.readLine();
			}

			// Set only when the whole file parsed; a failure part way leaves the statements
			// prepared so far in queries and the flag false.
			is_init_queries = true;
		} catch (FileNotFoundException e) { throw e;
		} catch (IOException e) { throw e;
		} catch (SQLException e) { throw e;
		} finally {
			try {
				if (reader != null ) reader.close();
			} catch (IOException e) { throw e; }
		}
	}
	// ======================================================= //
	// ======================================================= //

	// ======================================================= //
	// Interim functions for accessing the database
	// ======================================================= //
	protected void putDefValsInQuery(String key) throws SQLException {

		// Defaults are rebound on every call, overwriting what an earlier caller set on those
		// leading parameters; later parameters keep their previous values.
		PreparedStatement stmt = queries.get(key);
		if (stmt == null) {
			return;
		}
		ArrayList<String> default_values = queriesDefVals.get(key);
		if (default_values == null) {
			return;
		}
		int parameter_index = 0;
		for (String i : default_values) {
			parameter_index++;
			stmt.setString(parameter_index, i);
		}
	}
	protected PreparedStatement getQuery(String key) throws SQLException, ELLATECException {
		PreparedStatement query_stmt = queries.get(key);
		// Runs before the null check, but putDefValsInQuery returns quietly for an unknown key, so
		// the exception below still fires.
		this.putDefValsInQuery(key);
		if (query_stmt == null) {
			throw new ELLATECException("BasicDatabase - The file with SQL queries does not have a query type '" + key + "' for this database version.");  
		}
		return query_stmt;
	}
	protected void validateNotClosed() {
		if (con == null)
			throw new IllegalStateException("Method cannot be called after close() has been called.");
	}
	// ======================================================= //	
	// ======================================================= //

}
