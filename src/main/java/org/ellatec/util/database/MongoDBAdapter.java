/*
 * Reads documents from a MongoDB database into the program's Dataset, Sequence, Event and Item
 * model, optionally after running map-reduce jobs described in a Properties set. buildDataset runs
 * each numbered map-reduce step in order, then queries a result collection. Each returned
 * document's "value" field becomes one Sequence, its "events" become Events, and their "items"
 * become Items. The static unmarshal methods nest in that order, and each level reads its
 * "metadata" sub-document through unmarshalMetadata. main loads the properties from an XML file
 * and writes the resulting dataset to a file.
 */
package org.ellatec.util.database;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.util.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;

import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class MongoDBAdapter
{

    /**
     * Both are fixed at construction; every instance method works through db, and close() closes
     * the client that db belongs to.
     */
    protected final Mongo mongo;
    protected final DB db;

    /**
     * With no host given, the driver's no-argument Mongo constructor connects to its default local
     * server.
     */
    public MongoDBAdapter(String databaseName) throws UnknownHostException
    {
        this.mongo = new Mongo();
        this.db = mongo.getDB( databaseName );
    }

    public MongoDBAdapter(String hostname, String databaseName) throws UnknownHostException
    {
        this.mongo = new Mongo( hostname );
        this.db = mongo.getDB( databaseName );
    }

    public MongoDBAdapter(String hostname, Integer port, String databaseName) throws UnknownHostException
    {
        this.mongo = new Mongo( hostname, port );
        this.db = mongo.getDB( databaseName );
    }

    public MongoDBAdapter(ServerAddress server, String databaseName) throws UnknownHostException
    {
        this.mongo = new Mongo( server );
        this.db = mongo.getDB( databaseName );
    }

    /**
     * Authenticate with underlying Mongo instance. Return true for success,
     * false for failure.
     * 
     * @param user login name
     * @param pass password
     * @return boolean whether login is successful
     */
    public boolean authenticate(String user, String pass) throws MongoException
    {
        // pass must be non-null, since toCharArray is called on it before the driver is reached.
        return db.authenticate( user, pass.toCharArray() );
    }

    /**
     * Closes the underlying Mongo instance and its server connections.
     */
    public void close()
    {
        mongo.close();
    }

    public void mapReduce(String collection, String mapFunction,
            String reduceFunction, String outputCollection)
    {
        DBCollection coll = db.getCollection( collection );
        // The null argument is the query filter, so the map function runs over every document of
        // the input collection, and results go to outputCollection.
        coll.mapReduce( mapFunction, reduceFunction, outputCollection, null );
    }

    public Dataset collectionToDataset(String collectionName) throws ELLATECException
    {
        DBCollection coll = db.getCollection( collectionName );
        return unmarshalDataset( collectionName, coll.find() );
    }

    public Dataset queryToDataset(String collectionName, String query) throws ELLATECException
    {
        DBCollection coll = db.getCollection( collectionName );
        // query is parsed as JSON text, and the cast requires it to describe a document, e.g.
        // {"name": "x"}; a bare value such as 5 fails the cast.
        return unmarshalDataset( collectionName, coll.find( (DBObject) JSON.parse( query ) ) );
    }


    public static Dataset unmarshalDataset(String name, DBCursor cursor) throws ELLATECException
    {
        Dataset data = new Dataset( name );

        while ( cursor.hasNext() )
        {
            DBObject dbo = cursor.next();
            // Each sequence is expected under "value", the shape map-reduce output documents take
            // as {_id, value}; the outer document, including _id, is discarded, and a document
            // without "value" passes null on.
            dbo = (DBObject) dbo.get( "value" );
            data.addSequence( unmarshalSequence( dbo ) );
        }

        return data;
    }

    public static Sequence unmarshalSequence(DBObject dbo) throws ELLATECException
    {
    	String nameStr = "";
    	Object nameObj = dbo.get( "name" );
        // Check for empty sequence name, set special name if so
        if ( nameObj == null  || nameObj.toString().isEmpty() ) {
        	// Gives a unique-looking fallback such as "EMPTY_NAME_AT_TIME_1700000000000"; two
        	// empty-named sequences read in the same millisecond get the same name.
        	String timeStr = System.currentTimeMillis() + "";	// get milliseconds since 1/1/1970
        	nameStr = "EMPTY_NAME_AT_TIME_" + timeStr;
        	Debug.println( "WARNING: Empty name in retrieved sequence, setting name with current timestamp: " +nameStr, Debug.normalLevel );
        }
        else {
        	nameStr = nameObj.toString();
        }
        Sequence seq = new Sequence( nameStr );
        
        // Empty metadata is replaced by a fresh MetaData, so the sequence always ends up with a
        // metadata object.
        MetaData curMD = unmarshalMetadata( (DBObject) dbo.get( "metadata" ) );
        if ( curMD != null && curMD.size() > 0 )
        {
            seq.setMetadata( curMD );
        }
        else {
            seq.setMetadata( new MetaData() );
        }
        
        DBObject events = (DBObject) dbo.get( "events" );
        // Events are read in the sub-document's key order; an event that comes back null (a
        // non-Date timestamp) or with size 0 is left out, with a warning.
        for ( String key : events.keySet() )
        {
            Event curEv = unmarshalEvent( (DBObject) events.get( key ) );
            if ( curEv != null && curEv.size() > 0 )
                seq.addEvent( curEv );
            else {
                Debug.println( "WARNING: Empty event retrieved in sequence \"" +nameStr  +"\", skipping empty event.", Debug.normalLevel );
            }
        }

        // The sequence is still returned and added to the dataset even when every event was
        // skipped.
        if ( seq.size() <= 0 ) {
            // this sequence has no events, log warning
            Debug.println( "WARNING: Empty sequence \"" +nameStr +"\".", Debug.normalLevel );
        }
        
        return seq;
    }

    public static Event unmarshalEvent(DBObject dbo) throws ELLATECException
    {
    	Object curTimestamp = dbo.get("timestamp");

    	// Only a java.util.Date timestamp yields an Event; a String, any other type, or a missing
    	// field (null fails instanceof) logs a warning and returns null.
    	if ( curTimestamp instanceof Date ) {
    		Event event = new Event( (Date) curTimestamp );

    		MetaData curMD = unmarshalMetadata( (DBObject) dbo.get( "metadata" ) );
    		if ( curMD != null && curMD.size() > 0 )
    		{
    			event.setMetadata( curMD );
    		}
    		else {
    			event.setMetadata( new MetaData() );
    		}
        
    		DBObject items = (DBObject) dbo.get( "items" );
    		for ( String key : items.keySet() )
    		{
    			Item curItem = unmarshalItem( (DBObject) items.get( key ) );
    			if ( curItem != null ) {
    				// An item with an empty value is still added; only the warning distinguishes
    				// it.
    				if ( curItem.getValue().isEmpty() ) {
    					Debug.println( "WARNING item with empty value in event: " +event.toString(), Debug.normalLevel );
    				}
    				event.addItem( curItem );
    			}
    			else {
    				Debug.println( "WARNING null item found; skipping item in event: " +event.toString(), Debug.normalLevel );
    			}
    		}
    	
    		return event;
    	}
    	else if ( curTimestamp instanceof String ) {
    		Debug.println( "WARNING Timestamp with String value \"" + curTimestamp + "\" found instead of Date value; skipping event with items for event: " +dbo.get( "items" ).toString(), Debug.normalLevel );
    	}
    	else {
    		Debug.println( "WARNING Timestamp with Unknown value type found; skipping event with items for event: " +dbo.get( "items" ).toString(), Debug.normalLevel );
    	}
    	// if value is not Date, return null for this event
    	return null;
    }

    public static Item unmarshalItem(DBObject dbo) throws ELLATECException
    {
        // The stored value must be a String, otherwise the cast throws ClassCastException; unlike
        // sequences and events, the item keeps whatever metadata unmarshalMetadata returns, empty
        // or not.
        Item item = new Item( (String) dbo.get( "value" ) );
        item.setMetadata( unmarshalMetadata( (DBObject) dbo.get( "metadata" ) ) );
        return item;
    }

    public static MetaData unmarshalMetadata(DBObject dbObject) throws ELLATECException
    {
        MetaData metadata = new MetaData();
        // String, Integer and Double values keep their types; anything else, e.g. a Long 5, a Date
        // or a nested document, is stored as String.valueOf(value), so a Long 5 becomes "5" and a
        // null value becomes "null".
        for ( String key : dbObject.keySet() )
        {
            Object value = dbObject.get( key );
            if ( value instanceof String )
                metadata.put( key, (String) value );
            else if ( value instanceof Integer )
                metadata.put( key, (Integer) value );
            else if ( value instanceof Double )
                metadata.put( key, (Double) value );
            else
                // if not an expected type, just convert to String
                metadata.put( key, String.valueOf( value ) );
        }
        return metadata;
    }

    public Dataset buildDataset(Properties buildProperties) throws ELLATECException
    {
        // With no "mapreduce.count" the default "0" runs no jobs; steps are numbered from 1 and
        // run in that order, so step 2 can read the output collection of step 1, e.g. count 2
        // reads mapreduce.1.* then mapreduce.2.*.
        int mapReduceCount = Integer.parseInt( buildProperties.getProperty( "mapreduce.count", "0" ) );
        for ( int i = 1; i <= mapReduceCount; i++ )
        {
            String collection = buildProperties.getProperty( String.format( "mapreduce.%d.collection", i ) );
            String mapFunction = buildProperties.getProperty( String.format( "mapreduce.%d.map", i ) );
            String reduceFunction = buildProperties.getProperty( String.format( "mapreduce.%d.reduce", i ) );
            String outputCollection = buildProperties.getProperty( String.format( "mapreduce.%d.output.collection", i ) );
            mapReduce( collection, mapFunction, reduceFunction, outputCollection );
        }
        
        // "result.query" must be JSON text, as queryToDataset parses it into the filter document.
        String resultCollection = buildProperties.getProperty( "result.collection" );
        String resultQuery = buildProperties.getProperty( "result.query" );
        Dataset data = queryToDataset( resultCollection, resultQuery );
        
        return data;
    }

    /**
     * args[0] is an XML properties file whose "database" entry names the database on the default
     * local server; args[1] is the output path for the dataset.
     */
    public static void main(String[] args) throws UnknownHostException, ELLATECException, IOException
    {
        Properties buildProperties = new Properties();
        buildProperties.loadFromXML( new FileInputStream( new File( args[0] ) ) );
        
        MongoDBAdapter m = new MongoDBAdapter( buildProperties.getProperty( "database" ) );
        Dataset data = m.buildDataset( buildProperties );
        
        // Write the new Dataset to a file
        data.toFile( args[1], ",", ";", ".", null, null, null, ":", null );
    }

}
