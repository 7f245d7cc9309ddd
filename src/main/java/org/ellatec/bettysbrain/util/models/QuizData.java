/*
 * Records one graded quiz attempt on a causal map and computes its display values once, in the
 * constructor: a score, that score as a percentage, a long label and a short label that embeds the
 * percentage. The answer list is the only state that can change; isPerfect recounts it, while
 * score and labels keep their construction-time values.
 */
package org.ellatec.bettysbrain.util.models;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class QuizData {
	private List<GradedAnswer> gradedAnswers;
	private final CausalMap map;
	private final long timestamp;
	private final String label;
	private final UUID identifier;
	private final double score;
	private final String quizName;
	private final String scoreAsString;
	private final String shortLabel;
	private final QuizType type;
	
	public enum QuizType {
		SUB_SECTION("sub_section"),
		FINAL("final");
		
		private String strVal;
		QuizType(String val) {
			strVal = val;
		}
		
		public String getStringValue() {
			return strVal;
		}
		
		/**
		 * Maps a stored lowercase value back to its constant, e.g. "final" to FINAL; any other
		 * string, including null, gives null.
		 */
		public static QuizType fromString(String str) {
			for (QuizType val: QuizType.values()) {
				if (val.getStringValue().equals(str))
					return val;
			}
			return null;
		}
	}
	
	/**
	 * The answer list is kept by reference, not copied. score must be set before scoreAsString,
	 * and scoreAsString before shortLabel, because each is built from the one before.
	 */
	public QuizData(CausalMap map, List<GradedAnswer> gradedAnswers, long timestamp, UUID identifier, QuizType type, String name) {
		this.gradedAnswers = gradedAnswers;
		this.map = map;
		this.timestamp = timestamp;
		this.identifier = identifier;
		this.label = createLabel(timestamp, name);
		this.score = calculateScore(gradedAnswers);
		this.quizName = name;
		this.scoreAsString = getScoreAsString(this.score);
		this.shortLabel = createShortLabel(name, timestamp, scoreAsString);
		this.type = type;
	}
	
	public QuizData(CausalMap map, List<GradedAnswer> gradedAnswers, long timestamp, QuizType type, String name) {
		this(map, gradedAnswers, timestamp, UUID.randomUUID(), type, name);
	}
	
	public List<GradedAnswer> getGradedAnswers() {
		return gradedAnswers;
	}
	
	public CausalMap getMap() {
		return map;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public UUID getIdentifier() {
		return identifier;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getShortLabel() {
		return shortLabel;
	}
	
	public double getScore() {
		return score;
	}
	
	public String getScoreAsString() {
		return scoreAsString;
	}
	
	public String getName() {
		return quizName;
	}
	
	public QuizType getQuizType() {
		return type;
	}
	
	public static String createLabel(long timestamp, String name) {
		// Both formatters use the JVM's default locale and time zone, giving the full weekday,
		// full month name, two-digit day, and 12-hour time with an AM/PM marker.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM dd");
		SimpleDateFormat stf = new SimpleDateFormat("hh:mm a");
		return name + " taken on " + sdf.format(new Date(timestamp)) + " at " + stf.format(new Date(timestamp));
	}
	
	private static double calculateScore(List<GradedAnswer> gradedAnswers) {
		int numCorrectQuestions = 0;
		for (GradedAnswer g : gradedAnswers) {
			if (g.getGrade().equals(GradedAnswer.Grade.CORRECT))
				numCorrectQuestions++;
		}
		// Example: 3 CORRECT out of 4 answers gives 0.75. An empty list gives 0.0/0.0, which is
		// NaN rather than an exception.
		return ((double) numCorrectQuestions) / ((double) gradedAnswers.size()); 
	}
	
	private static String getScoreAsString(double score) {
		// Multiplies by 100 and rounds to a whole percent: 0.75 becomes "75%", and 2 of 3
		// (0.666...) becomes "67%".
		NumberFormat per = new DecimalFormat("#0%");
		return per.format(score);
	}
	
	public static String createShortLabel(String name, long timestamp, String scoreAsString) {
		SimpleDateFormat dtf = new SimpleDateFormat("EEEE");
		return name + " taken " + dtf.format(new Date(timestamp)) + " (" + scoreAsString + ")";
	}
	
	public boolean isPerfect() {
		int numCorrectQuestions = 0;
		for (GradedAnswer g : gradedAnswers) {
			if (g.getGrade().equals(GradedAnswer.Grade.CORRECT))
				numCorrectQuestions++;
		}
		// An empty answer list counts as perfect, since zero correct equals a size of zero.
		if (numCorrectQuestions == gradedAnswers.size()) {
			return true;
		}
		return false;
	}
}
