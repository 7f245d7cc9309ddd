/*
 * Tallies learner actions from a skill-diary and planning environment into count tables and writes
 * them out as delimited text. addAction picks out each action by its runtime type and bumps
 * counters in two Guava tables. counts is keyed by sequence ID and an action-name column.
 * skillVals is keyed by a delimiter-joined unit/subject/action/sub-action path, with one column
 * per chosen item plus a running total. addAll folds another instance's tables into this one, so
 * separate metrics can be merged before toFile writes counts to the given file and skillVals to a
 * sibling file.
 */
package org.ellatec.bettysbrain.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.ellatec.datatools.utils.Debug;
import org.belritia.caile.analysis.simself01.coherence.models.AbstractAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineAddActivityToStepAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineAddContentToActivityAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineAddSRLProcessToActivityAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineAddStepAction;
import org.belritia.caile.analysis.simself01.coherence.models.FlowlineDeleteStepAction;
import org.belritia.caile.analysis.simself01.coherence.models.SetSkillDiaryValueAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewSkillDiaryAction;

/**
 * Accumulates counts across many addAction calls; nothing in this class removes entries from the
 * tables.
 */
public class SSDefActionMetrics {

    /**
     * Row is the sequence ID and column is an action name, optionally suffixed with "_" and an
     * item or value, e.g. "PlanAddContent_c7"; the cell holds how many times that occurred.
     */
    protected Table<String, String, Integer> counts;
    /**
     * Sample sets per cell; addAll merges them by appending the other object's raw values.
     */
    protected Table<String, String, DescriptiveStatistics> stats;
    /**
     * One string per cell; in addAll, when both objects hold a value, this object's value is kept.
     */
    protected Table<String, String, String> valuesByAct;
    // Row keys are sub-keys joined by STRactSubKeyDelim (unit, subject, action, then any sub-actions)
    protected Table<String, String, Integer> skillVals;

    /**
     * Optional extra identifier column; toFile writes the header and value only when both are
     * non-null.
     */
    protected String extraIDHdr;
    protected String extraIDVal;

    /** The number of sub-action columns written to the skill values file after the unit, subject and action columns.
     *  Sub-keys beyond this number are not written.
     */
    public static final int MAXNumActSubKeys = 2;
    /** The delimiter between elements of the skillVals row keys */
    public static final String STRactSubKeyDelim = "|";
    /** A Java Regular Expression corresponding to the STRactSubKeyDelim */
    public static final String STRactSubKeyDelimRegEx = "\\|";
    /** Column key holding the total number of actions for a skillVals row */
    public static final String STRActTotalKey = "Total";

    public SSDefActionMetrics() {
        // No extra identifier column is written by toFile for this instance.
        this(null, null);
    }

    public SSDefActionMetrics(String extraIDHdr, String extraIDVal) {
        this.extraIDHdr = extraIDHdr;
        this.extraIDVal = extraIDVal;
        counts = HashBasedTable.create();
        stats = HashBasedTable.create();
        valuesByAct = HashBasedTable.create();
        skillVals = HashBasedTable.create();
    }

