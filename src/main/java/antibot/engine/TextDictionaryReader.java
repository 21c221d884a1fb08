/*
 * Supplies captcha words from a plain-text resource holding one word per line, grouped by length
 * so that a caller can ask for a random word of a given length. Each getWordList call reads the
 * whole resource again into a new list.
 */
package antibot.engine;

import com.octo.captcha.CaptchaException;
import com.octo.captcha.component.word.DefaultSizeSortedWordList;
import com.octo.captcha.component.word.DictionaryReader;
import com.octo.captcha.component.word.SizeSortedWordList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public class TextDictionaryReader implements DictionaryReader {
	URL url;
	public TextDictionaryReader(URL url) {
		this.url=url;
	}
	public SizeSortedWordList getWordList() {
		return getWordList(null);
	}
	/**
	 * A null locale falls back to the default. Every line becomes a word, including empty lines,
	 * which count as words of length 0. An IOException is rethrown as CaptchaException, and the
	 * reader is closed in either case.
	 */
	public SizeSortedWordList getWordList(Locale locale) {
		MySizeSortedWordList list = new MySizeSortedWordList(locale==null ? Locale.getDefault() : locale);
		try {
			BufferedReader r=new BufferedReader(new InputStreamReader(url.openStream()));
			try {
				for(String line=r.readLine(); line!=null; line=r.readLine())
					list.addWord(line);
			} finally {
				r.close();
			}
			return list;
		} catch(IOException e) {
			throw new CaptchaException("Cannot read dictionary from file system", e);
		}
	}
	public static class MySizeSortedWordList extends DefaultSizeSortedWordList {
		private static final SecureRandom random = new SecureRandom();
		private HashMap map = new HashMap();
		/**
		 * Start at the opposite extremes so that the first word sets both; for an empty list,
		 * getMinWord returns MAX_VALUE and getMaxWord returns MIN_VALUE.
		 */
		private int minSize=Integer.MAX_VALUE, maxSize=Integer.MIN_VALUE;

		public MySizeSortedWordList(Locale locale) {
			super(locale);
		}

		/**
		 * A repeated word is stored again, which doubles its chance of being picked.
		 */
		public void addWord(String word) {
			Integer size=new Integer(word.length());
			LinkedList list = (LinkedList)map.get(size);
			if(list==null) {
				list=new LinkedList();
				map.put(size, list);
			}
			list.add(word);
			minSize=Math.min(minSize, size.intValue());
			maxSize=Math.max(maxSize, size.intValue());
		}

		public Integer getMaxWord() {
			return new Integer(maxSize);
		}
		public Integer getMinWord() {
			return new Integer(minSize);
		}
		/**
		 * Returns null when no word has that length; otherwise picks uniformly with SecureRandom.
		 * For example, "cat" and "dog" give a length-3 list of two entries, and nextInt(2) chooses
		 * between them.
		 */
		public String getNextWord(Integer length) {
			LinkedList list = (LinkedList)map.get(length);
			if(list==null) return null;
			return (String)list.get(random.nextInt(list.size()));
		}
	}
}
