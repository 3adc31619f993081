package com.brivonor.jvocab.model;

import android.content.Context;

import com.brivonor.jvocab.romaji.Strings;
import com.brivonor.jvocab.romaji.WordList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * One section of a word file, holding its words and up to 12 directed question-answer pairs.
 */
public class WordGroup implements Comparable<WordGroup> {

	private int index, //sequence number
				sequence, //position in the file
				hash; //section hash given to the factories
	
	/**
	 * Slots stay null where a pair was rejected, so every loop over pairs skips nulls.
	 */
	private WordPair[] pairs; //all unique question-answer pairs
	private String[] words; //each word only once

	public int getIndex() {
		return index;
	}
	
	/**
	 * actualOnly counts filled slots. Otherwise empty slots count too, e.g. 12 slots with 10 pairs
	 * gives 10 or 12.
	 */
	public int countPairs(boolean actualOnly) {
		int result = 0;
		if (pairs != null)
			if (actualOnly) {
				for (WordPair pair : pairs)
					if (pair != null)
						++result;
			}
			else
				result = pairs.length;
		return result;
	}
	

	/**
	 * With answeredOnly, a pair adds its wrong count only once it has answer time, that is once it
	 * has been answered.
	 */
	public int sumWrongCounts(boolean answeredOnly) {
		int result = 0;
		if (pairs != null)
			for (WordPair pair : pairs) {
				if (pair != null) {
					if (pair.getTime() > 0)
						result += pair.getWrongCount();
					else if (!answeredOnly)
						result += pair.getWrongCount();
				}
			}
		return result;
	}

	/**
	 * Capping keeps a pair at Integer.MAX_VALUE (see markAllLearned) from adding more than cap,
	 * and keeps the sum from overflowing.
	 */
	public int sumCappedLevels(boolean answeredOnly, int cap) {
		int result = 0;
		if (pairs != null)
			for (WordPair pair : pairs) {
				if (pair != null) {
					if (pair.getTime() > 0)
						result += Math.min(pair.getLevel(), cap);
					else if (!answeredOnly)
						result += Math.min(pair.getLevel(), cap);
				}
			}
		return result;
	}


	/**
	 * Capped levels as a share of their maximum. With 3 pairs, weight 4 and levels 4, 2 and 9, the
	 * result is 100*(4+2+4)/12 = 83.3. A group with no pairs gives 0.
	 */
	public double percentCorrect(int pairWeight) {
		double result = 0;
		int denominator = countPairsScaled(pairWeight);
		if (denominator != 0) {
			int numerator = sumCappedLevels(false, pairWeight);
			result = 100.0 * numerator / denominator;
		}
		return result;
	}

	public int getSequence() {
		return sequence;
	}

	public WordPair getPair(int index) {
		// Returns null past the end and for an empty slot.
		return pairs == null || index >= pairs.length ? null : pairs[index];
	}

	/**
	 * Empty slots are ignored, so a group with no pairs answers true.
	 */
	public boolean allAtLeastLevel(int level) {
		if (pairs != null)
			for (WordPair pair : pairs)
				if (pair != null && pair.getLevel() < level)
					return false;
		return true;
	}

	public int countPairsScaled(int pairWeight) {
		return countPairs(true) * pairWeight;
	}

	public int getHash() {
		return hash;
	}

	//NOTE: this is _NOT_ a compareTo version based on content
	@Override
	public int compareTo(WordGroup other) {
		return hashCode() - other.hashCode();
	}

	public WordPair[] getPairs() {
		return pairs;
	}

	public String[] getWords() {
		return words;
	}

	public boolean hasChangedPair() {
		if (pairs != null) {
			for (WordPair pair : pairs)
				if (pair != null && pair.isChanged())
					return true;
		}
		return false;
	}

	/** Clears counters of every pair that has any progress and marks it changed */
	public void resetProgress() {
		if (pairs != null)
			for (WordPair pair : pairs)
				if (pair != null && (pair.getLevel() != 0 || pair.getWrongCount() != 0 || pair.getTime() != 0)) {
					pair.setLevel(0);
					pair.setWrongCount(0);
					pair.setTime(0);
					pair.setChanged(true);
				}
	}