    /**
     * Adds an action to the metrics set.
     * @param seqID the sequence id - e.g. "S1"
     * @param unitID the unit id, used as the first part of the skillVals row key
     * @param act the action to add to metrics
     */
    public void addAction(String seqID, String unitID, AbstractAction act) {
        // View Skill Diary Actions are not counted
        if(act instanceof ViewSkillDiaryAction) {
            ViewSkillDiaryAction viewSDAct = (ViewSkillDiaryAction)act;
        }

        // The type checks are separate ifs rather than else-ifs, so an object that is an instance
        // of several of these types is counted under each.
        if(act instanceof SetSkillDiaryValueAction) {
            SetSkillDiaryValueAction setSDAct = (SetSkillDiaryValueAction)act;
            String baseActName = "SkillDiarySetValue";
            String sectionName = setSDAct.section.id;
            String quesName = setSDAct.question.getId();

            // If this question is in "qX" format users wouldn't know meaning so use its text label instead
            if(quesName.trim().matches("^q\\d$")) {
                // Only "q" followed by a single digit matches, e.g. "q3"; "q12" keeps its ID.
                quesName = setSDAct.question.getTextLabel();
            }
            String valName = setSDAct.value.name();

            // Three counters per set-value action: per question, overall, and per question and
            // value. For example, two answers to question "Goal" with values LOW then HIGH give
            // SkillDiarySetValue_Goal=2, SkillDiarySetValue=2, SkillDiarySetValue_Goal_LOW=1 and
            // SkillDiarySetValue_Goal_HIGH=1.
            String rowKey = seqID;
            String colKey = baseActName + "_" + quesName;
            Integer curCnt = counts.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            counts.put(rowKey, colKey, curCnt);

            rowKey = seqID;
            colKey = baseActName;
            curCnt = counts.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            counts.put(rowKey, colKey, curCnt);

            rowKey = seqID;
            colKey = baseActName + "_" + quesName + "_" + valName;
            curCnt = counts.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            counts.put(rowKey, colKey, curCnt);

            
            // Row key is unit|subject|SkillDiarySetValue|section|question, so each question's
            // answers form one row with a column per value name; Total counts all answers in that
            // row and equals the sum of its value columns.
            rowKey = unitID + STRactSubKeyDelim + seqID + STRactSubKeyDelim + baseActName + STRactSubKeyDelim + sectionName + STRactSubKeyDelim + quesName;
            colKey = valName;
            curCnt = skillVals.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            skillVals.put(rowKey, colKey, curCnt);

            colKey = STRActTotalKey;
            curCnt = skillVals.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            skillVals.put(rowKey, colKey, curCnt);
        }

        // PLAN ACTIONS
        if(act instanceof FlowlineAddStepAction) {
            // Step additions and deletions only feed counts, not skillVals, so they get no row in
            // the skill values file.
            FlowlineAddStepAction addStepPlanAct = (FlowlineAddStepAction)act;
            String baseActName = "PlanAddStep";

            String rowKey = seqID;
            String colKey = baseActName;
            Integer curCnt = counts.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            counts.put(rowKey, colKey, curCnt);
        }

        if(act instanceof FlowlineDeleteStepAction) {
            FlowlineDeleteStepAction delStepPlanAct = (FlowlineDeleteStepAction)act;
            String baseActName = "PlanDelStep";

            String rowKey = seqID;
            String colKey = baseActName;
            Integer curCnt = counts.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            counts.put(rowKey, colKey, curCnt);
        }

        if(act instanceof FlowlineAddActivityToStepAction) {
            FlowlineAddActivityToStepAction addActPlanAct = (FlowlineAddActivityToStepAction)act;
            String baseActName = "PlanAddActivity";
            // The activity name becomes both a counts suffix and a skillVals column under the row
            // unit|subject|PlanAddActivity.
            String itemName = addActPlanAct.flowlineActivity.getActivity().getName();

            String rowKey = seqID;
            String colKey = baseActName + "_" + itemName;
            Integer curCnt = counts.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            counts.put(rowKey, colKey, curCnt);


            rowKey = seqID;
            colKey = baseActName;
            curCnt = counts.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            counts.put(rowKey, colKey, curCnt);

            rowKey = unitID + STRactSubKeyDelim + seqID + STRactSubKeyDelim + baseActName;
            colKey = itemName;
            curCnt = skillVals.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            skillVals.put(rowKey, colKey, curCnt);

            colKey = STRActTotalKey;
            curCnt = skillVals.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            skillVals.put(rowKey, colKey, curCnt);
        }

        if(act instanceof FlowlineAddContentToActivityAction) {
            FlowlineAddContentToActivityAction addContPlanAct = (FlowlineAddContentToActivityAction)act;
            String baseActName = "PlanAddContent";
            // Content is keyed by its ID rather than a name, both in counts and as the skillVals
            // column.
            String itemName = addContPlanAct.content.getId();

            String rowKey = seqID;
            String colKey = baseActName + "_" + itemName;
            Integer curCnt = counts.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            counts.put(rowKey, colKey, curCnt);


            rowKey = seqID;
            colKey = baseActName;
            curCnt = counts.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            counts.put(rowKey, colKey, curCnt);

            rowKey = unitID + STRactSubKeyDelim + seqID + STRactSubKeyDelim + baseActName;
            colKey = itemName;
            curCnt = skillVals.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            skillVals.put(rowKey, colKey, curCnt);

            colKey = STRActTotalKey;
            curCnt = skillVals.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            skillVals.put(rowKey, colKey, curCnt);
        }

        if(act instanceof FlowlineAddSRLProcessToActivityAction) {
            FlowlineAddSRLProcessToActivityAction addSRLPlanAct = (FlowlineAddSRLProcessToActivityAction)act;
            String baseActName = "PlanAddSRL";
            String itemName = addSRLPlanAct.srlProcess.getSrl();
            // The activity the SRL process was added to becomes the fourth key part, so each
            // activity gets its own row and the SRL processes become its columns.
            String subActivity = addSRLPlanAct.flowlineActivity.getActivity().getName();

            String rowKey = seqID;
            String colKey = baseActName + "_" + itemName;
            Integer curCnt = counts.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            counts.put(rowKey, colKey, curCnt);


            rowKey = seqID;
            colKey = baseActName;
            curCnt = counts.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            counts.put(rowKey, colKey, curCnt);

            // For example, unit U1, subject S2 and activity Read give row "U1|S2|PlanAddSRL|Read".
            // An ID that itself contains "|" splits into extra parts when toFile writes the row.
            rowKey = unitID + STRactSubKeyDelim + seqID + STRactSubKeyDelim + baseActName + STRactSubKeyDelim + subActivity;
            colKey = itemName;
            curCnt = skillVals.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            skillVals.put(rowKey, colKey, curCnt);

            colKey = STRActTotalKey;
            curCnt = skillVals.get(rowKey, colKey);
            if(curCnt==null) {curCnt = 0;}
            curCnt = curCnt+1;
            skillVals.put(rowKey, colKey, curCnt);
        }
    }

