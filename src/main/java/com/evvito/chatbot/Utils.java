/*
 * Static helpers for a chat bot app: a matcher for nested "[[ ]]" pairs, a notification helper,
 * number checks, a syntax highlighter that colors an Editable with ForegroundColorSpans, and two
 * HTTP translation calls that parse JSON replies. codeHighlight clears old spans, runs one
 * language pass that colors comments and then strings, and only then colors keywords and digits.
 * Later passes skip any range that already has a span, so comment and string colors win over
 * keyword and number colors. checkNumber, getStartPos, getEndPos and isSplitPoint decide whether a
 * digit belongs to a numeric token, and isSeperated checks word boundaries for keywords.
 */
package com.evvito.chatbot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import com.evvito.library.SimpleRequester;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class Utils {

	private static NotificationChannel notiChan = null;

	/**
	 * Returns the index of the "]]" that closes a "[[" the caller has already consumed; each inner
	 * "[[" raises openCount so its own "]]" is used up first. Example "a[[b]]c]]": "[[" at 1 makes
	 * the count 1, "]]" at 4 brings it back to 0, and "]]" at 7 is returned. Inputs shorter than 2
	 * chars, or with no free "]]", give -1.
	 */
	public static int getEnd(String str) {
		char[] char_arr = str.toCharArray();
		int openCount = 0;
		for (int i = 0; i < char_arr.length - 1; i++) {
			if (char_arr[i] == ']' && char_arr[i +
		 	1] == ']') {
				if (openCount == 0) {
					return i;
				} else {
					openCount--;
				}
			}
			// Checked after the close test, so "]]" and "[[" are tested at every index, and
			// overlapping pairs such as "[[[" count twice.
			if (char_arr[i] == '[' && char_arr[i +
			1] == '[') {
				openCount++;
			}
		}
		return -1;
	}

	/**
	 * Builds through createNotifation so a channel exists on Android O and later. Any failure,
	 * including a missing system service, is reported with Bot.toast instead of being thrown.
	 */
	public static void showNotification(final Context c, String title, String text, final String ticker) {
	        try {
	            Notification.Builder builder = createNotifation(c, "chat_bot_main_channel", "Chat Bot Notification");
	            builder.setSmallIcon(R.mipmap.icon);
	            builder.setContentTitle(title);
	            builder.setContentText(text);
			// The ticker text is shown as content info, and null leaves that field unset.
			if(ticker != null) builder.setContentInfo(ticker);
			builder.setOngoing(false);
	    		NotificationManager NM = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
	    		// The id is fixed, so each call replaces the previous notification instead of
	    		// adding another.
	    		NM.notify(2, builder.build());
	        } catch (Exception e) {
	            Bot.toast("상단바에 알림 생성 실패\n" + e.toString());
		}
	}

	/**
	 * Any parse failure gives false, including null and values beyond int range such as
	 * "2147483648".
	 */
	public static boolean isInteger(String str) {
		try {
			Integer.valueOf(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Double parsing also accepts forms such as "1e3" and "NaN", so those count as numbers here.
	 */
	public static boolean isNumber(String str) {
		try {
			Double.valueOf(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Rebuilds all coloring of e from its current text. language selects the comment and string
	 * pass (1 and 4 share one); other values skip that pass but still color keywords and digits.
	 * Each keyword must be non-empty, since its search advances by its length.
	 */
	public static void codeHighlight(Editable e, String[] keyword, String[] numberName, boolean pre, int language) {
		String str = e.toString();
		if (str.length() == 0)
			return;
		// Old spans must be removed first, because every later step treats an existing span as
		// already colored and skips that range.
		ForegroundColorSpan[] s = e.getSpans(0, e.length(), ForegroundColorSpan.class);
		for (int i = 0; i < s.length; i++)
			e.removeSpan(s[i]);

		switch (language) {
		case 1:
		case 4:
			highlightForJS(e, str);
			break;
		case 2:
			highlightForCS(e, str);
			break;
		case 3:
			highlightForLua(e, str);
			break;
		case 5:
			highlightForVbs(e, str);
			break;
		};
		// A keyword is colored only where no span overlaps it and isSeperated finds delimiters on
		// both sides, so "var" in "(var x" is colored but the "var" inside "avar" is not.
		for (int i = 0; i < keyword.length; i++) {
			for (int a = 0; a >= 0; a = a + keyword[i].length()) {
				a = str.indexOf(keyword[i], a);
				if (a < 0)
					break;
				else {
					s = e.getSpans(a, a + keyword[i].length(), ForegroundColorSpan.class);
					if ((s.length == 0) && isSeperated(str, a, (a + keyword[i].length() - 1)))
						e.setSpan(new ForegroundColorSpan(Color.argb(255, 21, 101, 192)), a,
								a + keyword[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		// "#include" gets gray only when pre is set and language is 1, and only where a comment or
		// string has not already colored it.
		if (pre) {
			if (language == 1){
				for (int a = 0; a >= 0; a = a + "#include".length()) {
					a = str.indexOf("#include", a);
					if (a < 0)
						break;
					else {
						s = e.getSpans(a, a + "#include".length(), ForegroundColorSpan.class);
						if ((s.length == 0) && isSeperated(str, a, (a + "#include".length() - 1)))
							e.setSpan(new ForegroundColorSpan(Color.argb(255, 117, 117, 117)), a,
									a + "#include".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		// Each match colors a single char and the search steps by 1. Example "a=12;": the '1' at 2
		// gives the token "12" through checkNumber, so it is colored, while in "x1" the token "x1"
		// fails to parse.
		for (int i = 0; i < numberName.length; i++) {
			for (int a = 0; a >= 0; a = a + 1) {
				a = str.indexOf(numberName[i], a);
				if (a < 0)
					break;
				else {
					s = e.getSpans(a, a + 1, ForegroundColorSpan.class);
					if ((s.length == 0) && checkNumber(str, a))
						e.setSpan(new ForegroundColorSpan(Color.argb(255, 191, 54, 12)), a, a + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}

	/**
	 * Colors block comments, then line comments, then double- and single-quoted strings, in that
	 * order, so the span checks in the string loops can skip quotes inside comments.
	 */
	private static void highlightForJS(Editable e, String str) {
			int a, b;
			ForegroundColorSpan[] s;
		for (a = 0; a >= 0; a = b + 2) {
			a = str.indexOf("/*", a);
			b = str.indexOf("*/", a + 2);
			if (a < 0 || b < 0)
				a = b = -5;
			else
				e.setSpan(new ForegroundColorSpan(Color.argb(255, 139, 195, 74)), a, b + 2,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Colors from "//" up to but not including the newline; a comment on the last line with no
		// trailing newline finds no newline and is not colored.
		for (a = 0; a >= 0; a = b + 1) {
			a = str.indexOf("//", a);
			b = str.indexOf("\n", a + 1);
			if (a < 0 || b < 0)
				a = b = -5;
			else
				e.setSpan(new ForegroundColorSpan(Color.argb(255, 139, 195, 74)), a, b,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		//"
		for (a = 0; a >= 0; a = b + 1) {
			a = str.indexOf("\"", a);
			ForegroundColorSpan[] span = e.getSpans(a, a + 1, ForegroundColorSpan.class);
			// Skips opening quotes escaped by a backslash or lying inside an existing span, such
			// as a quote inside a comment.
			while ((a > 0 && str.charAt(a - 1) == '\\') || (span.length > 0)) {
				a++;
				a = str.indexOf("\"", a);
				span = e.getSpans(a, a + 1, ForegroundColorSpan.class);
			}
			// c is the first char inside the string, and the closing quote search skips any quote
			// preceded by a backslash.
			int c = a + 1;
			b = str.indexOf("\"", c);
			while ((b > 0 && str.charAt(b - 1) == '\\'))
				b = str.indexOf("\"", b + 1);
			if (a < 0 || b < 0)
				a = b = -5;
			else {
				s = e.getSpans(a, b + 1, ForegroundColorSpan.class);
				// Overlapping spans here mean comment markers inside the string were colored as
				// comments. Those spans are dropped and the string is recolored; if neither marker
				// is inside, the comment color stays.
				if (s.length > 0) {
					if ((str.substring(c, b).contains("/*") && str.substring(c, b).contains("*/"))) {
						for (int i = 0; i < s.length; i++)
							e.removeSpan(s[i]);
						e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if ((str.substring(c, b).contains("//"))) {
						// A "//" inside a string started a line-comment span that runs past the
						// string, so spans up to the next newline after b are removed.
						s = e.getSpans(a, str.indexOf("\n", b), ForegroundColorSpan.class);
						for (int i = 0; i < s.length; i++) {
							e.removeSpan(s[i]);
						}
						e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else
					e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		//'
		for (a = 0; a >= 0; a = b + 1) {
			// Runs after the double-quote loop, so apostrophes inside double-quoted strings
			// already have a span and are skipped.
			a = str.indexOf("'", a);
			ForegroundColorSpan[] span = e.getSpans(a, a + 1, ForegroundColorSpan.class);
			while ((a > 0 && str.charAt(a - 1) == '\\') || (span.length > 0)) {
				a++;
				a = str.indexOf("'", a);
				span = e.getSpans(a, a + 1, ForegroundColorSpan.class);
			}
			int c = a + 1;
			b = str.indexOf("'", c);
			while ((b > 0 && str.charAt(b - 1) == '\\'))
				b = str.indexOf("'", b + 1);
			if (a < 0 || b < 0)
				a = b = -5;
			else {
				s = e.getSpans(a, b + 1, ForegroundColorSpan.class);
				if (s.length > 0) {
					if ((str.substring(c, b).contains("/*") && str.substring(c, b).contains("*/"))) {
						for (int i = 0; i < s.length; i++)
							e.removeSpan(s[i]);
						e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if ((str.substring(c, b).contains("//"))) {
						s = e.getSpans(a, str.indexOf("\n", b), ForegroundColorSpan.class);
						for (int i = 0; i < s.length; i++) {
							e.removeSpan(s[i]);
						}
						e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else
					e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Same steps as highlightForJS, with "###" pairs as block comments and "#" to end of line as
	 * line comments.
	 */
	private static void highlightForCS(Editable e, String str) {
			int a, b;
			ForegroundColorSpan[] s;
		// The next search starts at b + 2, inside the closing "###" just found.
		for (a = 0; a >= 0; a = b + 2) {
			a = str.indexOf("###", a);
			b = str.indexOf("###", a + 3);
			if (a < 0 || b < 0)
				a = b = -5;
			else
				e.setSpan(new ForegroundColorSpan(Color.argb(255, 139, 195, 74)), a, b + 3,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Every "#", including each one in a "###" marker, starts a span to the newline, and these
		// overlap spans from the block pass.
		for (a = 0; a >= 0; a = b + 1) {
			a = str.indexOf("#", a);
			b = str.indexOf("\n", a + 1);
			if (a < 0 || b < 0)
				a = b = -5;
			else
				e.setSpan(new ForegroundColorSpan(Color.argb(255, 139, 195, 74)), a, b,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		//"
		for (a = 0; a >= 0; a = b + 1) {
			a = str.indexOf("\"", a);
			ForegroundColorSpan[] span = e.getSpans(a, a + 1, ForegroundColorSpan.class);
			while ((a > 0 && str.charAt(a - 1) == '\\') || (span.length > 0)) {
				a++;
				a = str.indexOf("\"", a);
				span = e.getSpans(a, a + 1, ForegroundColorSpan.class);
			}
			int c = a + 1;
			b = str.indexOf("\"", c);
			while ((b > 0 && str.charAt(b - 1) == '\\'))
				b = str.indexOf("\"", b + 1);
			if (a < 0 || b < 0)
				a = b = -5;
			else {
				s = e.getSpans(a, b + 1, ForegroundColorSpan.class);
				if (s.length > 0) {
					// A string holding "###" clears every overlapping span; one holding only "#"
					// clears spans up to the newline after b, since that line-comment span ran
					// beyond the string.
					if ((str.substring(c, b).contains("###"))) {
						for (int i = 0; i < s.length; i++)
							e.removeSpan(s[i]);
						e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if ((str.substring(c, b).contains("#"))) {
						s = e.getSpans(a, str.indexOf("\n", b), ForegroundColorSpan.class);
						for (int i = 0; i < s.length; i++) {
							e.removeSpan(s[i]);
						}
						e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else
					e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		//'
		for (a = 0; a >= 0; a = b + 1) {
			a = str.indexOf("'", a);
			ForegroundColorSpan[] span = e.getSpans(a, a + 1, ForegroundColorSpan.class);
			while ((a > 0 && str.charAt(a - 1) == '\\') || (span.length > 0)) {
				a++;
				a = str.indexOf("'", a);
				span = e.getSpans(a, a + 1, ForegroundColorSpan.class);
			}
			int c = a + 1;
			b = str.indexOf("'", c);
			while ((b > 0 && str.charAt(b - 1) == '\\'))
				b = str.indexOf("'", b + 1);
			if (a < 0 || b < 0)
				a = b = -5;
			else {
				s = e.getSpans(a, b + 1, ForegroundColorSpan.class);
				if (s.length > 0) {
					if ((str.substring(c, b).contains("###"))) {
						for (int i = 0; i < s.length; i++)
							e.removeSpan(s[i]);
						e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if ((str.substring(c, b).contains("#"))) {
						s = e.getSpans(a, str.indexOf("\n", b), ForegroundColorSpan.class);
						for (int i = 0; i < s.length; i++) {
							e.removeSpan(s[i]);
						}
						e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else
					e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Same steps as highlightForJS, with "--[[" to "]]" as block comments and "--" to end of line
	 * as line comments.
	 */
	private static void highlightForLua(Editable e, String str) {
			int a, b;
			ForegroundColorSpan[] s;
		for (a = 0; a >= 0; a = b + 2) {
			a = str.indexOf("--[[", a);
			b = str.indexOf("]]", a + 4);
			if (a < 0 || b < 0)
				a = b = -5;
			else
				e.setSpan(new ForegroundColorSpan(Color.argb(255, 139, 195, 74)), a, b + 2,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// This pass also matches the "--" that opens each "--[[" block, adding a second span of
		// the same color up to the newline.
		for (a = 0; a >= 0; a = b + 1) {
			a = str.indexOf("--", a);
			b = str.indexOf("\n", a + 1);
			if (a < 0 || b < 0)
				a = b = -5;
			else
				e.setSpan(new ForegroundColorSpan(Color.argb(255, 139, 195, 74)), a, b,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		//"
		for (a = 0; a >= 0; a = b + 1) {
			a = str.indexOf("\"", a);
			ForegroundColorSpan[] span = e.getSpans(a, a + 1, ForegroundColorSpan.class);
			while ((a > 0 && str.charAt(a - 1) == '\\') || (span.length > 0)) {
				a++;
				a = str.indexOf("\"", a);
				span = e.getSpans(a, a + 1, ForegroundColorSpan.class);
			}
			int c = a + 1;
			b = str.indexOf("\"", c);
			while ((b > 0 && str.charAt(b - 1) == '\\'))
				b = str.indexOf("\"", b + 1);
			if (a < 0 || b < 0)
				a = b = -5;
			else {
				s = e.getSpans(a, b + 1, ForegroundColorSpan.class);
				if (s.length > 0) {
					// Both block markers must be inside the string for all overlapping spans to be
					// dropped; a lone "--" clears spans up to the newline after b.
					if ((str.substring(c, b).contains("--[[") && str.substring(c, b).contains("]]"))) {
						for (int i = 0; i < s.length; i++)
							e.removeSpan(s[i]);
						e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if ((str.substring(c, b).contains("--"))) {
						s = e.getSpans(a, str.indexOf("\n", b), ForegroundColorSpan.class);
						for (int i = 0; i < s.length; i++) {
							e.removeSpan(s[i]);
						}
						e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else
					e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		//'
		for (a = 0; a >= 0; a = b + 1) {
			a = str.indexOf("'", a);
			ForegroundColorSpan[] span = e.getSpans(a, a + 1, ForegroundColorSpan.class);
			while ((a > 0 && str.charAt(a - 1) == '\\') || (span.length > 0)) {
				a++;
				a = str.indexOf("'", a);
				span = e.getSpans(a, a + 1, ForegroundColorSpan.class);
			}
			int c = a + 1;
			b = str.indexOf("'", c);
			while ((b > 0 && str.charAt(b - 1) == '\\'))
				b = str.indexOf("'", b + 1);
			if (a < 0 || b < 0)
				a = b = -5;
			else {
				s = e.getSpans(a, b + 1, ForegroundColorSpan.class);
				if (s.length > 0) {
					if ((str.substring(c, b).contains("--[[") && str.substring(c, b).contains("]]"))) {
						for (int i = 0; i < s.length; i++)
							e.removeSpan(s[i]);
						e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if ((str.substring(c, b).contains("--"))) {
						s = e.getSpans(a, str.indexOf("\n", b), ForegroundColorSpan.class);
						for (int i = 0; i < s.length; i++) {
							e.removeSpan(s[i]);
						}
						e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else
					e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Both "'" and "Rem" start comments running to the newline, so there is no single-quoted
	 * string pass.
	 */
	private static void highlightForVbs(Editable e, String str) {
			int a, b;
			ForegroundColorSpan[] s;
		for (a = 0; a >= 0; a = b + 1) {
			a = str.indexOf("'", a);
			b = str.indexOf("\n", a + 1);
			if (a < 0 || b < 0)
				a = b = -5;
			else
				e.setSpan(new ForegroundColorSpan(Color.argb(255, 139, 195, 74)), a, b,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// "Rem" is matched case-sensitively anywhere in the text, with no word-boundary test, so
		// it also matches inside longer words such as "Remove".
		for (a = 0; a >= 0; a = b + 1) {
			a = str.indexOf("Rem", a);
			b = str.indexOf("\n", a + 1);
			if (a < 0 || b < 0)
				a = b = -5;
			else
				e.setSpan(new ForegroundColorSpan(Color.argb(255, 139, 195, 74)), a, b,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		//"
		for (a = 0; a >= 0; a = b + 1) {
			a = str.indexOf("\"", a);
			ForegroundColorSpan[] span = e.getSpans(a, a + 1, ForegroundColorSpan.class);
			while ((a > 0 && str.charAt(a - 1) == '\\') || (span.length > 0)) {
				a++;
				a = str.indexOf("\"", a);
				span = e.getSpans(a, a + 1, ForegroundColorSpan.class);
			}
			int c = a + 1;
			b = str.indexOf("\"", c);
			while ((b > 0 && str.charAt(b - 1) == '\\'))
				b = str.indexOf("\"", b + 1);
			if (a < 0 || b < 0)
				a = b = -5;
			else {
				s = e.getSpans(a, b + 1, ForegroundColorSpan.class);
				if (s.length > 0) {
					// A string holding "Rem" or "'" loses the comment spans up to the next newline
					// and is recolored; any other overlap keeps the comment color.
					if ((str.substring(c, b).contains("Rem") || str.substring(c, b).contains("'"))) {
						s = e.getSpans(a, str.indexOf("\n", b), ForegroundColorSpan.class);
						for (int i = 0; i < s.length; i++) {
							e.removeSpan(s[i]);
						}
						e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else
					e.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 160, 0)), a, b + 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Expands from the digit at s to the whole token between split points and tests whether it
	 * parses as a number; tokens ending or starting with '.' are rejected, so "1." fails.
	 */
	private static boolean checkNumber(String str, int s) {
			int start = getStartPos(str, s);
			int end = getEndPos(str, s);
			if (str.charAt(end - 1) == '.')
				return false;
			String result;
			// getStartPos returns 0 when no split point lies before the digit; then index 0
			// belongs to the token, so it is kept.
			if (start == 0) {
					if (str.charAt(start) == '.')
						return false;
					result = str.substring(start, end);
					return isNumber(result);
			}
			// Otherwise start points at the split char, so the token begins one char later.
			start++;
			if (str.charAt(start) == '.')
				return false;
			result = str.substring(start, end);
			return isNumber(result);
	}

	/**
	 * '.' and '+' are not in this set, so "3.14" stays one token, while in "x=1+2" the token "1+2"
	 * fails to parse and neither digit is colored.
	 */
	private static boolean isSplitPoint(char c) {
			if (c == '\n')
					return true;
			String str = " []{}()=-*/%&|!?:;,<>=^~";
			if (str.contains("" + c))
					return true;
			return false;
	}

	private static int getStartPos(String s, int start) {
			int a;
			// The loop starts at the digit itself and never tests index 0.
			for (a = start; a > 0; a--) {
					if (isSplitPoint(s.charAt(a)))
							return a;
			}
			return 0;
	}

	/**
	 * Returns the first split index at or after start, or the text length, as the token's
	 * exclusive end.
	 */
	private static int getEndPos(String s, int start) {
			int a;
			for (a = start; s.length() > a; a++) {
					if (isSplitPoint(s.charAt(a)))
							return a;
			}
			return s.length();
	}

	/**
	 * Tests the chars just before start and just after end (inclusive bounds). Text start or a
	 * newline counts as a boundary before; text end or a newline counts after. Unlike
	 * isSplitPoint, the set includes '+' and '.'.
	 */
	private static boolean isSeperated(String s, int start, int end) {
		boolean b = false;
		char[] c = " []{}()+-*/%&|!?:;,<>=^~.".toCharArray();
		if (start == 0 || s.charAt(start - 1) == '\n')
			b = true;
		else {
			for (int i = 0; i < c.length; i++) {
				if (s.charAt(start - 1) == c[i]) {
					b = true;
					break;
				}
			}
		}
		// The inner loop sets b to false on each miss and breaks on a hit, so b ends true only
		// when the following char is a delimiter.
		if (b) {
			try {
				if (s.charAt(end + 1) == '\n')
					b = true;
				else {
					for (int i = 0; i < c.length; i++) {
						if (s.charAt(end + 1) == c[i]) {
							b = true;
							break;
						} else {
							b = false;
						}
					}
				}
			} catch (Exception e) {
				// Reading past the end of the text throws, and the keyword is then treated as
				// ending at a boundary.
				b = true;
			}
		}
		return b;
	}

	/**
	 * Form-encodes the text as UTF-8, so a space becomes '+'. On failure it returns a message
	 * string instead of throwing.
	 */
	public static String encodeUrl(String url) {
		try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (Exception e) {
			return "[오류] " + e.toString();
		}
	}

	public static Notification.Builder createNotifation(final Context context, String id, String name) {
		// Below Android O a builder without a channel is returned.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return new Notification.Builder(context);
			// A low-importance channel is created on each call, and re-creating the same id does
			// not add a second channel. The builder is bound to id even when the manager is null.
			NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationManager != null) {
					mNotificationManager.createNotificationChannel(channel);
			}
			return new Notification.Builder(context, id);
	}

	/**
	 * Returns null on any network or JSON failure. A type of 1 shows a failure toast and returns
	 * null. Other types return msg.
	 */
	public static String papagoTranslate(String src, String target, String q) {
		// The query is URL-encoded before it is passed to the requester as the value field.
		try {
			String uri = "https://translate-proxy.example/api/papago/";
			String response = SimpleRequester.create(uri).method("POST").header("Content-Type", "application/json")
					.data("lang1", src).data("lang2", target).data("value", URLEncoder.encode(q, "UTF-8")).execute()
					.getResponseBody();
			JSONObject json = new JSONObject(response);
			// The reply must hold an int "type" and a string "msg"; if either is missing, a
			// JSONException is thrown and the method returns null.
			int type = json.getInt("type");
			String msg = json.getString("msg");
			switch (type) {
			case 1:
				Bot.toast("번역 실패");
				msg = null;
				break;
			// Shows msg as a notification and a toast, then kills the app's own process, so the
			// return below is not reached. KakaoTalkListener.ctx must already be set for the
			// notification.
			case 2:
				showNotification(KakaoTalkListener.ctx, "채팅 자동응답 봇", msg, "너 밴");
				Bot.toast(msg);
				android.os.Process.killProcess(android.os.Process.myPid());
			default:
				return msg;
			}
			return msg;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sends the language codes and text as form fields, with the client id and secret as headers,
	 * and returns the translated text on success.
	 */
	public static String papagoTranslate(String src, String target, String q, String clientID, String clientSecret) {
		String result = null;
		try{
		String uri = "https://openapi.naver.com/v1/papago/n2mt";
		// ignoreHttpErrors lets error-status replies be parsed too, and ignoreContentType lets
		// Jsoup accept a JSON body.
		String response = Jsoup.connect(uri).header("X-Naver-Client-Id", clientID).header("X-Naver-Client-Secret", clientSecret)
							.data("source", src).data("target", target).data("text", q)
							.ignoreHttpErrors(true).ignoreContentType(true).method(Connection.Method.POST).execute().body();
		JSONObject json = new JSONObject(response);
		try {
			result = json.getJSONObject("message").getJSONObject("result").getString("translatedText");
		} catch (JSONException e){
			// When the result path is missing, the server's errorMessage is returned in place of a
			// translation. If that field is also absent, getString throws and the outer catch
			// returns null.
			String errorMessage = json.getString("errorMessage");
			if(errorMessage != null) return errorMessage;
			else return e.toString();
		}
		}catch(Exception e){
				return null;
		}
		return result;
	}
}