	public boolean hasProgress() {
		if (pairs != null) {
			for (WordPair pair : pairs)
				if (pair != null && (pair.getLevel() > 0 || pair.getWrongCount() > 0))
					return true;
		}
		return false;
	}
	
	
	public int sumTimes() {
		int result = 0;
		if (pairs != null)
			for (WordPair pair : pairs)
				if (pair != null)
					result += pair.getTime();
		return result;
	}

	/** Sets every pair to the highest level with cleared counters */
	public void markAllLearned() {
		if (pairs != null)
			for (WordPair pair : pairs)
				if (pair != null) {
					// The top level is meant to be capped by callers such as sumCappedLevels.
					pair.setLevel(Integer.MAX_VALUE);
					pair.setWrongCount(0);
					pair.setTime(0);
					pair.setChanged(true);
				}
	}
	
	public String joinWords(String delim) {
		String result = "";
		if (words != null) {
			StringBuilder builder = new StringBuilder();
			
			for (String word : words) {
				// The delimiter goes only between words. A null delimiter joins them directly.
				if (delim != null && builder.length() > 0)
					builder.append(delim);
				builder.append(word);
			}
			result = builder.toString();
		}
		return result;
	}
	
	public String getFirstWord() {
		String result = "";
		if (words != null)
			for (String word : words)
				if (word != null) {
					result = word;
					break;
				}
		return result;
	}

	
	/**
	 * Enumerates all possible target-question combinations (up to 12) from no
	 * more than 4 words.
	 * 
	 * @param metaIndex
	 *            identifier for section (group of words) in a word file.
	 * @param fileIndex
	 *            affects position of section within file.
	 * @param hashCode
	 *            hashCode of a word in section in a word file.
	 */
	public static WordGroup createCyclic(
			int metaIndex, int fileIndex, int hashCode, List<String> words ) {
		WordGroup result = null;
				
		if (words != null) {
			// Only the first four words are paired. Fewer than two words gives null.
			int wordCount = Math.min(4, words.size());
			if (wordCount >= 2) {
				
				result = new WordGroup();
				result.index = metaIndex;
				result.sequence = fileIndex;
				result.hash = hashCode;
				
				//PREPARE WORD POINTERS
				int pairCount = Math.min(12, (wordCount - 1) * wordCount);
				WordPair[] pairs = new WordPair[pairCount];
				int[] hashes = new int[pairCount];
	
				for (int pos = 0; pos < pairCount; ++pos) {
					// Slot pos asks word pos/(n-1) and answers with a later word, counting
					// cyclically. With 3 words, slots 0 to 5 give (0,1) (0,2) (1,2) (1,0) (2,0)
					// (2,1).
					int questionIndex = pos / (wordCount-1),
						i = pos % (wordCount-1) + questionIndex + 1;
					String question = words.get(questionIndex),
							 answer = words.get(i % wordCount);
	
					//ENSURE WORDS ARE UNIQUE
					if (question != null && !question.equals("") 
							&& answer != null && !answer.equals("")
							&& !question.equals(answer)) {
						
						//MAKE SURE PAIR IS NOT ALREADY FEATURED yet
						boolean unseen = true;
						for (int field = 0; field < pos; ++field)
							if (pairs[field] != null
									&& question.equals(pairs[field].getQuestion())
									&& answer.equals(pairs[field].getAnswer())) {
								unseen = false;
								break;
							}
	
						if (!unseen)
							continue;

						//HASH AND COLLECT HASHES
						int scaledHash = Strings.hashPair(question, answer);
						// If the hash and hash+1 are both used by earlier slots, this slot stays
						// empty and its hash stays 0.
						if (!isUnused(hashes, pos, scaledHash) 
								&& !isUnused(hashes, pos, ++scaledHash))
							continue;
						hashes[pos] = scaledHash;
	
						// The ids come from the slot position, so they stay stable even when
						// earlier slots are empty.
						long questionCode = Strings.packInts(metaIndex, pos);
						long answerCode = Strings.packInts(hashCode, scaledHash);
						pairs[pos] = new WordPair(result, pos, questionCode, answerCode, question, answer);
					}
					
				}			
				result.pairs = pairs;
			
				//CLEAN UP WORD LIST
				for (int j = 0; j < words.size(); ++j) {
					String entry = words.get(j);
					if (entry == null || entry.equals("") || words.indexOf(entry) != j)
						words.remove(j--);
				}
				result.words = words.toArray(new String[words.size()]);
			}
		}
		return result;
	}