    /**
     * Writes counts to filename, then skillVals to a second file. The two writes are separate try
     * blocks, so an IOException on the first is printed and the second is still attempted. Each
     * call writes a header line, including when append is true.
     */
    public void toFile(String filename, String delim, boolean append) {
        String colDelimiter = delim;

        // Column order is taken once from the key set and reused for the header and every row, so
        // each value lines up under its header.
        LinkedList<String> rowKeys = Lists.newLinkedList();
        LinkedList<String> colKeys = Lists.newLinkedList();

        rowKeys.addAll(counts.rowKeySet());
        colKeys.addAll(counts.columnKeySet());

        BufferedWriter writer=null;
        try {
            writer = new BufferedWriter(new FileWriter(filename,append));
            writer.write("SubjectID");

            if((extraIDHdr!=null) && (extraIDVal!=null)) {
                writer.write(colDelimiter + extraIDHdr);
            }
            writer.write(colDelimiter + StringUtils.join(colKeys, colDelimiter));
            writer.write(System.getProperty("line.separator"));
            for (String curRow : rowKeys) {

                writer.write(curRow);
                if((extraIDHdr!=null) && (extraIDVal!=null)) {
                    writer.write(colDelimiter + extraIDVal);
                }
                for (String curCol : colKeys) {
                    Integer myCount = counts.get(curRow, curCol);
                    // A subject with no record of an action gets 0 in that column.
                    if(myCount==null) {myCount=0;}
                    writer.write(colDelimiter + myCount.toString());
                }
                writer.write(System.getProperty("line.separator"));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer!=null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }




        // Now do skillVals write file
        rowKeys.clear();
        colKeys.clear();
        rowKeys.addAll(skillVals.rowKeySet());
        colKeys.addAll(skillVals.columnKeySet());

        writer=null;
        try {
            // A trailing ".csv" is removed before the suffix is added, so "out.csv" gives
            // "outSkillDiaryResponses.csv", while "out.txt" gives
            // "out.txtSkillDiaryResponses.csv".
            writer = new BufferedWriter(new FileWriter(filename.replaceFirst("\\.csv$", "")+"SkillDiaryResponses.csv",append)); // hardcoded file name suffix
            writer.write("ID");

            if((extraIDHdr!=null) && (extraIDVal!=null)) {
                writer.write(colDelimiter + extraIDHdr);
            }

            // Header has fixed unit, subject and action columns followed by MAXNumActSubKeys
            // sub-action columns, five key columns in all.
            writer.write(colDelimiter + "UnitID" + colDelimiter + "SubjectID" + colDelimiter + "Action");
            for(int i=1; i<=MAXNumActSubKeys;i++) {
                writer.write(colDelimiter + "Subaction_" + i);
            }

            writer.write(colDelimiter + StringUtils.join(colKeys, colDelimiter));
            writer.write(System.getProperty("line.separator"));
            for (String curRow : rowKeys) {
                // split takes a regular expression, hence the escaped delimiter form. Java's split
                // drops trailing empty strings, so a key ending in an empty part yields fewer
                // pieces.
                String[] skillKeys = curRow.split(STRactSubKeyDelimRegEx);
                if((skillKeys==null) || (skillKeys.length<3)) {
                    // Skip this row and print out a note to user
                    Debug.println("WARNING: In saving to file from SSDefActionMetrics - An identifier (" + curRow + ") did not split correctly into Unit, Subject, and Action. Skipping line.", Debug.normalLevel);
                    continue;
                }

                // The whole joined key goes in the ID column, and its parts are written again in
                // the key columns below.
                writer.write(curRow);
                if((extraIDHdr!=null) && (extraIDVal!=null)) {
                    writer.write(colDelimiter + extraIDVal);
                }

                // Always writes exactly MAXNumActSubKeys+3 key cells, leaving missing parts empty.
                // For example, "U1|S2|PlanAddContent" fills three cells and leaves two blank,
                // while a five-part SkillDiarySetValue key fills all five. Parts beyond the fifth
                // are not written.
                for(int i=0; i<(MAXNumActSubKeys+3); i++) {
                    writer.write(colDelimiter);
                    if(i<skillKeys.length) {
                        writer.write(skillKeys[i]);
                    }
                }

                for (String curCol : colKeys) { // For every entry
                    Integer myCount = skillVals.get(curRow, curCol);
                    // Unlike the counts file, an absent count is left as an empty cell rather than
                    // 0.
                    if(myCount==null) {writer.write(colDelimiter); continue;}
                    writer.write(colDelimiter + myCount.toString());
                } //End loop through each column for current row

                writer.write(System.getProperty("line.separator"));
            } //End loop through each row

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer!=null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }



    /**
     * Adds the metrics from other to this object.
     * @param other the other set of metrics to add to this object
     */
    public void addAll(SSDefActionMetrics other) {
        // Iterates the union of both objects' row keys and column keys, so every cell of the cross
        // product is written; counts absent on both sides become 0. For example, this holding S1
        // PlanAddStep=2 and other holding S1 PlanAddStep=1 and S2 PlanDelStep=1 gives S1
        // PlanAddStep=3, S1 PlanDelStep=0, S2 PlanAddStep=0 and S2 PlanDelStep=1. other's tables
        // are only read.
        HashSet<String> rowKeys = Sets.newHashSet();
        HashSet<String> colKeys = Sets.newHashSet();

        rowKeys.addAll(counts.rowKeySet());
        rowKeys.addAll(other.counts.rowKeySet());
        colKeys.addAll(counts.columnKeySet());
        colKeys.addAll(other.counts.columnKeySet());
        for (String curRow : rowKeys) {
            for (String curCol : colKeys) {
                Integer myCount = counts.get(curRow, curCol);
                if(myCount==null) {myCount=0;}

                Integer otherCount = other.counts.get(curRow, curCol);
                if(otherCount==null) {otherCount=0;}

                counts.put(curRow, curCol, myCount+otherCount);
            }
        }

        rowKeys.clear();
        rowKeys.addAll(stats.rowKeySet());
        rowKeys.addAll(other.stats.rowKeySet());
        colKeys.clear();
        colKeys.addAll(stats.columnKeySet());
        colKeys.addAll(other.stats.columnKeySet());
        for (String curRow : rowKeys) {
            for (String curCol : colKeys) {
                DescriptiveStatistics myStats = stats.get(curRow, curCol);
                // A missing cell starts from an empty statistics object, and the other side's raw
                // values are appended one by one, so the merged object holds both samples rather
                // than a merge of summaries.
                if(myStats==null) {myStats = new DescriptiveStatistics();}

                DescriptiveStatistics otherStats = other.stats.get(curRow, curCol);
                if(otherStats==null) {otherStats = new DescriptiveStatistics();}

                double[] otherVals = otherStats.getValues();
                for(double curVal : otherVals) {myStats.addValue(curVal);}

                stats.put(curRow, curCol, myStats);
            }
        }

        rowKeys.clear();
        rowKeys.addAll(valuesByAct.rowKeySet());
        rowKeys.addAll(other.valuesByAct.rowKeySet());
        colKeys.clear();
        colKeys.addAll(valuesByAct.columnKeySet());
        colKeys.addAll(other.valuesByAct.columnKeySet());
        for (String curRow : rowKeys) {
            for (String curCol : colKeys) {
                String myStr = valuesByAct.get(curRow, curCol);
                String otherStr = other.valuesByAct.get(curRow, curCol);

                // Both objects hold a value here; this object's value is kept
                if((myStr!=null) && (otherStr!=null)) {
                    Debug.println("WARNING: Trying to merge two SSDefActionMetrics objects where each has a per-action value for row key ("+curRow+") and column key ("+curCol+").", Debug.normalLevel);
                }

                if(myStr==null) {myStr = otherStr;}
                valuesByAct.put(curRow, curCol, myStr);
            }
        }


        // skillVals cells are summed like counts, so value columns and Total both add up and Total
        // still equals the sum of its row's value columns.
        rowKeys.addAll(skillVals.rowKeySet());
        rowKeys.addAll(other.skillVals.rowKeySet());
        colKeys.addAll(skillVals.columnKeySet());
        colKeys.addAll(other.skillVals.columnKeySet());
        for (String curRow : rowKeys) {
            for (String curCol : colKeys) {
                Integer myCount = skillVals.get(curRow, curCol);
                if(myCount==null) {myCount=0;}

                Integer otherCount = other.skillVals.get(curRow, curCol);
                if(otherCount==null) {otherCount=0;}

                skillVals.put(curRow, curCol, myCount+otherCount);
            }
        }

    }
 
}
