/*
 * Splits one CSV line into fields, returning one per nextToken() call by consuming the front of
 * rest. A field that starts with a double quote runs to the next quote, so it may contain commas;
 * any other field runs to the next comma and is trimmed.
 */
package jp.gr.java_conf.kino.walkroid.others;

import java.util.NoSuchElementException;

public class CSVTokenizer {
	private String rest;
	private boolean dquote_mode; // ダブルクォーテーション "..." で囲まれたトークンを解析するフラグ

	public CSVTokenizer(String s) {
		rest = s.trim();
		dquote_mode = false;
	}

	/**
	 * Example: for the line "a, b" , c (quotes included) the first call returns a, b and leaves c
	 * in rest, the second returns c, and a third throws NoSuchElementException, which is how
	 * callers detect the end.
	 */
	public String nextToken() {
		if (rest == null || rest.length() == 0) {
			throw new NoSuchElementException();
		}

		int i;
		int st = 0;
		char c;
		String token;
		int len;

		len = rest.length();

		// restの先頭文字がdquoteなら
		if (rest.charAt(st) == '"') {
			dquote_mode = true;
			st++;
		}
		// 次のdquoteまたは次のコンマを探す
		for (i = st; i < rest.length(); i++) {
			c = rest.charAt(i);
			if (!dquote_mode) {
				if (c == ',') {
					break; // for
				}
			} else {
				if (c == '"') {
					break; // for
				}
			}
		}
		if (!dquote_mode) {
			// これしかないなら、"," が無いので sting 全体が現在ステップのもの
			if (i == len) {
				token = rest.substring(st);
				token = token.trim();
				rest = "";
				return token; // return
			}
			token = rest.substring(st, i);
			token = token.trim();
			rest = rest.substring(i + 1);
			rest = rest.trim();
			return token; // return
		} else {
			// 閉じる dquote が無いなら、残り全体が現在ステップのもの
			if (i == len) {
				token = rest.substring(st);
				token = token.trim();
				rest = "";
				return token; // return
			}
			dquote_mode = false;
			token = rest.substring(st, i);
			i += 1;
			while (i < rest.length() && rest.charAt(i) == ' ') {
				i++;
			}
			if (i == rest.length()) {
				rest = "";
				return token; // return
			}
			// After a closing quote only spaces may come before the comma; any other character
			// throws NoSuchElementException.
			if (rest.charAt(i) != ',') throw new NoSuchElementException();
			rest = rest.substring(i + 1);
			rest = rest.trim();
			return token; // return
		}
	}
}
