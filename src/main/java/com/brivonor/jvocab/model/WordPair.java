/*
 * Holds one question-answer pair of a WordGroup. The words, position and codes are fixed at
 * construction. Level, time, wrong count and the changed flag are mutable progress that start at
 * zero or false and are set by callers.
 */
package com.brivonor.jvocab.model;

public final class WordPair implements Comparable<WordPair> {

	private final int position;
	private final String question, answer;
	private final long questionCode, answerCode;
	//POINTER IS SET ON CONSTRUCTION
	private final WordGroup group;
	//MUTABLE VARIABLES, INITIALIZED AFTER CREATION
	private int level;
	private int time;
	private int wrongCount;
	/**
	 * Set to true by WordGroup when it resets or marks pairs learned.
	 */
	private boolean changed;

	public WordPair(WordGroup group, int position, long questionCode, long answerCode, 
			String question, String answer) {
		this.group = group;
		this.position = position;
		this.questionCode = questionCode;
		this.answerCode = answerCode;
		this.question = question;
		this.answer = answer;
	}

	public WordGroup getGroup() {
		return group;
	}

	public void setLevel(int v) {
		this.level = v;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public int getPosition() {
		return position;
	}
	
	public void setWrongCount(int value) {
		this.wrongCount = value;
	}
	
	public long getQuestionCode() {
		return questionCode;
	}

	public void setTime(int value) {
		this.time = value;
	}

	/**
	 * hashCode is not overridden here, so pairs order by object identity, not by words or codes.
	 */
	@Override
	public int compareTo(WordPair other) {
		//NOTE: this is _NOT_ a compareTo version based on content
		return hashCode() - other.hashCode();
	}

	public long getAnswerCode() {
		return answerCode;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}

	public int getLevel() {
		return level;
	}

	public int getWrongCount() {
		return wrongCount;
	}

	public int getTime() {
		return time;
	}
}
