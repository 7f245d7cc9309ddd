package org.ellatec.app.module;

import com.mongodb.MongoException;
import com.mongodb.ServerAddress;

import java.net.UnknownHostException;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;
import org.ellatec.util.database.MongoDBAdapter;

/**
 * Base class for using MongoDB as a source database.
 *
 */
public abstract class MongoDBBase extends AbstractDataModule {
  
  /**
   * Default options.
   */
  public static OptionsExt runOpts=makeRunOpts();
  
  /**
   * Constants for config params relating to database connection.
   */
  public static final String PARAMStrDBhost="in.db.hostname";
  /**
   * The names use an "in.db." prefix, so they read as settings for the source database.
   */
  public static final String PARAMStrDBport="in.db.port";
  public static final String PARAMStrDBuser="in.db.username";
  public static final String PARAMStrDBpass="in.db.password";
  public static final String PARAMStrDBdatabase="in.db.database.name";
  
  /**
   * Variables for config parameters.
   */
  // Database naming and other config parameters
  protected String dbHost=null;
  protected Integer dbPort=null;
  protected String dbUser=null;
  protected String dbPass=null;
  protected String dbName=null;
  // Address to connect to
  // Can construct directly from above
  // Saves recreating each time
  ServerAddress serverAddress=null;
  
  protected MongoDBAdapter db=null;
  
  
  /**
   * Run options for this Module.
   * These will be combined with any input options, as well as options for
   * other modules.
   * @return Options object with command-line options.
   */
  public static OptionsExt makeRunOpts() {
    OptionsExt opts=new OptionsExt();
    new OrConstraint<>(
        new GreaterThanStrNumConstraint(0),
        new EqualsStrNumConstraint(0));
    
    // Database hostname
    OptionBuilderExt.withLongOpt(PARAMStrDBhost);
    OptionBuilderExt.withDescription("Hostname (IP address) of database server.");
    OptionBuilderExt.hasArg();
    OptionBuilderExt.withArgName("IP");
    OptionBuilderExt.isRequired(true);
    OptionBuilderExt.isPrimary(true);
    // The default is the loopback address, so a local server is used when no host is given.
    OptionBuilderExt.withDefault("127.0.0.1");
    opts.addOption(OptionBuilderExt.create());
    
    // Port to use database with
    OptionBuilderExt.withLongOpt(PARAMStrDBport);
    OptionBuilderExt.withDescription("Port to use for access to database server.");
    OptionBuilderExt.hasArg();
    OptionBuilderExt.withArgName("IP");
    OptionBuilderExt.isRequired(true);
    OptionBuilderExt.isPrimary(false);
    // This is MongoDB's standard port. The value is a string, like all option defaults.
    OptionBuilderExt.withDefault("27017");
    opts.addOption(OptionBuilderExt.create());
    
    // Source database username
    OptionBuilderExt.withLongOpt(PARAMStrDBuser);
    OptionBuilderExt.withDescription("Username for access to database (if required).");
    OptionBuilderExt.hasArg();
    OptionBuilderExt.withArgName("USER");
    // Username and password are optional. initDB only authenticates when both are present.
    OptionBuilderExt.isRequired(false);
    OptionBuilderExt.isPrimary(true);
    opts.addOption(OptionBuilderExt.create());
    
    // Source database password
    OptionBuilderExt.withLongOpt(PARAMStrDBpass);
    OptionBuilderExt.withDescription("Password for access to database (if required).");
    OptionBuilderExt.hasArg();
    OptionBuilderExt.withArgName("PASSWORD");
    OptionBuilderExt.isRequired(false);
    OptionBuilderExt.isPrimary(true);
    opts.addOption(OptionBuilderExt.create());
    
    // Source database name
    OptionBuilderExt.withLongOpt(PARAMStrDBdatabase);
    OptionBuilderExt.withDescription("Name of source database to use.");
    OptionBuilderExt.hasArg();
    OptionBuilderExt.withArgName("NAME");
    OptionBuilderExt.isRequired(true);
    OptionBuilderExt.isPrimary(true);
    opts.addOption(OptionBuilderExt.create());
    
    return opts;
  }
  
