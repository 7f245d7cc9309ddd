package org.ellatec.bettysbrain.util.database;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ellatec.app.module.mda.ProgramModeComponent;
import org.ellatec.bettysbrain.util.action.Action;
import org.ellatec.bettysbrain.util.action.ActionAbstract;
import org.ellatec.bettysbrain.util.action.ActionActivitySwitch;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkAdd;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkDelete;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkEditConfidence;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkEditSign;
import org.ellatec.bettysbrain.util.action.ActionConceptAdd;
import org.ellatec.bettysbrain.util.action.ActionConceptDelete;
import org.ellatec.bettysbrain.util.action.ActionConversation;
import org.ellatec.bettysbrain.util.action.ActionExplanation;
import org.ellatec.bettysbrain.util.action.ActionGeneric;
import org.ellatec.bettysbrain.util.action.ActionKCProblemAttempt;
import org.ellatec.bettysbrain.util.action.ActionMonProblemAttempt;
import org.ellatec.bettysbrain.util.action.ActionProgramModeSwitch;
import org.ellatec.bettysbrain.util.action.ActionQuestionEval;
import org.ellatec.bettysbrain.util.action.ActionQuizQuestionSelected;
import org.ellatec.bettysbrain.util.action.ActionQuizSelected;
import org.ellatec.bettysbrain.util.action.ActionQuizTaken;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.CausalLinkCategory;
import org.ellatec.bettysbrain.util.models.CausalMap;
import org.ellatec.bettysbrain.util.models.Entity;
import org.ellatec.bettysbrain.util.models.GradedAnswer;
import org.ellatec.bettysbrain.util.models.LinkConfidence;
import org.ellatec.bettysbrain.util.models.LinkEvidence;
import org.ellatec.bettysbrain.util.models.QuizData;
import org.ellatec.bettysbrain.util.reasoning.AnsweredQuestion;
import org.ellatec.bettysbrain.util.reasoning.CausalPath;
import org.ellatec.bettysbrain.util.reasoning.CausalQuestion;
import org.ellatec.data.Dataset;
import org.ellatec.data.DatasetBuilder;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.database.BasicDatabase;

/**
 * Reads Betty's Brain action logs into Datasets and fills Action objects with their details. Every
 * public reader requires init_queries() to have run first and the connection to be open.
 */
public class BBDatabase extends BasicDatabase {

  /**
   * The number of result rows between progress dots printed while actions are read.
   */
  public static final int consoleStatusNumActions = 500;

  public BBDatabase(String host, String user, String pass, String dbName)
		throws SQLException {
    super(host, user, pass, dbName);
  }

  /**
   * Reads in an event to action mapping from an external file
   * @param inFileStr <CODE>String</CODE> The path and/or name of the file to read from
   * @param delimiterRegex <CODE>String</CODE> The String which separates
   * columns in the file.
   * @param commentRegex <CODE>String</CODE> The regular expression denoting comment lines
   * in the input
   * @return <CODE>HashMap<String,String></CODE>map of string event names to string action
   * types.  event > action
   */
  protected HashMap<String,String> read_ev_to_act_map(String inFileStr,String delimiterRegex,String commentRegex)
	throws ELLATECException, IOException {
    // Reads in a map containing mapping between event names and action names
    BufferedReader reader = null;
    try {
      // Open file in buffereder reader
      reader = new BufferedReader(
			    new FileReader(inFileStr));

      // Set up variables
      String aLine;
      // Fields of the current line. Splitting happens before the comment check, so comment lines
      // are split too but never used.
      String[] columns;
      // Seed while loop by reading first line of file
      aLine = reader.readLine();
      HashMap<String,String> actions = new HashMap<String,String>();
      while (aLine!=null) {
	// Break up the line into cells
	columns = aLine.split(delimiterRegex,-1);
	// Make sure line is correct length
	if ((!aLine.isEmpty()) &&
	    (!aLine.matches(commentRegex))) {
	  if (columns.length!=2) {
	    throw new ELLATECException("BBDatabase.read_ev_to_act() - In '" +
				inFileStr + "', event to action " +
				"mapping does not contain 2 columns: "
				+ aLine);
	  }
	  // Add mapping to the hashmap
	  actions.put(columns[0],columns[1].trim());
	}
	// Get the next line
	aLine = reader.readLine();
      }
      return actions;
    } catch(FileNotFoundException e) {
      throw e;
    } catch(IOException e) {
      throw e;
    } finally {
      try {
	if (reader != null) reader.close();
      } catch (IOException e) {
	throw e;
      }
    }
  }