	/**
	 * Mode 1 builds cyclic pairs. Any other mode builds pairs in both directions.
	 */
	public static WordGroup createByMode(
			int metaIndex, int fileIndex, int scaledHash, List<String> words, int mode ) {
		WordGroup result = null;
		switch (mode) {
		case 1:
			result = createCyclic(metaIndex, fileIndex, scaledHash, words);
			break;
		default:
			result = createAllPairs(metaIndex, fileIndex, scaledHash, words);
			break;
		}
		return result;
	}
	

	/**
	 * Loads sections from an asset, parsed to a list of sections.
	 */
	public static List<WordGroup> loadFromContext(
			Context context, String assetName, char separator, int mode) {
		List<WordGroup> result = null;
		WordList words = new WordList(separator);
		if (words.loadAsset(context, assetName, "UTF-8"))
			result = parseGroups(words, mode);
		return result;
	}
	

	/**
	 * Parses word list series of sections.
	 */
	public static List<WordGroup> parseGroups( WordList entries, int mode ) {
		List<WordGroup> result = null;
		if (entries != null) {
			int idIndex = entries.indexOfIgnoreCase("ID");
			result = new ArrayList<WordGroup>(1024);
			List<String> currentWords = new ArrayList<String>(4);
			int metaIndex = 1, fileIndex = 1, scaledHash, code;
			String word;
			Set<Integer> seenIndexes = new TreeSet<Integer>(), //section unique ids
			    	seenHashes = new TreeSet<Integer>(); //section unique hashes

			while (entries.advance()) {
				currentWords.clear();
				List<String> fields = entries.getFields();
				if (fields == null)
					continue;

				//LOAD WORDS TO CURRENT SECTION AND SET INDEX
				scaledHash = 0;
				for (int field = 0; field < fields.size(); ++field)
					if (idIndex >= 0 && field == idIndex) {
						
						//NOTE: id must be unique, optional
						code = Strings.parseIntOrZero(fields.get(field));
						// A missing, zero or unparsable id keeps the running counter.
						metaIndex = code > 0 ? code : metaIndex;
						
					} else {
						word = fields.get(field);
						// The section hash comes from the first word whose hash is non-zero.
						if (scaledHash == 0)
							scaledHash = Strings.hashString(word);
						currentWords.add(word);
					}
				
				//SKIP SECTIONS WITH DUPLICATED IDS
				if (seenIndexes.contains(metaIndex)) {
					++metaIndex;
					continue;
				}
				
				//ON HASH COLLISION TRY THE NEXT HASH, SKIP IF IT IS TAKEN TOO
				if (scaledHash > 0 && seenHashes.contains(scaledHash)
						&& seenHashes.contains(++scaledHash)) 
					continue;

				//CREATE SECTION AND APPEND
				WordGroup group = createByMode(
						metaIndex, fileIndex, scaledHash, currentWords, mode);
				// A null group (fewer than two words) uses up neither an id nor a file position.
				if (group != null) {
					result.add(group);
					seenIndexes.add(group.getIndex());
					seenHashes.add(group.getHash());
					++metaIndex;
					++fileIndex;
				}
					
				//RETURN WITH PARTIAL RESULTS
				if (result.size() >= 1024)
					break;
			}
			
			entries.clear();
			
		}
		return result;
	}

	
	/**
	 * Loads sections from a file, parsed to a list of sections.
	 */
	public static List<WordGroup> loadFromFile(
			String fileName, char separator, int mode) {
		List<WordGroup> result = null;
		WordList words = new WordList(separator);
		if (words.loadFile(fileName, "UTF-8"))
			result = parseGroups(words, mode);
		return result;
	}
	