  @Override
  public OptionsExt getConfigOpts() {
    return makeRunOpts();
  }
  

  @Override
  public void setConfig(Configuration configIn) {
    
    // serverAddress is built here, once per configuration, and not in initDB. A reset therefore
    // reconnects to the same address without rebuilding it.
    this.config=configIn;
    
    // Database hostname
    dbHost=config.getString(PARAMStrDBhost, null);
    // Database port
    dbPort=config.getInt(PARAMStrDBport, -1);
    
    // Set up server address
    if (dbHost==null) {
      // Try to create a default address with localhost defaults
      try {
        // With no host, the driver's default host and port are used. A failure here is logged
        // and clears serverAddress, so initDB refuses to connect.
        serverAddress=new ServerAddress();
      } catch (UnknownHostException e) {
        serverAddress=null;
        System.err.println("WARNING in MongoDBBase.setConfig():  Could not create default "+
            "server address: "+e.getMessage());
      }
    } else {
      // -1 is the fallback used when the port key is missing. It selects the driver's default port
      // for the given host.
      if (dbPort==-1) {
        // Use a given hostname with default port
        try {
          serverAddress=new ServerAddress(dbHost);
        } catch (UnknownHostException e) {
          serverAddress=null;
          System.err.println("WARNING in MongoDBBase.setConfig():  Could not create server address "+
              "for given hostname ("+dbHost+") and default port: "+e.getMessage());
        }
      } else {
        try {
          // Use a given hostname with given port
          serverAddress=new ServerAddress(dbHost,dbPort);
        } catch (UnknownHostException e) {
          serverAddress=null;
          System.err.println("WARNING in MongoDBBase.setConfig():  Could not create server address "+
              "for given hostname ("+dbHost+") and port ("+dbPort+"): "+e.getMessage());
        }
      }
    }
    
    // Param: database user
    dbUser=config.getString(PARAMStrDBuser, null);

    // Param: database password
    dbPass=config.getString(PARAMStrDBpass, null);

    // Param: database name
    dbName=config.getString(PARAMStrDBdatabase, null);

  }
  
  /**
   * Connects to the database, authenticating if credentials are given.
   * @throws ELLATECException 
   */
  protected void initDB() throws ELLATECException {
    // setConfig must run first, because it supplies serverAddress, dbName and the credentials.
    if (config==null) {
      throw new ELLATECException("ERROR in MongoDBBase.initDB():  "+
          "No configuration set.");
    }
    if (serverAddress==null) {
      throw new ELLATECException("ERROR in MongoDBBase.initDB():  "+
          "No valid server address set.");
    }
    

    try {
      // Connect to the server
      db=new MongoDBAdapter(serverAddress,dbName);
    
      // Authenticate if needed
      if (dbUser!=null && dbPass!=null) {
        // If only one of user or password is set, no authentication is attempted.
        db.authenticate(dbUser,dbPass);
      }
      
    } catch (UnknownHostException e) {
      // Could not find server at given address
      System.err.println("ERROR in MongoDBBase.initDB():  MongoDB connector could not find "+
                  "a server at the given hostname/port: "+e.getMessage());
      // Both failures are logged to stderr and rethrown carrying only the message, so the original
      // stack trace is lost to callers.
      throw new ELLATECException("ERROR: UnknownHostException in MongoDBBase.initDB(): "+
          e.getMessage());
    } catch (MongoException e) {
      // Problem accessing the MongoDB database
      System.err.println("ERROR in MongoDBBase.initDB():  MongoDB connector could not access "+
                  "the database: "+e.getMessage());
      throw new ELLATECException("ERROR: MongoException in MongoDBBase.initDB(): "+
          e.getMessage());
    }

  }

  @Override
  protected void resetState() {
    // Closing and clearing db first means a failed reconnect leaves it null rather than holding
    // the old adapter.
    if (db!=null) { db.close(); db=null; } 
    try {
      
      // Re-initialize the database connection
      initDB();
    } catch (ELLATECException e) {
      // Reset does not propagate connection errors. Callers must check db before use.
      e.printStackTrace();
    }
  }
  
}