  /**
   * Report the action sequences from the database, based on event sequences.
   *
   * @param mapFile <CODE>String</CODE> The path to the file containing the
   * action mapping.
   * @param delimiterRegex <CODE>String</CODE> A string specifying the
   * delimiter used in the action map file.
   * @param commentRegex <CODE>String</CODE> The regular expression
   * denoting comment lines in the input.
   * @exception ELLATECException	Thrown on any exception.
   * @exception IOException		Thrown on any IOException.
   * @exception SQLException		Thrown on any SQLException.
   * @exception IllegalStateException If init_queries() was not called
   * first.
   * @returns <CODE>Dataset</Code> The items in the database,
   * partitioned by subjectId, for the given dataset.
   */
  public Dataset report_action_seq_from_events(String mapFile, String delimiterRegex, String commentRegex)
        throws ELLATECException, IOException, SQLException, IllegalStateException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    // Prepared queries exist only after init_queries(), so this fails fast instead of failing
    // inside getQuery.
    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.report_action_seq_from_events() - init_queries() has not " +
          "been called.");

    PreparedStatement query_stmt = getQuery(BBQueryKey.GET_ACTIONS_FROM_EVENTS);

    // read the file contents into a hash
    HashMap<String,String> event_to_action = read_ev_to_act_map(mapFile, delimiterRegex, commentRegex);

    // The result set is closed in the finally block below even when mapping fails partway through.
    ResultSet result_set = query_stmt.executeQuery();

    try {
        Dataset data = new Dataset();

        while (result_set.next()) {
            SQLWarning warning = result_set.getWarnings();
            if (warning != null) {
                Debug.println(
                    "BBDatabase.report_action_seq_from_events() - " +
                    "SQLWarning on ResultSet: " + warning.getMessage(),
                    Debug.normalLevel);
            }

            // Retrieve the subject ID
            String subject = result_set.getString(BBQueryColumn.SUBJECT_ID.getLabel());

            // Retrieve the eventname, and convert to the action name
            String eventStr = result_set.getString(BBQueryColumn.EVENT_NAME.getLabel());

            // Retreive the timestamp
            Timestamp timestamp;
            try {
                // The timestamp column is optional. If it cannot be read, the event is created
                // with a null time.
                timestamp = result_set.getTimestamp(BBQueryColumn.SESSION_TIMESTAMP.getLabel());
            } catch (SQLException e) {
                timestamp = null;
            }

            String action = event_to_action.get(eventStr);
            // An event name missing from the map fails the whole report. An event mapped to an
            // empty action is dropped without a trace.
            if (action == null) {
                throw new ELLATECException("BBDatabase.report_action_seq_from_events() - In map file '"
                        + mapFile + "', unlisted event name: "+ eventStr);
            }
                        else if (!action.isEmpty()) {
                Item item = new Item(action);
                Event event = new Event(timestamp);
                event.addItem(item);
                // A sequence is created on the first row for a subject, and later rows for that
                // subject append events in result order.
                Sequence seq = data.getSequence(subject);
                if (seq == null) {
                    seq = new Sequence(subject);
                    data.addSequence(seq);
                }
                seq.addEvent(event);

                // Store the event id, if present
                try {
                    // getInt returns 0 for SQL NULL, so wasNull is checked to store an event id
                    // only when the column holds a value. A missing column is ignored.
                    int event_id = result_set.getInt(BBQueryColumn.EVENT_ID.getLabel());
                    if (!result_set.wasNull()) {
                        item.getMetadata().put(BBQueryColumn.EVENT_ID.getLabel(), event_id);
                    }
                } catch (SQLException e) {
                        // do nothing
                }
            }
        }
        return data;
    } finally {
        result_set.close();
    }
  }


  /* Adds the subject information from the database as metadata to each sequence.
   */
  protected void addSubjectMetadata(Dataset ds) throws SQLException, ELLATECException {
        // Throw exception if this object has been closed.
        validateNotClosed();
        if (!is_init_queries) throw new IllegalStateException(
                "BBDatabase.addSubjectMetadataToSequences() - init_queries() has not " +
                "been called.");
        PreparedStatement stmt = null;
        try {
            // getQuery throws ELLATECException when the subject info query is not available. The
            // dataset is then left without subject metadata instead of failing.
            stmt = getQuery(BBQueryKey.GET_SUBJECT_INFO);
        } catch (ELLATECException e) {
            // this table is not part of the database
            return;
        }
        ResultSetMetaData rsmd = stmt.getMetaData();
        int columnCount = rsmd.getColumnCount();
        // JDBC columns are numbered from 1, so index 0 is unused. Three columns give an array of
        // length 4.
        String[] columnNames = new String[columnCount+1];
        for (int i = 1; i <= columnCount; ++i) {
            columnNames[i] = rsmd.getColumnLabel(i);
        }
        for (Sequence seq : ds) {
            // The same statement is reused for every sequence, and parameter 1 is replaced each
            // time.
            stmt.setString(1, seq.getName());
            ResultSet rs = stmt.executeQuery();
            try {
                // Only the first row is used. A subject with no row gets no metadata, and values
                // are stored as strings, with NULL kept as null.
                if (rs.next()) {
                    for (int i = 1; i <= columnCount; ++i) {
                        seq.getMetadata().put(columnNames[i], rs.getString(i));
                    }
                }
            } finally {
                rs.close();
            }
        }
  }

  /**
   * Add all of the actions from the database to the given dataset,
   * partitioned by subjectId, using the given file to map
   * actions to their corresponding Betty's Brain action types (ABA's)
   * where possible.
   *
   * @param builder <CODE>DatasetBuilder</CODE> Where the actions,
   * partitioned by subjectId, will go.
   * @param mapFile <CODE>String</CODE> The path to the file containing the
   * action mapping.
   * @param delimiterRegex <CODE>String</CODE> A string specifying the
   * delimiter used in the action map file.
   * @param commentRegex <CODE>String</CODE> The regular expression
   * denoting comment lines in the input.
   * @param includeSubjectMetadata <CODE>boolean</code> add subject hashmap data as metadata to sequence.
   * @exception ELLATECException      Thrown on any exception.
   * @exception IOException             Thrown on any IOException.
   * @exception SQLException            Thrown on any SQLException.
   * @exception IllegalStateException If init_queries() was not called
   * first.
   * @returns <CODE>Dataset</Code> The items in the database,
   * partitioned by subjectId, for the given dataset.
   */
  public Dataset report_action_seq(DatasetBuilder builder, String mapFile,
          String delimiterRegex, String commentRegex, boolean includeSubjectMetadata)
        throws ELLATECException, IOException, SQLException, IllegalStateException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.report_action_seq_from_events() - init_queries() has not " +
          "been called.");

    PreparedStatement query_stmt = getQuery(BBQueryKey.GET_ACTIONS);

    // read the file contents into a hash
    HashMap<String,String[]> action_map = read_action_map(mapFile, delimiterRegex, commentRegex);

    ResultSet result_set = query_stmt.executeQuery();

    try {
        int result_counter = 0;
        // Set of action types with no matches in action mapping file (used to avoid repeat warnings)
        HashSet<String> unmatchedActTypes = new HashSet<String>();

        while (result_set.next()) {
            // One dot is printed per consoleStatusNumActions rows, so 1250 rows print two dots.
            // The println after the loop ends the dot line.
            if ((++result_counter)%consoleStatusNumActions==0) {
                Debug.print(".",Debug.normalLevel);
            }

            SQLWarning warning = result_set.getWarnings();
            if (warning != null) {
                Debug.println(
                    "BBDatabase.report_action_seq() - " +
                    "SQLWarning on ResultSet: " + warning.getMessage(),
                    Debug.normalLevel);
            }

            // Retrieve the subject ID
            String subject = result_set.getString(BBQueryColumn.SUBJECT_ID.getLabel());

            // Retrieve the actiontype, and convert to the action name
            String action_type = result_set.getString(BBQueryColumn.ACTION_TYPE.getLabel());

            // Retreive the timestamp
            Timestamp session_timestamp;
            Timestamp timestamp;
            int offset;
            try {
                session_timestamp = result_set.getTimestamp(BBQueryColumn.SESSION_TIMESTAMP.getLabel());
                offset = result_set.getInt(BBQueryColumn.SESSION_TIMESTAMP_OFFSET.getLabel());
                // Timestamp.getTime is in milliseconds, so the offset is added as milliseconds. A
                // session start of 10:00:00.000 with offset 90500 gives an action time of
                // 10:01:30.500.
                timestamp = new Timestamp(session_timestamp.getTime() + offset);
            } catch (SQLException e) {
                session_timestamp = null;
                // A missing timestamp column gives a null event time and an offset of -1, and both
                // are recorded in the event metadata below.
                offset = -1;
                timestamp = null;
            }

            String[] action = null;
            // Patterns are tried in HashMap iteration order, not file order, and each must match
            // the whole action type because String.matches anchors both ends. When two patterns
            // match the same type, the file does not decide which mapping is used, so each type
            // should match only one pattern.
            for(String regex : action_map.keySet()) {
                if(action_type.matches(regex)){
                    action = action_map.get(regex);
                    break;
                }
            }
                        // Rows with an unmatched type are dropped. The warning is printed once per
                        // distinct type, not once per row.
                        if(action == null){
                            // Only display a warning message once per unmatched action type.
                            if (!unmatchedActTypes.contains(action_type)) {
                                Debug.println("WARNING:  BBDatabase.report_action_seq() - Found action type '" + action_type + "' with no matches in action mapping file " + mapFile,Debug.normalLevel);
                                unmatchedActTypes.add(action_type);
                            }
                        } else if (!action[0].isEmpty()) {
                builder.getOrCreateSequence(subject);
                Event event = builder.newEvent(timestamp);
                Item item = builder.newItem(action[0]);
                // action_class and action_id are read later by create_action_metadata to build the
                // Action for each item, so both must be stored here.
                item.getMetadata().put("action_type", action_type);
                item.getMetadata().put("action_class", action[1]);


                // Store the event and action ids, if present
                try {
                    int event_id = result_set.getInt(BBQueryColumn.EVENT_ID.getLabel());
                    if (!result_set.wasNull()) {
                        item.getMetadata().put(BBQueryColumn.EVENT_ID.getLabel(), event_id);
                    }
                } catch (SQLException e) {
                        // do nothing
                }

                try {
                    int action_id = result_set.getInt(BBQueryColumn.ACTION_ID.getLabel());
                    if (!result_set.wasNull()) {
                        item.getMetadata().put("action_id", action_id);
                    }
                } catch (SQLException e) {
                        // do nothing
                }

                // Save timestamps for context usage
                event.getMetadata().put("session_timestamp", session_timestamp);
                event.getMetadata().put("timestamp_offset", offset);
            }
        }

                Debug.println(Debug.normalLevel);
        Dataset data = builder.build();
        // Subject metadata is added after build because it iterates the finished sequences.
        if (includeSubjectMetadata) {
            addSubjectMetadata(data);
        }

        return data;
    } finally {
        result_set.close();
    }
  }

  protected Action create_action(String class_name, int action_id) throws ELLATECException {
    try {
        // The simple name is resolved inside Action's package, so "ActionConceptAdd" loads
        // org.ellatec.bettysbrain.util.action.ActionConceptAdd.
        Class<?> class_ = Class.forName(Action.class.getPackage().getName() + "." +  class_name);
        Class<? extends Action> action_class = class_.asSubclass(Action.class);
        // The class must have a public constructor taking a single int.
        Constructor<? extends Action> constructor = action_class.getConstructor(int.class);
        return constructor.newInstance(action_id);
    } catch (ClassCastException e) {
        // asSubclass throws ClassCastException when the class exists but does not extend Action.
        throw new ELLATECException("BBDatabase - '"+e.getMessage()+"' is not a subclass of Action.");
    } catch (ClassNotFoundException e) {
        // If this action does not have an Action subclass, default to ActionGeneric
                Debug.println("WARNING:  BBDatabase.create_action() - Specified action class '"
                        + e.getMessage()
                        + "' is not a valid class",Debug.normalLevel);
        // An unknown class name does not fail the load. The item gets an ActionGeneric after a
        // warning.
        return new ActionGeneric(action_id);
    } catch (SecurityException e) {
        throw new ELLATECException("BBDatabase - SecurityException: "+e.getMessage());
    } catch (NoSuchMethodException e) {
        throw new ELLATECException("BBDatabase - There is not an accessible " + class_name
                                     +" constructor: "+e.getMessage());
    } catch (IllegalArgumentException e) {
        throw new ELLATECException("BBDatabase - Illegal argument in " + class_name
                                     +" constructor: "+e.getMessage());
        } catch (InstantiationException e) {
            throw new ELLATECException("BBDatabase - Cannot instantiate an " + class_name
                                     +" object. (Possibly an abstract class?)");
    } catch (IllegalAccessException e) {
        throw new ELLATECException("BBDatabase - IllegalAccessException: The " + class_name
                                     +" constructor is inaccessible.");
    } catch (InvocationTargetException e) {
        throw new ELLATECException("BBDatabase - The " + class_name
                                     +" constructor threw an Exception:\n"+e.getCause().toString());
    }
  }

  public void create_action_metadata(Dataset data) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.create_action_metadata() - init_queries() has not " +
          "been called.");

    // These three queries are required, and getQuery throws if any of them is not available.
    PreparedStatement concept_stmt = getQuery(BBQueryKey.GET_RELATED_CONCEPTS);
    PreparedStatement link_stmt = getQuery(BBQueryKey.GET_RELATED_LINKS);
    PreparedStatement path_stmt = getQuery(BBQueryKey.GET_RELATED_PATHS);
    // Attempt to create statement to query related_topics table; may not be in the current schema.
    try {
        // This is only a probe for the topics query. A missing query gives one warning per call,
        // and getActionRelatedTopics then returns an empty set for each item.
        getQuery(BBQueryKey.GET_RELATED_TOPICS);
    } catch (ELLATECException e) {
        Debug.println("WARNING: No query exists for action_related_topics table, so no related topic information will be stored in actions.",Debug.normalLevel);
    }

    for (Sequence sequence : data) {

        // Print one line per sequence
        Debug.print(".",Debug.normalLevel);

      for (Event event : sequence) {
                int action_id;
                String action_class;
                for (Item item : event) {

                    // Load info from item
                    action_class = item.getMetadata().getValStr("action_class");
                    // action_class and action_id come from the metadata written by
                    // report_action_seq, so a dataset built any other way must carry both keys.
                    if (action_class == null || action_class.isEmpty()) {
                        throw new ELLATECException("BBDatabase.create_action_metadata(Dataset) - There is no Action to create in the MetaData." +
                            " Sequence: "+sequence.getName() + ", Item: " + item.toString());
                    }

                    // Report the sequence and item if the action_id is missing
                    try {
                        // A missing action_id surfaces here as a NullPointerException. It is
                        // rethrown with the sequence and item so the bad row can be found.
                        action_id = item.getMetadata().getValInt("action_id");
                    } catch (NullPointerException e) {
                        throw new ELLATECException("BBDatabase.create_action_metadata(Dataset) - There is no action_id in the MetaData." +
                            " Sequence: "+sequence.getName() + ", Item: " + item.toString());
                    }

                    // Create the action object
                    Action action = create_action(action_class, action_id);
                    // The action is stored on the item before its details are loaded.
                    item.getMetadata().put("action", action);

                    // store the concepts for the action
                    ResultSet result_set;
                    // The prepared statements are shared across all items, so the parameter is set
                    // again before each execution.
                    concept_stmt.setInt(1, action_id);
                    result_set = concept_stmt.executeQuery();
                    try {
                        Set<Entity> concepts = action.getConcepts();
                        while (result_set.next()) {
                            String concept_name = result_set.getString(BBQueryColumn.CONCEPT_NAME.getLabel());
                            concepts.add(new Entity(concept_name));
                        }
                    } finally {
                        result_set.close();
                    }

                    // store the relationships for the action
                    link_stmt.setInt(1, action_id);
                    result_set = link_stmt.executeQuery();
                    try {
                        Set<CausalLink> links = action.getLinks();
                        while (result_set.next()) {
                            links.add(create_link(result_set));
                        }
                    } finally {
                        result_set.close();
                    }

                    int current_path_number;
                    int previous_path_number = -1;
                    ArrayList<CausalLink> current_path = null;
                    // store any paths of relationships for the action
                    path_stmt.setInt(1, action_id);
                    result_set = path_stmt.executeQuery();

                    try {
                        Set<CausalPath> paths = action.getPaths();
                        while (result_set.next()) {
                            current_path_number = result_set.getInt(BBQueryColumn.PATH_NUMBER.getLabel());

                            // If this is a new path, start a new array and create a path object of the last one
                            if (current_path_number != previous_path_number) {
                                previous_path_number = current_path_number;
                                if (current_path != null) {
                                    paths.add(new CausalPath(current_path));
                                }
                                current_path = new ArrayList<CausalLink>();
                            }

                            current_path.add(create_link(result_set));
                        }

                        // this should catch the last path
                        if (current_path != null) {
                            paths.add(new CausalPath(current_path));
                        }
                    } finally {
                        result_set.close();
                    }

                    Set<String> topics = action.getTopics();
                    topics.addAll(getActionRelatedTopics(action_id));

                    // initActionDetails runs only after concepts, links, paths and topics are
                    // filled in, and addDefMD runs last.
                    action.initActionDetails(this, action_id);

                    action.addDefMD(item);
                }
      }
    }

        Debug.println(Debug.normalLevel);
  }

    /**
     * Queries for and stores the set of topic strings for the given action from the action_related_topics table, if present in the schema.
     *
     * @param action_id The id of the action just being created whose topic information needs to be loaded.
     * @return The set of topics for the given action.
     * @throws SQLException if a database exception occurs.
     */
    protected Set<String> getActionRelatedTopics(int action_id) throws SQLException {
        PreparedStatement topics_stmt;
        try {
            topics_stmt = getQuery(BBQueryKey.GET_RELATED_TOPICS);
        } catch (ELLATECException e) {
            // Empty topics list
            return ImmutableSet.of();
        }
    topics_stmt.setInt(1, action_id);
        ResultSet result_set = topics_stmt.executeQuery();

        Set<String> topics = Sets.newHashSet();
        try {
            while (result_set.next()) {
                String topic = result_set.getString(BBQueryColumn.TOPIC_NAME.getLabel());
                topics.add(topic);
            }
            return topics;
        } finally {
            result_set.close();
        }
    }

  public String get_read_page(int action_id) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.get_read_page() - init_queries() has not " +
          "been called.");

    PreparedStatement readinfo_stmt = getQuery(BBQueryKey.GET_READ_INFO);

    String page = "";
    readinfo_stmt.setInt(1, action_id);
    ResultSet result_set = readinfo_stmt.executeQuery();
    try {
        if (result_set.next()) {
            page = result_set.getString(BBQueryColumn.TARGET_PAGE.getLabel());
        }
    } finally {
        result_set.close();
    }

    // A missing or empty page is reported as null
    if (page == null || page.isEmpty()) {
        page = null;
    }

    return page;
  }

    /**
     * Set the switch information for this ActionActivitySwitch based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the ActionActivitySwitch
     * @param actionActivitySwitch <CODE>ActionActivitySwitch</CODE> the ActionActivitySwitch to set
     */
    public void set_activity_switch_info(int action_id, ActionActivitySwitch actionActivitySwitch) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.get_qaction_info() - init_queries() has not " +
          "been called.");

    PreparedStatement activityQuery = getQuery(BBQueryKey.GET_ACTIVITY_SWITCH_INFO);
    activityQuery.setInt(1, action_id);
    ResultSet result_set = activityQuery.executeQuery();
    try {
        // Only the first row is used. With no row, the action is left unchanged.
        if (result_set.next()) {
            actionActivitySwitch.setPreviousActivityName(result_set.getString(BBQueryColumn.OLD_ACTIVITY_NAME.getLabel()));
            actionActivitySwitch.setNewActivityName(result_set.getString(BBQueryColumn.NEW_ACTIVITY_NAME.getLabel()));
        }
    } finally {
        result_set.close();
    }
  }

    /**
     * Set the Causal Link Add information for this action based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the ActionCausalLinkAdd
     * @param actionLinkAdd <CODE>ActionCausalLinkAdd</CODE> the ActionCausalLinkAdd to set
     */
    public void set_linkadd_action_info(int action_id, ActionCausalLinkAdd actionLinkAdd) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.set_linkadd_action_info() - init_queries() has not " +
          "been called.");

    PreparedStatement linkQuery = getQuery(BBQueryKey.GET_LINK_INFO);
    linkQuery.setInt(1, action_id);
    ResultSet result_set = linkQuery.executeQuery();
    try {
        // With no row, the added link is never set.
        if (result_set.next()) {

            // Link stuff
            Entity source = new Entity(result_set.getString(BBQueryColumn.LINK_SOURCE_CONCEPT_NAME.getLabel()));
            Entity target = new Entity(result_set.getString(BBQueryColumn.LINK_TARGET_CONCEPT_NAME.getLabel()));
            CausalLink.Sign sign = CausalLink.Sign.fromString(result_set.getString(BBQueryColumn.LINK_SIGN.getLabel()));
            // Confidence is allowed to be null
            String linkConfidenceString = result_set.getString(BBQueryColumn.LINK_CONFIDENCE.getLabel());
            LinkConfidence confidence;
            if (linkConfidenceString != null){
                confidence = LinkConfidence.fromString(linkConfidenceString);
            }
            else {
                confidence = null;
            }
            CausalLinkCategory category = CausalLinkCategory.fromString(result_set.getString(BBQueryColumn.LINK_CATEGORY.getLabel()));

            // Populate new CausalLink
            CausalLink newLink = new CausalLink(source, target, sign, confidence, category);
            actionLinkAdd.setAddedLink(newLink);
        }
    } finally {
        result_set.close();
    }

  }


    /**
     * Set the Causal Link Delete information for this action based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the ActionCausalLinkDelete
     * @param actionLinkDel <CODE>ActionCausalLinkDelete</CODE> the ActionCausalLinkDelete to set
     */
    public void set_linkdelete_action_info(int action_id, ActionCausalLinkDelete actionLinkDel) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.set_linkadd_action_info() - init_queries() has not " +
          "been called.");

    PreparedStatement linkQuery = getQuery(BBQueryKey.GET_LINK_INFO);
    linkQuery.setInt(1, action_id);
    ResultSet result_set = linkQuery.executeQuery();
    try {
        if (result_set.next()) {

            // Link stuff
            Entity source = new Entity(result_set.getString(BBQueryColumn.LINK_SOURCE_CONCEPT_NAME.getLabel()));
            Entity target = new Entity(result_set.getString(BBQueryColumn.LINK_TARGET_CONCEPT_NAME.getLabel()));
            CausalLink.Sign sign = CausalLink.Sign.fromString(result_set.getString(BBQueryColumn.LINK_SIGN.getLabel()));
            // Confidence is allowed to be null
            String linkConfidenceString = result_set.getString(BBQueryColumn.LINK_CONFIDENCE.getLabel());
            LinkConfidence confidence;
            if (linkConfidenceString != null){
                confidence = LinkConfidence.fromString(linkConfidenceString);
            }
            else {
                confidence = null;
            }
            CausalLinkCategory category = CausalLinkCategory.fromString(result_set.getString(BBQueryColumn.LINK_CATEGORY.getLabel()));

            // Populate new CausalLink
            CausalLink deletedLink = new CausalLink(source, target, sign, confidence, category);
            actionLinkDel.setDeletedLink(deletedLink);
        }
    } finally {
        result_set.close();
    }
  }


    /**
     * Set the relevant information for this action based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the ActionCausalLinkEditConfidence
     * @param act <CODE>ActionCausalLinkEditConfidence</CODE> the ActionCausalLinkEditConfidence to set
     * @return <CODE>boolean</CODE> whether all of the information was found
     */
    public boolean set_lconfidence_info(int action_id, ActionCausalLinkEditConfidence act) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.get_confidence_value() - init_queries() has not " +
          "been called.");

    PreparedStatement confinfo_stmt = getQuery(BBQueryKey.GET_LINK_CONFIDENCE_INFO);

    CausalLink link = null;
    String oldValStr = null;
    String newValStr = null;
    Boolean hasEvidence = null;

    confinfo_stmt.setInt(1, action_id);
    ResultSet result_set = confinfo_stmt.executeQuery();
    try {
        if (result_set.next()) {

            // Link stuff
            Entity source = new Entity(result_set.getString(BBQueryColumn.LINK_SOURCE_CONCEPT_NAME.getLabel()));
            Entity target = new Entity(result_set.getString(BBQueryColumn.LINK_TARGET_CONCEPT_NAME.getLabel()));
            CausalLink.Sign sign = CausalLink.Sign.fromString(result_set.getString(BBQueryColumn.LINK_SIGN.getLabel()));
            // Confidence is allowed to be null
            String linkConfidenceString = result_set.getString(BBQueryColumn.LINK_CONFIDENCE.getLabel());
            LinkConfidence confidence;
            if (linkConfidenceString != null){
                confidence = LinkConfidence.fromString(linkConfidenceString);
            }
            else {
                confidence = null;
            }
            CausalLinkCategory category = CausalLinkCategory.fromString(result_set.getString(BBQueryColumn.LINK_CATEGORY.getLabel()));
            link = new CausalLink(source, target, sign, confidence, category);

            // Confidence stuff
            oldValStr = result_set.getString(BBQueryColumn.OLD_CONFIDENCE.getLabel());
            newValStr = result_set.getString(BBQueryColumn.NEW_CONFIDENCE.getLabel());
            // getBoolean returns false for SQL NULL. hasEvidence is therefore null only when no
            // row came back, and a NULL column is read as false, not as missing.
            hasEvidence = result_set.getBoolean(BBQueryColumn.CONFIDENCE_HAS_EVIDENCE.getLabel());
        }
    } finally {
        result_set.close();
    }

    // Every part that could be read is set on the action, and false is returned if any part is
    // missing or unparseable. A false result can leave the action partly filled.
    boolean success = true;
    if (link != null) {
        act.setLink(link);
    }
    else {
        success = false;
    }

    LinkConfidence oldVal;
    if (oldValStr != null) {
        oldVal = LinkConfidence.fromString(oldValStr);
        if (oldVal != null) {
            act.setOldVal(oldVal);
        }
        else {
            success = false;
        }
    }
    else {
        success = false;
    }

    LinkConfidence newVal;
    if (newValStr != null) {
        newVal = LinkConfidence.fromString(newValStr);
        if (newVal != null) {
            act.setNewVal(newVal);
        }
        else {
            success = false;
        }
    }
    else {
        success = false;
    }

    if (hasEvidence != null) {
        act.setEvidence(hasEvidence);
    }
    else {
        success = false;
    }

    return success;

  }

    /**
     * Set the relevant information for this action based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the ActionCausalLinkEditSign
     * @param actionLinkEdit <CODE>ActionCausalLinkEditSign</CODE> the ActionCausalLinkEditSign to set
     */
    public void set_linkedit_action_info(int action_id, ActionCausalLinkEditSign actionLinkEdit) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.set_linkadd_action_info() - init_queries() has not " +
          "been called.");

    PreparedStatement linkQuery = getQuery(BBQueryKey.GET_LINK_INFO);
    linkQuery.setInt(1, action_id);
    ResultSet result_set = linkQuery.executeQuery();
    try {
        if (result_set.next()) {

            // Link stuff
            Entity source = new Entity(result_set.getString(BBQueryColumn.LINK_SOURCE_CONCEPT_NAME.getLabel()));
            Entity target = new Entity(result_set.getString(BBQueryColumn.LINK_TARGET_CONCEPT_NAME.getLabel()));
            CausalLink.Sign sign = CausalLink.Sign.fromString(result_set.getString(BBQueryColumn.LINK_SIGN.getLabel()));
            // Confidence is allowed to be null
            String linkConfidenceString = result_set.getString(BBQueryColumn.LINK_CONFIDENCE.getLabel());
            LinkConfidence confidence;
            if (linkConfidenceString != null){
                confidence = LinkConfidence.fromString(linkConfidenceString);
            }
            else {
                confidence = null;
            }
            CausalLinkCategory category = CausalLinkCategory.fromString(result_set.getString(BBQueryColumn.LINK_CATEGORY.getLabel()));

            // Populate new CausalLink
            CausalLink newLink = new CausalLink(source, target, sign, confidence, category);
            actionLinkEdit.setResultingLink(newLink);
        }
    } finally {
        result_set.close();
    }

    PreparedStatement expertLinkQuery = getQuery(BBQueryKey.GET_EXPERT_LINK_EDITED_INFO);
    expertLinkQuery.setInt(1, action_id);
    result_set = expertLinkQuery.executeQuery();
    try {
        if (result_set.next()) {
            // does the resulting link in the editedLink match the opposite of the expertLink
            actionLinkEdit.setOldLinkWasCorrect(actionLinkEdit.getResultingLink().getSign().invert() ==
                                                CausalLink.Sign.fromString(result_set.getString(BBQueryColumn.LINK_SIGN.getLabel())));
        } else {
            // expert link was never edited so it must be false
            actionLinkEdit.setOldLinkWasCorrect(false);
        }
    } finally {
        result_set.close();
    }

  }


    /**
     * Set the relevant information for this action based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the ActionConceptAdd
     * @param actionConceptAdd <CODE>ActionConceptAdd</CODE> the ActionConceptAdd to set
     */
    public void set_concadd_action_info(int action_id, ActionConceptAdd actionConceptAdd) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.set_linkadd_action_info() - init_queries() has not " +
          "been called.");

    PreparedStatement conceptQuery = getQuery(BBQueryKey.GET_CONCEPT_INFO);
    conceptQuery.setInt(1, action_id);
    ResultSet result_set = conceptQuery.executeQuery();
    try {
        if (result_set.next()) {

            // Concept stuff
            Entity addedConcept = new Entity(result_set.getString(BBQueryColumn.CONCEPT_NAME.getLabel()));
            actionConceptAdd.setAddedEntity(addedConcept);
        }
    } finally {
        result_set.close();
    }

  }


    /**
     * Set the direct information for this action based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the ActionConceptDelete
     * @param actionConceptDelete <CODE>ActionConceptDelete</CODE> the ActionConceptDelete to set
     */
    public void set_concdel_action_info(int action_id, ActionConceptDelete actionConceptDelete) throws SQLException, ELLATECException {
        // Throw exception if this object has been closed.
        validateNotClosed();

        if (!is_init_queries) throw new IllegalStateException(
                "BBDatabase.set_linkadd_action_info() - init_queries() has not " +
                "been called.");

        // Concept stuff
        PreparedStatement conceptQuery = getQuery(BBQueryKey.GET_CONCEPT_INFO);
        conceptQuery.setInt(1, action_id);
        ResultSet result_set = conceptQuery.executeQuery();
        try {
            if (result_set.next()) {
                Entity deletedEntity = new Entity(result_set.getString(BBQueryColumn.CONCEPT_NAME.getLabel()));
                actionConceptDelete.setDeletedEntity(deletedEntity);
            }
        } finally {
            result_set.close();
        }

        // Links stuff
        Set<CausalLink> deletedLinks = Sets.newHashSet();
        PreparedStatement linkQuery = getQuery(BBQueryKey.GET_LINK_INFO);
        linkQuery.setInt(1, action_id);
        result_set = linkQuery.executeQuery();
        try {
            // Every GET_LINK_INFO row for the action is collected as a deleted link. The set is
            // passed on even when it is empty.
            while (result_set.next()) {
                // Link stuff
                Entity source = new Entity(result_set.getString(BBQueryColumn.LINK_SOURCE_CONCEPT_NAME.getLabel()));
                Entity target = new Entity(result_set.getString(BBQueryColumn.LINK_TARGET_CONCEPT_NAME.getLabel()));
                CausalLink.Sign sign = CausalLink.Sign.fromString(result_set.getString(BBQueryColumn.LINK_SIGN.getLabel()));
                // Confidence is allowed to be null
                String linkConfidenceString = result_set.getString(BBQueryColumn.LINK_CONFIDENCE.getLabel());
                LinkConfidence confidence;
                if (linkConfidenceString != null){
                    confidence = LinkConfidence.fromString(linkConfidenceString);
                }
                else {
                    confidence = null;
                }
                CausalLinkCategory category = CausalLinkCategory.fromString(result_set.getString(BBQueryColumn.LINK_CATEGORY.getLabel()));
                deletedLinks.add(new CausalLink(source, target, sign, confidence, category));
            }
            actionConceptDelete.setDeletedCausalLinks(deletedLinks);
        } finally {
            result_set.close();
        }

    }

    /**
     * Set the conversation information for this action based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the ActionConversation
     * @param actionConversation <CODE>ActionConversation</CODE> the ActionConversation to set
     */
    public void set_conversation_info(int action_id, ActionConversation actionConversation) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.get_qaction_info() - init_queries() has not " +
          "been called.");

    PreparedStatement activityQuery = getQuery(BBQueryKey.GET_CONVERSATION_INFO);
    activityQuery.setInt(1, action_id);
    ResultSet result_set = activityQuery.executeQuery();
    try {
        if (result_set.next()) {
            // Only a value of 1 means the user started the conversation. Zero, NULL (read as 0)
            // and any other value give false.
            actionConversation.setUserInitiated(result_set.getInt(BBQueryColumn.USER_STARTED_CONVO.getLabel()) == 1);
            actionConversation.setAgentName(result_set.getString(BBQueryColumn.AGENT_NAME.getLabel()));
        }
    } finally {
        result_set.close();
    }
  }

    /**
     * Set the relevant information for this action based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the ActionQuestionEval
     * @param actionQuestionEval <CODE>ActionQuestionEval</CODE> the ActionQuestionEval to set
     */
    public void set_questioneval_action_info(int action_id, ActionQuestionEval actionQuestionEval) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.set_linkadd_action_info() - init_queries() has not " +
          "been called.");

    PreparedStatement questionEvalQuery = getQuery(BBQueryKey.GET_QUESTION_EVAL_INFO);
    questionEvalQuery.setInt(1, action_id);
    ResultSet result_set = questionEvalQuery.executeQuery();
    try {
        if (result_set.next()) {

            // Question stuff
            Entity source = new Entity(result_set.getString(BBQueryColumn.QUESTION_SOURCE_CONCEPT_NAME.getLabel()));
            Entity target = new Entity(result_set.getString(BBQueryColumn.QUESTION_TARGET_CONCEPT_NAME.getLabel()));
            CausalQuestion.Effect effect = CausalQuestion.Effect.fromString(result_set.getString(BBQueryColumn.QUESTION_EFFECT.getLabel()));
            String gradeString = result_set.getString(BBQueryColumn.QUESTION_GRADE.getLabel());
            // Any grade text other than the three listed stays INCORRECT, and the comparison is
            // case-sensitive.
            GradedAnswer.Grade grade = GradedAnswer.Grade.INCORRECT;
            if (gradeString.equals("correct")) {
                grade = GradedAnswer.Grade.CORRECT;
            } else if (gradeString.equals("incorrect")) {
                grade = GradedAnswer.Grade.INCORRECT;
            } else if (gradeString.equals("right_so_far")) {
                grade = GradedAnswer.Grade.RIGHT_SO_FAR;
            }

            // Populate new Question
            CausalQuestion question = new CausalQuestion(source, target, effect);
            actionQuestionEval.setEvaluatedQuestion(question);
            actionQuestionEval.setQuestionGrade(grade);
        }
    } finally {
        result_set.close();
    }

    // Evidence stuff; for all
    Map<CausalLink, LinkEvidence> evidence = Maps.newHashMap();
    PreparedStatement evidenceQuery = getQuery(BBQueryKey.GET_EVIDENCE_INFO);
    evidenceQuery.setInt(1, action_id);
    result_set = evidenceQuery.executeQuery();
    try {
        while (result_set.next()) {
            // Evidence stuff
            Entity source = new Entity(result_set.getString(BBQueryColumn.LINK_SOURCE_CONCEPT_NAME.getLabel()));
            Entity target = new Entity(result_set.getString(BBQueryColumn.LINK_TARGET_CONCEPT_NAME.getLabel()));
            CausalLink.Sign sign = CausalLink.Sign.fromString(result_set.getString(BBQueryColumn.LINK_SIGN.getLabel()));

            LinkEvidence evidenceForLink = LinkEvidence.fromString(result_set.getString(BBQueryColumn.LINK_EVIDENCE.getLabel()));
            // Key links are built from source, target and sign only. A later row for an equal link
            // replaces the evidence from an earlier one.
            evidence.put(new CausalLink(source, target, sign, null), evidenceForLink);
        }
        actionQuestionEval.setGeneratedEvidence(evidence);
    } finally {
        result_set.close();
    }
  }

    /**
     * Set the relevant information for this action based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the ActionExplanation
     * @param actionExplanation <CODE>ActionExplanation</CODE> the ActionExplanation to set
     */
    public void set_expl_action_info(int action_id, ActionExplanation actionExplanation) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.set_linkadd_action_info() - init_queries() has not " +
          "been called.");

    PreparedStatement explQuery = getQuery(BBQueryKey.GET_EXPLANATION_INFO);
    explQuery.setInt(1, action_id);
    ResultSet result_set = explQuery.executeQuery();
    try {
        if (result_set.next()) {

            // Question stuff
            Entity source = new Entity(result_set.getString(BBQueryColumn.QUESTION_SOURCE_CONCEPT_NAME.getLabel()));
            Entity target = new Entity(result_set.getString(BBQueryColumn.QUESTION_TARGET_CONCEPT_NAME.getLabel()));
            CausalQuestion.Effect effect = CausalQuestion.Effect.fromString(result_set.getString(BBQueryColumn.QUESTION_EFFECT.getLabel()));

            // Populate new Question
            CausalQuestion question = new CausalQuestion(source, target, effect);
            actionExplanation.setQuestion(question);
        }
    } finally {
        result_set.close();
    }

    // Evidence stuff; for all
    Map<CausalLink, LinkEvidence> evidence = Maps.newHashMap();
    PreparedStatement evidenceQuery = getQuery(BBQueryKey.GET_EVIDENCE_INFO);
    evidenceQuery.setInt(1, action_id);
    result_set = evidenceQuery.executeQuery();
    try {
        while (result_set.next()) {
            // Evidence stuff
            Entity source = new Entity(result_set.getString(BBQueryColumn.LINK_SOURCE_CONCEPT_NAME.getLabel()));
            Entity target = new Entity(result_set.getString(BBQueryColumn.LINK_TARGET_CONCEPT_NAME.getLabel()));
            CausalLink.Sign sign = CausalLink.Sign.fromString(result_set.getString(BBQueryColumn.LINK_SIGN.getLabel()));

            LinkEvidence evidenceForLink = LinkEvidence.fromString(result_set.getString(BBQueryColumn.LINK_EVIDENCE.getLabel()));
            evidence.put(new CausalLink(source, target, sign, null), evidenceForLink);
        }
        actionExplanation.setGeneratedEvidence(evidence);
    } finally {
        result_set.close();
    }
  }
    /**
     * Set the relevant information for this action based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the ActionQuizSelected
     * @param actionQuiz <CODE>ActionQuizSelected</CODE> the ActionQuizSelected to set
     */
    public void set_quiz_selected_action_info(int action_id, ActionQuizSelected actionQuiz) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.get_qaction_info() - init_queries() has not " +
          "been called.");

    // Quiz stuff
        QuizData.QuizType quizType = QuizData.QuizType.FINAL;
        // These defaults are used when GET_QUIZ_INFO returns no rows: a FINAL quiz with an empty
        // name and no questions.
        String quizName = "";
        List<GradedAnswer> questions = Lists.newArrayList();
        CausalMap map = null;
    PreparedStatement quizQuery = getQuery(BBQueryKey.GET_QUIZ_INFO);
    quizQuery.setInt(1, action_id);
    ResultSet result_set = quizQuery.executeQuery();
    try {
        if (result_set.next()) {


            quizType = QuizData.QuizType.fromString(result_set.getString(BBQueryColumn.QUIZ_TYPE.getLabel()));
            quizName = result_set.getString(BBQueryColumn.QUIZ_NAME.getLabel());
                    // Question stuff
            do {
                Entity source = new Entity(result_set.getString(BBQueryColumn.QUESTION_SOURCE_CONCEPT_NAME.getLabel()));
                Entity target = new Entity(result_set.getString(BBQueryColumn.QUESTION_TARGET_CONCEPT_NAME.getLabel()));
                CausalQuestion.Effect effect = CausalQuestion.Effect.fromString(result_set.getString(BBQueryColumn.QUESTION_EFFECT.getLabel()));
                AnsweredQuestion.Answer answer = AnsweredQuestion.Answer.fromString(result_set.getString(BBQueryColumn.QUESTION_ANSWER.getLabel()));

                String gradeString = result_set.getString(BBQueryColumn.QUESTION_GRADE.getLabel());
                GradedAnswer.Grade grade = GradedAnswer.Grade.INCORRECT;
                if (gradeString.equals("correct")) {
                    grade = GradedAnswer.Grade.CORRECT;
                } else if (gradeString.equals("incorrect")) {
                    grade = GradedAnswer.Grade.INCORRECT;
                } else if (gradeString.equals("right_so_far")) {
                    grade = GradedAnswer.Grade.RIGHT_SO_FAR;
                }

                int editDistance = result_set.getInt(BBQueryColumn.QUESTION_EDIT_DISTANCE.getLabel());

                // Create GradedAnswer, & add to ArrayList
                CausalQuestion question = new CausalQuestion(source, target, effect);
                AnsweredQuestion question2 = new AnsweredQuestion(question, answer);
                GradedAnswer question3 = new GradedAnswer(question2, grade, editDistance);
                questions.add(question3);
            } while (result_set.next());
        }
    } finally {
        result_set.close();
    }

    // get the subject id
    PreparedStatement sessionQuery = getQuery(BBQueryKey.GET_SESSION_DATA);
    sessionQuery.setInt(1, action_id);
    // executeQuery runs inside the try. If it throws, result_set still refers to the quiz result
    // set closed above, and closing an already closed ResultSet has no effect under JDBC.
    try {
        result_set = sessionQuery.executeQuery();
        if (result_set.next()) {
            String subject = result_set.getString(BBQueryColumn.SUBJECT_ID.getLabel());
            Date session_date = result_set.getDate(BBQueryColumn.SESSION_TIMESTAMP.getLabel());
            // map stays null when the session query returns no row.
            map = loadQuizCausalMapFromActionId(action_id,subject,session_date);
        }
    } finally {
        result_set.close();
    }

    // QuizData is built even when no quiz rows or session row were found, so it may hold an empty
    // list and a null map.
    actionQuiz.setQuizData(new QuizData(map, questions, 0L, quizType,quizName));
  }

    public void set_quiz_question_selected_action_info(int action_id, ActionQuizQuestionSelected actionQuizQuestionSelected) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.get_qaction_info() - init_queries() has not " +
          "been called.");

    // Quiz stuff
        QuizData.QuizType quizType = QuizData.QuizType.FINAL;
        String quizName = "";
        List<GradedAnswer> questions = Lists.newArrayList();
        CausalMap map = null;
    PreparedStatement quizQuery = getQuery(BBQueryKey.GET_QUIZ_INFO);
    quizQuery.setInt(1, action_id);
    ResultSet result_set = quizQuery.executeQuery();
    try {
        if (result_set.next()) {


            quizType = QuizData.QuizType.fromString(result_set.getString(BBQueryColumn.QUIZ_TYPE.getLabel()));
            quizName = result_set.getString(BBQueryColumn.QUIZ_NAME.getLabel());
                    // Question stuff
            do {
                Entity source = new Entity(result_set.getString(BBQueryColumn.QUESTION_SOURCE_CONCEPT_NAME.getLabel()));
                Entity target = new Entity(result_set.getString(BBQueryColumn.QUESTION_TARGET_CONCEPT_NAME.getLabel()));
                CausalQuestion.Effect effect = CausalQuestion.Effect.fromString(result_set.getString(BBQueryColumn.QUESTION_EFFECT.getLabel()));
                AnsweredQuestion.Answer answer = AnsweredQuestion.Answer.fromString(result_set.getString(BBQueryColumn.QUESTION_ANSWER.getLabel()));

                String gradeString = result_set.getString(BBQueryColumn.QUESTION_GRADE.getLabel());
                GradedAnswer.Grade grade = GradedAnswer.Grade.INCORRECT;
                if (gradeString.equals("correct")) {
                    grade = GradedAnswer.Grade.CORRECT;
                } else if (gradeString.equals("incorrect")) {
                    grade = GradedAnswer.Grade.INCORRECT;
                } else if (gradeString.equals("right_so_far")) {
                    grade = GradedAnswer.Grade.RIGHT_SO_FAR;
                }

                int editDistance = result_set.getInt(BBQueryColumn.QUESTION_EDIT_DISTANCE.getLabel());

                // Create GradedAnswer, & add to ArrayList
                CausalQuestion question = new CausalQuestion(source, target, effect);
                AnsweredQuestion question2 = new AnsweredQuestion(question, answer);
                GradedAnswer question3 = new GradedAnswer(question2, grade, editDistance);
                questions.add(question3);
            } while (result_set.next());
        }
    } finally {
        result_set.close();
    }

        // get the subject id
    PreparedStatement sessionQuery = getQuery(BBQueryKey.GET_SESSION_DATA);
    sessionQuery.setInt(1, action_id);
    try {
        result_set = sessionQuery.executeQuery();
        if (result_set.next()) {
            String subject = result_set.getString(BBQueryColumn.SUBJECT_ID.getLabel());
            Date session_date = result_set.getDate(BBQueryColumn.SESSION_TIMESTAMP.getLabel());
            map = loadQuizCausalMapFromActionId(action_id,subject,session_date);
        }
    } finally {
        result_set.close();
    }
    // The quiz data is set before evidence and selection are loaded. The selected question below
    // is taken from the same questions list.
    actionQuizQuestionSelected.setQuizData(new QuizData(map, questions, 0L, quizType,quizName));

    // Evidence stuff; for all
    Map<CausalLink, LinkEvidence> evidence = Maps.newHashMap();
    PreparedStatement evidenceQuery = getQuery(BBQueryKey.GET_EVIDENCE_INFO);
    evidenceQuery.setInt(1, action_id);
    result_set = evidenceQuery.executeQuery();
    try {
        while (result_set.next()) {
            // Evidence stuff
            Entity source = new Entity(result_set.getString(BBQueryColumn.LINK_SOURCE_CONCEPT_NAME.getLabel()));
            Entity target = new Entity(result_set.getString(BBQueryColumn.LINK_TARGET_CONCEPT_NAME.getLabel()));
            CausalLink.Sign sign = CausalLink.Sign.fromString(result_set.getString(BBQueryColumn.LINK_SIGN.getLabel()));

            LinkEvidence evidenceForLink = LinkEvidence.fromString(result_set.getString(BBQueryColumn.LINK_EVIDENCE.getLabel()));
            evidence.put(new CausalLink(source, target, sign, null), evidenceForLink);
        }
        actionQuizQuestionSelected.setGeneratedEvidence(evidence);
    } finally {
        result_set.close();
    }

    // Quiz stuff
    PreparedStatement selectedQuestionQuery = getQuery(BBQueryKey.GET_QUIZ_QUESTION_SELECTED_INFO);
    selectedQuestionQuery.setInt(1, action_id);
    result_set = selectedQuestionQuery.executeQuery();
    try {
        if (result_set.next()) {
            int question_number = result_set.getInt(BBQueryColumn.QUIZ_QUESTION_NUMBER.getLabel());
            // QUIZ_QUESTION_NUMBER is 1-based and indexes the questions list in the row order of
            // GET_QUIZ_INFO, so 3 selects questions.get(2). A number of 0 or one past the list
            // size throws IndexOutOfBoundsException.
            actionQuizQuestionSelected.setSelectedQuestion(questions.get(question_number-1));
        }
    } finally {
        result_set.close();
    }
  }


    /**
     * Set the relevant information for this action based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the ActionQuizTaken
     * @param actionQuiz <CODE>ActionQuizTaken</CODE> the ActionQuizTaken to set
     */
    public void set_quiz_taken_action_info(int action_id, ActionQuizTaken actionQuiz) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.get_qaction_info() - init_queries() has not " +
          "been called.");

    // Quiz stuff
        QuizData.QuizType quizType = QuizData.QuizType.FINAL;
        String quizName = "";
        List<GradedAnswer> questions = Lists.newArrayList();
        CausalMap map = null;
    PreparedStatement quizQuery = getQuery(BBQueryKey.GET_QUIZ_INFO);
    quizQuery.setInt(1, action_id);
    ResultSet result_set = quizQuery.executeQuery();
    try {
        if (result_set.next()) {

            quizType = QuizData.QuizType.fromString(result_set.getString(BBQueryColumn.QUIZ_TYPE.getLabel()));
            quizName = result_set.getString(BBQueryColumn.QUIZ_NAME.getLabel());
                    // Question stuff
            do {
                Entity source = new Entity(result_set.getString(BBQueryColumn.QUESTION_SOURCE_CONCEPT_NAME.getLabel()));
                Entity target = new Entity(result_set.getString(BBQueryColumn.QUESTION_TARGET_CONCEPT_NAME.getLabel()));
                CausalQuestion.Effect effect = CausalQuestion.Effect.fromString(result_set.getString(BBQueryColumn.QUESTION_EFFECT.getLabel()));
                AnsweredQuestion.Answer answer = AnsweredQuestion.Answer.fromString(result_set.getString(BBQueryColumn.QUESTION_ANSWER.getLabel()));

                String gradeString = result_set.getString(BBQueryColumn.QUESTION_GRADE.getLabel());
                GradedAnswer.Grade grade = GradedAnswer.Grade.INCORRECT;
                if (gradeString.equals("correct")) {
                    grade = GradedAnswer.Grade.CORRECT;
                } else if (gradeString.equals("incorrect")) {
                    grade = GradedAnswer.Grade.INCORRECT;
                } else if (gradeString.equals("right_so_far")) {
                    grade = GradedAnswer.Grade.RIGHT_SO_FAR;
                }

                int editDistance = result_set.getInt(BBQueryColumn.QUESTION_EDIT_DISTANCE.getLabel());

                // Create GradedAnswer, & add to ArrayList
                CausalQuestion question = new CausalQuestion(source, target, effect);
                AnsweredQuestion question2 = new AnsweredQuestion(question, answer);
                GradedAnswer question3 = new GradedAnswer(question2, grade, editDistance);
                questions.add(question3);
            } while (result_set.next());
        }
    } finally {
        result_set.close();
    }

        // get the subject id
    PreparedStatement sessionQuery = getQuery(BBQueryKey.GET_SESSION_DATA);
    sessionQuery.setInt(1, action_id);
    try {
        result_set = sessionQuery.executeQuery();
        if (result_set.next()) {
            String subject = result_set.getString(BBQueryColumn.SUBJECT_ID.getLabel());
            Date session_date = result_set.getDate(BBQueryColumn.SESSION_TIMESTAMP.getLabel());
            map = loadQuizCausalMapFromActionId(action_id,subject,session_date);
        }
    } finally {
        result_set.close();
    }

    actionQuiz.setQuizData(new QuizData(map, questions, 0L, quizType,quizName));

    // Evidence stuff; for all
    Map<CausalLink, LinkEvidence> evidence = Maps.newHashMap();
    PreparedStatement evidenceQuery = getQuery(BBQueryKey.GET_EVIDENCE_INFO);
    evidenceQuery.setInt(1, action_id);
    result_set = evidenceQuery.executeQuery();
    try {
        while (result_set.next()) {
            // Evidence stuff
            Entity source = new Entity(result_set.getString(BBQueryColumn.LINK_SOURCE_CONCEPT_NAME.getLabel()));
            Entity target = new Entity(result_set.getString(BBQueryColumn.LINK_TARGET_CONCEPT_NAME.getLabel()));
            CausalLink.Sign sign = CausalLink.Sign.fromString(result_set.getString(BBQueryColumn.LINK_SIGN.getLabel()));

            LinkEvidence evidenceForLink = LinkEvidence.fromString(result_set.getString(BBQueryColumn.LINK_EVIDENCE.getLabel()));
            evidence.put(new CausalLink(source, target, sign, null), evidenceForLink);
        }
        actionQuiz.setGeneratedEvidence(evidence);
    } finally {
        result_set.close();
    }
  }


    /**
     * Set the relevant information for this action based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the ActionKCProblemAttempt
     * @param actionKCProblemAttempt <CODE>ActionKCProblemAttempt</CODE> the ActionKCProblemAttempt to set
     */
    public void set_kc_problem_attempt_action_info(int action_id, ActionKCProblemAttempt actionKCProblemAttempt) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.set_linkadd_action_info() - init_queries() has not " +
          "been called.");

    // Problem stuff
    PreparedStatement attemptQuery = getQuery(BBQueryKey.GET_KC_SOLUTION_ATTEMPT);
    attemptQuery.setInt(1, action_id);
    ResultSet result_set = attemptQuery.executeQuery();
    try {
        if (result_set.next()) {

            // Problem stuff
            actionKCProblemAttempt.setAttemptNumber(result_set.getInt(BBQueryColumn.PROBLEM_ATTEMPT_NUMBER.getLabel()));
            int isCorrect = result_set.getInt(BBQueryColumn.PROBLEM_IS_CORRECT.getLabel());
            // Only 1 counts as correct. NULL reads as 0 and gives false.
            actionKCProblemAttempt.setIsCorrect(isCorrect == 1);
        }
    } finally {
        result_set.close();
    }
  }

    /**
     * Set the relevant information for this action based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the ActionMonProblemAttempt
     * @param actionMonProblemAttempt <CODE>ActionMonProblemAttempt</CODE> the ActionMonProblemAttempt to set
     */
    public void set_mon_problem_attempt_action_info(int action_id, ActionMonProblemAttempt actionMonProblemAttempt) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.set_linkadd_action_info() - init_queries() has not " +
          "been called.");

    // Problem stuff
    PreparedStatement attemptQuery = getQuery(BBQueryKey.GET_MON_SOLUTION_ATTEMPT);
    attemptQuery.setInt(1, action_id);
    ResultSet result_set = attemptQuery.executeQuery();
    try {
        if (result_set.next()) {

            // Problem stuff
            actionMonProblemAttempt.setAttemptNumber(result_set.getInt(BBQueryColumn.PROBLEM_ATTEMPT_NUMBER.getLabel()));
            int isCorrect = result_set.getInt(BBQueryColumn.PROBLEM_IS_CORRECT.getLabel());
            // Only 1 counts as correct. NULL reads as 0 and gives false.
            if (isCorrect == 1) {
                actionMonProblemAttempt.setIsCorrect(true);
            } else {
                actionMonProblemAttempt.setIsCorrect(false);
            }
        }
    } finally {
        result_set.close();
    }
  }


    /**
     * Set the relevant information for this action based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the ActionProgramModeSwitch
     * @param actionProgramModeSwitch <CODE>ActionProgramModeSwitch</CODE> the ActionProgramModeSwitch to set
     */
    public void set_mode_switch_info(int action_id, ActionProgramModeSwitch actionProgramModeSwitch) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.set_linkadd_action_info() - init_queries() has not " +
          "been called.");

    // Action type
    PreparedStatement actionQuery = getQuery(BBQueryKey.GET_ACTION_TYPE);
    actionQuery.setInt(1, action_id);
    ResultSet result_set = actionQuery.executeQuery();
    try {
        if (result_set.next()) {

            // Action type
            String type = result_set.getString(BBQueryColumn.ACTION_TYPE.getLabel());
            // The raw action type string is passed on as the new program mode.
            actionProgramModeSwitch.setNewProgramMode(type);
        }
    } finally {
        result_set.close();
    }
  }

    /**
     * Set the relevant information for this action based
     * an action_id and the database.
     *
     * @param action_id <CODE>int</CODE> action_id representing the action
     * @param actionAbstract <CODE>ActionAbstract</CODE> the ActionAbstract subclass to set the mode for
     */
    public void set_program_mode(int action_id, ActionAbstract actionAbstract) throws SQLException, ELLATECException {
    // Throw exception if this object has been closed.
    validateNotClosed();

    if (!is_init_queries) throw new IllegalStateException(
          "BBDatabase.set_linkadd_action_info() - init_queries() has not " +
          "been called.");

    // Action stuff
    PreparedStatement programModeQuery = getQuery(BBQueryKey.GET_PROGRAM_MODE);
    programModeQuery.setInt(1, action_id);
    ResultSet result_set = programModeQuery.executeQuery();
    try {
        if (result_set.next()) {

            // Action stuff
            String kc_mode = result_set.getString(BBQueryColumn.KC_MODE.getLabel());
            String mon_mode = result_set.getString(BBQueryColumn.MON_MODE.getLabel());
            // Only these five case-sensitive pairs are mapped. Any other pair, such as support
            // with support, leaves the program mode unchanged.
            if(kc_mode.equals("none") && mon_mode.equals("none")) {
                actionAbstract.setProgramMode(ProgramModeComponent.ProgramMode.NO_SUPPORT);
            } else if(kc_mode.equals("none") && mon_mode.equals("support")) {
                actionAbstract.setProgramMode(ProgramModeComponent.ProgramMode.MON_SUPPORT);
            } else if(kc_mode.equals("none") && mon_mode.equals("tutorial")) {
                actionAbstract.setProgramMode(ProgramModeComponent.ProgramMode.MON_TUTORIAL);
            } else if(kc_mode.equals("support") && mon_mode.equals("none")) {
                actionAbstract.setProgramMode(ProgramModeComponent.ProgramMode.KC_SUPPORT);
            } else if(kc_mode.equals("tutorial") && mon_mode.equals("none")) {
                actionAbstract.setProgramMode(ProgramModeComponent.ProgramMode.KC_TUTORIAL);
            }
        }
    } finally {
        result_set.close();
    }
  }


    protected CausalLink create_link(ResultSet result_set) throws SQLException, ELLATECException  {
        Entity source = new Entity(result_set.getString(BBQueryColumn.LINK_SOURCE_CONCEPT_NAME.getLabel()));
        Entity target = new Entity(result_set.getString(BBQueryColumn.LINK_TARGET_CONCEPT_NAME.getLabel()));
        CausalLink.Sign sign = CausalLink.Sign.fromString(result_set.getString(BBQueryColumn.LINK_SIGN.getLabel()));

        // Only source, target and sign are read, and the link is always UNCATEGORIZED with no
        // confidence. The related-links and path queries need to supply only those three columns.
        return new CausalLink(source, target, sign, CausalLinkCategory.UNCATEGORIZED);
  }


  /**
   * Reads in an action mapping from an external file
   * @param inFileStr <CODE>String</CODE> The path and/or name of the file to read from
   * @param delimiterRegex <CODE>String</CODE> The String which separates
   * columns in the file.
   * @param commentRegex <CODE>String</CODE> The regular expression denoting comment lines
   * in the input
   * @return <CODE>HashMap<String,String[]></CODE>map of string action names to string action
   * types and then action class names
   */
  protected HashMap<String,String[]> read_action_map(String inFileStr,String delimiterRegex,String commentRegex)
	throws ELLATECException, IOException {
    // Reads in a map containing mapping between action names and action types
    BufferedReader reader = null;
    try {
      // Open file in buffereder reader
      reader = new BufferedReader(
			    new FileReader(inFileStr));
      // Seed while loop by reading first line of file
      String aLine = reader.readLine();
      HashMap<String,String[]> actions = new HashMap<String,String[]>();

      while (aLine!=null) {
          // The whole line is trimmed before splitting, unlike in read_ev_to_act_map, so
          // whitespace-only lines count as blank and are skipped.
          aLine = aLine.trim();
          // Break up the line into cells
          String[] columns = aLine.split(delimiterRegex,-1);
          // Make sure line is correct length
          if ((!aLine.isEmpty()) &&
                (!aLine.matches(commentRegex))) {
              if (columns.length!=3) {
                  throw new ELLATECException("BBDatabase.read_action_map() - In '" +
                        inFileStr + "', action mapping does not contain 3 columns: "
                        + aLine);
              }
              // Add mapping to the hashmap
              String[] value = {columns[1].trim(), columns[2].trim()};
              // A repeated pattern keeps the values from its last line.
              actions.put(columns[0],value);

          }
          // Get the next line
          aLine = reader.readLine();
      }
      return actions;
    } finally {
        if (reader != null) reader.close();
    }
  }

  /**
   * Create a CausalMap of the quiz map for an action_id, using the database to fill
   * in the lists of concepts and causal links.
   *
   * @param action_id <CODE>int</CODE> The id of the action in the database.
   * @param subjectId <CODE>String</CODE> The id of the user for this map
   * @param date <CODE>java.util.Date</CODE> The date of the specific map
   * @returns <CODE>CausalMap</CODE> The completed CausalMap
   * @exception SQLException              Thrown on any SQLException.
   * @exception ELLATECException            Thrown on any ELLATECException.
   */
  protected CausalMap loadQuizCausalMapFromActionId(int action_id, String subjectId, java.util.Date date) throws SQLException, ELLATECException {
    // load the map
    List<Entity> mapEntities = Lists.newArrayList();
    List<CausalLink> mapLinks = Lists.newArrayList();
    PreparedStatement map_stmt = getQuery(BBQueryKey.GET_LINKS_ON_QUIZ_MAP);
    map_stmt.setInt(1, action_id);
    ResultSet result_set = map_stmt.executeQuery();
    try {
        while (result_set.next()) {
            SQLWarning warning = result_set.getWarnings();
            if (warning != null) {
                Debug.println("BBMapDatabase.createBBMap - SQLWarning on " +
                    "ResultSet: " + warning.getMessage(), Debug.normalLevel);
            }

            Entity source = new Entity(result_set.getString(BBQueryColumn.LINK_SOURCE_CONCEPT_NAME.getLabel()));
            Entity target = new Entity(result_set.getString(BBQueryColumn.LINK_TARGET_CONCEPT_NAME.getLabel()));
            CausalLink.Sign sign = CausalLink.Sign.fromString(result_set.getString(BBQueryColumn.LINK_SIGN.getLabel()));
            // Confidence is allowed to be null
            String linkConfidenceString = result_set.getString(BBQueryColumn.LINK_CONFIDENCE.getLabel());
            LinkConfidence confidence;
            if (linkConfidenceString != null){
                confidence = LinkConfidence.fromString(linkConfidenceString);
            }
            else {
                confidence = null;
            }
            CausalLinkCategory category = CausalLinkCategory.fromString(result_set.getString(BBQueryColumn.LINK_CATEGORY.getLabel()));

            // Reuse entities already in the map that have the same name
            boolean sourceFound = false;
            boolean targetFound = false;
            for(Entity e : mapEntities) {
              // Concepts are matched by name, so links that share a concept point to the same
              // Entity. Rows A to B, then B to C, give entities [A, B, C].
              if (e.getName().equals(source.getName())) {
                sourceFound = true;
                source = e;
              } else if (e.getName().equals(target.getName())) {
                targetFound = true;
                target = e;
              }
            }
            if (!sourceFound) mapEntities.add(source);
            if (!targetFound) mapEntities.add(target);
            mapLinks.add(new CausalLink(source, target, sign, confidence, category));
        }
    } finally {
        result_set.close();
    }

    // Quiz maps have no map id of their own, so -1 is passed.
    CausalMap.Builder b = CausalMap.builder(-1, subjectId, date);
    for(Entity e : mapEntities) {
        b.addEntity(e);
    }

    for (CausalLink l : mapLinks) {
        b.addCausalLink(l);
    }
    return b.build();
  }

  /**
   * Create a CausalMap from a map_id, using the database to fill
   * in the lists of concepts and causal links.
   *
   * @param map_id <CODE>int</CODE> The id of the map in the database.
   * @param subjectId <CODE>String</CODE> The id of the user for this map
   * @param date <CODE>java.util.Date</CODE> The date of the specific map
   * @returns <CODE>CausalMap</CODE> The completed CausalMap
   * @exception SQLException              Thrown on any SQLException.
   * @exception ELLATECException            Thrown on any ELLATECException.
   */
  protected CausalMap loadCausalMap(int map_id, String subjectId, java.util.Date date) throws SQLException, ELLATECException {
    // load the map
    List<Entity> mapEntities = Lists.newArrayList();
    List<CausalLink> mapLinks = Lists.newArrayList();
    PreparedStatement map_stmt = getQuery(BBQueryKey.GET_MAP_LINKS);
    map_stmt.setInt(1, map_id);
    ResultSet result_set = map_stmt.executeQuery();
    try {
        while (result_set.next()) {
            SQLWarning warning = result_set.getWarnings();
            if (warning != null) {
                Debug.println("BBMapDatabase.createBBMap - SQLWarning on " +
                    "ResultSet: " + warning.getMessage(), Debug.normalLevel);
            }

            Entity source = new Entity(result_set.getString(BBQueryColumn.LINK_SOURCE_CONCEPT_NAME.getLabel()));
            Entity target = new Entity(result_set.getString(BBQueryColumn.LINK_TARGET_CONCEPT_NAME.getLabel()));
            CausalLink.Sign sign = CausalLink.Sign.fromString(result_set.getString(BBQueryColumn.LINK_SIGN.getLabel()));

            // Confidence is allowed to be null
            // try-catch because sometimes this column is not in a result set and we want to use a null value instead of crashing.
            String linkConfidenceString = null;
            // The confidence column is optional here. Any failure reading it leaves the confidence
            // null.
            try{
                linkConfidenceString = result_set.getString(BBQueryColumn.LINK_CONFIDENCE.getLabel());
            } catch(Exception e) {
                // do nothing
            }
            LinkConfidence confidence;
            if (linkConfidenceString != null){
                confidence = LinkConfidence.fromString(linkConfidenceString);
            }
            else {
                confidence = null;
            }
            CausalLinkCategory category = CausalLinkCategory.fromString(result_set.getString(BBQueryColumn.LINK_CATEGORY.getLabel()));

            // Reuse entities already in the map that have the same name
            boolean sourceFound = false;
            boolean targetFound = false;
            for(Entity e : mapEntities) {
              if (e.getName().equals(source.getName())) {
                sourceFound = true;
                source = e;
              } else if (e.getName().equals(target.getName())) {
                targetFound = true;
                target = e;
              }
            }
            if (!sourceFound) mapEntities.add(source);
            if (!targetFound) mapEntities.add(target);
            mapLinks.add(new CausalLink(source, target, sign, confidence, category));
        }
    } finally {
        result_set.close();
    }

    CausalMap.Builder b = CausalMap.builder(map_id, subjectId, date);
    for(Entity e : mapEntities) {
        b.addEntity(e);
    }

    for (CausalLink l : mapLinks) {
        b.addCausalLink(l);
    }
    return b.build();
  }

  /**
   * Create a proper key based on the specific database this is using...
   *
   * @param key <CODE>BBQueryKey</CODE> The query key
   * @returns <CODE>PreparedStatement</CODE> The completed PreparedStatement
   * @exception SQLException              Thrown on any SQLException.
   * @exception ELLATECException            Thrown if the specific query does not work with
   * the database schema.
   */
  protected PreparedStatement getQuery(BBQueryKey key) throws SQLException, ELLATECException {
    // This delegates by the key's string value. getQuery throws ELLATECException when the query does
    // not fit the schema, and callers that catch it treat the table as absent.
    return getQuery(key.getStringValue());
  }

}