	/** Checks that hash is not among the hashes stored before index */
	private static boolean isUnused(int[] hashes, int index, int scaledHash) {
		boolean result = false;
		if (hashes != null && index >= 0 && index < hashes.length) {
			result = true;
			for (int field = 0; field < index; ++field)
				if (hashes[field] == scaledHash) {
					result = false;
					break;
				}
		}
		return result;
	}
	

	/** Checks if question-answer pair not featured in array */
	private static boolean isNewPair(WordPair[] pairs, int index, 
			String question, String answer ) {
		boolean result = false;
	
		if (pairs != null && index >= 0 && index < pairs.length
				&& question != null && !question.equals("")
				&& answer != null && !answer.equals("") && !question.equals(answer)) {
				
			//MAKE SURE PAIR IS NOT ALREADY FEATURED YET
			result = true;
			for (int field = 0; field < index; ++field)
				if (pairs[field] != null
						&& question.equals(pairs[field].getQuestion())
						&& answer.equals(pairs[field].getAnswer())) {
					result = false;
					break;
				}
		}
		return result;
	}
	

	/**
	 * Enumerates question-answer pairs in both directions (up to 12)
	 * from all words of the section.
	 * 
	 * @param metaIndex
	 *            identifier for section (group of words) in a word file.
	 * @param fileIndex
	 *            affects position of section within file.
	 * @param hashCode
	 *            hashCode of a word in section in a word file.
	 */
	public static WordGroup createAllPairs(
			int metaIndex, int fileIndex, int hashCode, List<String> words ) {
		WordGroup result = null;
		
		if (words != null) {
			int wordCount = words.size();
			if (wordCount >= 2) {
				result = new WordGroup();
				result.index = metaIndex;
				result.sequence = fileIndex;
				result.hash = hashCode;
				String question, answer;
	
				//PREPARE WORD POINTERS
				int pairCount = Math.min(12, (wordCount - 1) * wordCount);
				WordPair[] pairs = new WordPair[pairCount];
	
				//COLLECT HASHES FOR ANSWER PAIRS
				int[] hashes = new int[pairCount];
				int pos = 0;
				for (int i = 1; i < wordCount && pos < pairCount; ++i)
					for (int j = 0; j < i && pos < pairCount; ++j, pos += 2) {
						question = words.get(j);
						answer = words.get(i);
						int scaledHash;
	
						//ENSURE WORDS ARE UNIQUE & THERE IS NO SUCH PAIR CREATED YET
						if (isNewPair(pairs, pos, question, answer)) {
							scaledHash = Strings.hashPair(question, answer);
							// A hash of 0 marks an empty slot, so 0 is never stored for a pair. If
							// hash+1 wraps to 0, the slot stays empty as well.
							if (scaledHash != 0
									&& !isUnused(hashes, pos, scaledHash)
									&& ++scaledHash != 0
									&& !isUnused(hashes, pos, scaledHash))
								scaledHash = 0;
							hashes[pos] = scaledHash;
							if (scaledHash != 0) {
								long questionCode = Strings.packInts(metaIndex, pos);
								long answerCode = Strings.packInts(hashCode, scaledHash);
								pairs[pos] = new WordPair(result, pos, questionCode, answerCode, question, answer);
							}
						}
						
						//REVERSED PAIR TAKES THE NEXT POSITION
						int next = pos + 1;
						if (isNewPair(pairs, next, answer, question)) {
							scaledHash = Strings.hashPair(answer, question);
							if (scaledHash != 0
									&& !isUnused(hashes, next, scaledHash)
									&& ++scaledHash != 0
									&& !isUnused(hashes, next, scaledHash))
								scaledHash = 0;
							hashes[next] = scaledHash;
							if (scaledHash != 0) {
								long questionCode = Strings.packInts(metaIndex, next);
								long answerCode = Strings.packInts(hashCode, scaledHash);
								pairs[next] = new WordPair(result, next, questionCode, answerCode, answer, question);
							}
						}
					}

				result.pairs = pairs;

				//CLEAN UP
				for (int i = 0; i < words.size(); ++i) {
					String entry = words.get(i);
					if (entry == null || entry.equals("") || words.indexOf(entry) != i)
						words.remove(i--);
				}
				result.words = words.toArray(new String[words.size()]);
			}
		}
		return result;
	}

}
