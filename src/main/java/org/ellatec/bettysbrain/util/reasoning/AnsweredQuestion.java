/*
 * Pairs a causal question with one of four answers and builds the sentence shown for it once, in
 * the constructor, naming the question's target entity for INCREASE and DECREASE.
 */
package org.ellatec.bettysbrain.util.reasoning;

public class AnsweredQuestion {
	private final CausalQuestion question;
	private final Answer answer;
	private final String answerString;

	public enum Answer {
		INCREASE("increase"),
		DECREASE("decrease"),
		DEPENDS("depends"),
		UNKNOWN("unknown");
		
		private String strVal;
		Answer(String s) {
			strVal = s;
		}
		
		public String getStringValue() {
			return strVal;
		}
		
		/**
		 * Returns null for any string that is not one of the four lowercase values, including
		 * null.
		 */
		public static Answer fromString(String str) {
			for (Answer s: Answer.values()) {
				if (s.getStringValue().equals(str))
					return s;
			}
			return null;
		}
	}
	
	public AnsweredQuestion(CausalQuestion question, Answer answer) {
		this.question = question;
		this.answer = answer;
		this.answerString = buildAnswerString(question, answer);
	}
	
	public CausalQuestion getQuestion() {
		return question;
	}
	
	public Answer getAnswer() {
		return answer;
	}
	
	public String getAnswerString() {
		return answerString;
	}
	
	private static String buildAnswerString(CausalQuestion question, Answer answer) {
		// The direction word is wrapped in HTML bold tags. A null answer makes this switch throw
		// NullPointerException.
		switch(answer) {
			case INCREASE:
				return question.getTargetEntity().getName() + " will <b>increase</b>.";
			case DECREASE:
				return question.getTargetEntity().getName() + " will <b>decrease</b>.";
			case DEPENDS:
				return "The answer depends.";
			case UNKNOWN:
			default:
				return "I don't know";
		}
	}
}
