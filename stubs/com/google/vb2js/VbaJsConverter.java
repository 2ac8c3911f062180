/* Stand-in for Google's vb2js (not served by any registry): a small Visual Basic to JavaScript
 * converter written for this app from its callers. It handles the subset below; anything else throws.
 *
 * Line based, keywords case-insensitive: Sub/Function (+ Exit/Return), Dim/Const, If/ElseIf/Else
 * (block and one-line), For..To..Step/Next, Do [While|Until]/Loop [While|Until], While/Wend,
 * Exit For/Do/While, Call, ' and Rem comments, " _" line continuation, "" inside strings, and the
 * operators & <> = And(Also) Or(Else) Not Mod Is IsNot True False Nothing. */
package com.google.vb2js;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts Visual Basic source to JavaScript one line at a time. convert strips each line's
 * comment and joins "_" continuations. It then hands the code to convertLine, which pushes and
 * pops Block entries on a stack shared across all lines; that stack pairs each closer with its
 * opener and sets the output indentation. A Function keeps its result in a local variable named
 * after it, which Exit Function and End Function return. Input outside the handled subset, or a
 * block left unbalanced, raises IllegalArgumentException, and the message carries the line number.
 */
public class VbaJsConverter {

	private static final Pattern DECL = Pattern.compile("(?i)^(?:(?:Public|Private|Friend|Shared|Static)\\s+)*(Sub|Function)\\s+(\\w+)\\s*(?:\\((.*)\\))?\\s*(?:As\\s+[\\w.]+)?$");
	private static final Pattern VAR = Pattern.compile("(?i)^(\\w+)(?:\\(\\))?\\s*(?:As\\s+[\\w.]+(?:\\(\\))?)?\\s*(?:=\\s*(.+))?$");
	private static final Pattern FOR = Pattern.compile("(?i)^For\\s+(\\w+)(?:\\s+As\\s+\\w+)?\\s*=\\s*(.+)$");
	private static final Pattern BARE_CALL = Pattern.compile("^([A-Za-z_][\\w.]*)\\s+([^=+\\-*/&<>^\\\\.(:].*)$");
	private static final List<String> VB_WORDS = Arrays.asList("and", "andalso", "or", "orelse", "not", "mod", "true", "false", "nothing", "is", "isnot");
	private static final String[] JS_WORDS = { "&&", "&&", "||", "||", "!", "%", "true", "false", "null", "==", "!=" };
	private static final Pattern UNSUPPORTED = Pattern.compile("(?i)^(Select|Case|With|Class|Property|GoTo|On\\s+Error|Resume|Type|Enum|Structure|Module|Namespace|Interface|Try|Catch|Finally|For\\s+Each|ReDim|Erase|Declare|Event|RaiseEvent|Using|SyncLock|Imports|Implements|Inherits|Stop|End|Else|Exit|Sub|Function|For|Next|Do|Loop|While|Wend|If|Then)(\\s+(?![=.(])\\S.*|\\s*)$");

	/** One open block: kind is Sub, Function, If, For, Do or While; name is the function name for Function. */
	private static class Block {
		final String kind, name;
		final int line;
		boolean doHasCond;
		Block(String kind, String name, int line) { this.kind = kind; this.name = name; this.line = line; }
	}

	public static String convert(String vb) {
		StringBuilder out = new StringBuilder();
		List<Block> stack = new ArrayList<Block>();
		String[] lines = vb.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			int lineNo = i + 1;
			String code, comment;
			if (lines[i].trim().matches("(?i)^Rem(\\s.*)?$")) { code = ""; comment = " " + lines[i].trim().substring(3).trim(); }
			else { String[] cc = splitComment(lines[i], lineNo); code = cc[0].trim(); comment = cc[1]; }
			while (code.endsWith(" _") && i + 1 < lines.length) { // line continuation
				String[] next = splitComment(lines[++i], i + 1);
				code = code.substring(0, code.length() - 1) + next[0].trim();
				if (next[1] != null) comment = next[1];
			}
			String js;
			int before = stack.size();
			try {
				js = convertLine(code, stack, lineNo);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("line " + lineNo + ": " + e.getMessage() + ": " + lines[i].trim());
			}
			int depth = Math.min(before, stack.size()) - (js.startsWith("}") && js.endsWith("{") ? 1 : 0);
			for (int d = 0; d < depth && (js.length() > 0 || comment != null); d++) out.append('\t');
			out.append(js);
			if (comment != null) out.append(js.length() > 0 ? " " : "").append("//").append(comment);
			out.append('\n');
		}
		if (!stack.isEmpty()) {
			Block b = stack.get(stack.size() - 1);
			throw new IllegalArgumentException("line " + b.line + ": " + b.kind + " block is never closed");
		}
		return out.toString();
	}

	private static String convertLine(String s, List<Block> stack, int lineNo) {
		if (s.length() == 0 || s.matches("(?i)^Option\\s.*")) return "";
		String lower = s.toLowerCase().replaceAll("\\s+", " ");
		Matcher m = DECL.matcher(s);
		if (m.matches()) {
			if (!stack.isEmpty()) throw new IllegalArgumentException(m.group(1) + " inside another block");
			boolean isFunc = m.group(1).equalsIgnoreCase("Function");
			stack.add(new Block(isFunc ? "Function" : "Sub", m.group(2), lineNo));
			return "function " + m.group(2) + "(" + params(m.group(3)) + ") {" + (isFunc ? " var " + m.group(2) + ";" : "");
		}
		if (lower.equals("end sub") || lower.equals("end function")) {
			Block b = pop(stack, lower.endsWith("sub") ? "Sub" : "Function");
			return b.kind.equals("Function") ? "\treturn " + b.name + ";\n}" : "}";
		}
		if (lower.equals("exit sub")) { find(stack, "Sub"); return "return;"; }
		if (lower.equals("exit function")) return "return " + find(stack, "Function").name + ";";
		if (lower.matches("exit (for|do|while)")) { find(stack, lower.equals("exit for") ? "For" : lower.equals("exit do") ? "Do" : "While"); return "break;"; }
		if (lower.equals("return") || lower.startsWith("return ")) return ("return " + expr(s.substring(6), false)).trim() + ";";
		if (lower.equals("end if")) { pop(stack, "If"); return "}"; }
		if (lower.startsWith("if ")) {
			int then = indexOfWord(s, "Then");
			if (then < 0) throw new IllegalArgumentException("If without Then on the same line");
			String cond = "if (" + expr(s.substring(3, then), true) + ")";
			String rest = s.substring(then + 4).trim();
			if (rest.length() == 0) { stack.add(new Block("If", null, lineNo)); return cond + " {"; }
			int els = indexOfWord(rest, "Else");
			if (els < 0) return cond + " { " + convertLine(rest, stack, lineNo) + " }";
			return cond + " { " + convertLine(rest.substring(0, els).trim(), stack, lineNo) + " } else { "
					+ convertLine(rest.substring(els + 4).trim(), stack, lineNo) + " }";
		}
		if (lower.startsWith("elseif ")) {
			int then = indexOfWord(s, "Then");
			if (then < 0) throw new IllegalArgumentException("ElseIf without Then");
			top(stack, "If");
			return "} else if (" + expr(s.substring(7, then), true) + ") {";
		}
		if (lower.equals("else")) { top(stack, "If"); return "} else {"; }
		m = FOR.matcher(s);
		if (m.matches()) {
			String v = m.group(1), rest = m.group(2), step = "1";
			int to = indexOfWord(rest, "To"), st = indexOfWord(rest, "Step");
			if (to < 0) throw new IllegalArgumentException("For without To");
			if (st >= 0) { step = expr(rest.substring(st + 4), false); rest = rest.substring(0, st); }
			String from = expr(rest.substring(0, to), false), limit = expr(rest.substring(to + 2), false);
			String test = step.matches("-\\s*[\\d.]+") ? v + " >= " + limit
					: step.matches("[\\d.]+") ? v + " <= " + limit
					: "(" + step + ") >= 0 ? " + v + " <= " + limit + " : " + v + " >= " + limit;
			stack.add(new Block("For", v, lineNo));
			return "for (var " + v + " = " + from + "; " + test + "; " + v + " += " + step + ") {";
		}
		if (lower.equals("next") || lower.startsWith("next ")) {
			Block b = top(stack, "For");
			if (lower.length() > 4 && !s.substring(5).trim().equalsIgnoreCase(b.name))
				throw new IllegalArgumentException("Next does not match For " + b.name);
			stack.remove(stack.size() - 1);
			return "}";
		}
		if (lower.equals("do") || lower.startsWith("do while ") || lower.startsWith("do until ")) {
			Block b = new Block("Do", null, lineNo);
			stack.add(b);
			if (lower.equals("do")) return "do {";
			b.doHasCond = true;
			return "while (" + loopCond(s.substring(3).trim()) + ") {";
		}
		if (lower.equals("loop") || lower.startsWith("loop while ") || lower.startsWith("loop until ")) {
			Block b = pop(stack, "Do");
			if (lower.equals("loop")) return b.doHasCond ? "}" : "} while (true);";
			if (b.doHasCond) throw new IllegalArgumentException("condition on both Do and Loop");
			return "} while (" + loopCond(s.substring(5).trim()) + ");";
		}
		if (lower.startsWith("while ")) {
			stack.add(new Block("While", null, lineNo));
			return "while (" + expr(s.substring(6), true) + ") {";
		}
		if (lower.equals("wend") || lower.equals("end while")) { pop(stack, "While"); return "}"; }
		if (lower.matches("^(dim|const|public|private|static|shared|friend) .*")) {
			StringBuilder sb = new StringBuilder("var ");
			for (String part : splitTop(s.replaceFirst("(?i)^((Dim|Const|Public|Private|Static|Shared|Friend)\\s+)+", ""))) {
				Matcher v = VAR.matcher(part.trim());
				if (!v.matches()) throw new IllegalArgumentException("unsupported declaration");
				if (sb.length() > 4) sb.append(", ");
				sb.append(v.group(1));
				if (v.group(2) != null) sb.append(" = ").append(expr(v.group(2), false));
			}
			return sb.append(';').toString();
		}
		if (UNSUPPORTED.matcher(s).matches()) throw new IllegalArgumentException("unsupported statement");
		if (lower.startsWith("call ")) s = s.substring(5).trim();
		else if (lower.startsWith("set ") || lower.startsWith("let ")) s = s.substring(4).trim();
		if (s.matches("[A-Za-z_][\\w.]*")) return s + (lower.startsWith("call ") ? "();" : ";");
		m = BARE_CALL.matcher(s); // VB call without parentheses: replier.reply "hi"
		if (m.matches() && !m.group(1).matches("(?i)(Not|New|Delete|Typeof|Void)")) return m.group(1) + "(" + expr(m.group(2), false) + ");";
		return expr(s, false) + ";";
	}

	private static String loopCond(String s) { // "While cond" or "Until cond"
		String cond = expr(s.substring(6), true);
		return s.toLowerCase().startsWith("while") ? cond : "!(" + cond + ")";
	}

	private static String params(String p) {
		if (p == null || p.trim().length() == 0) return "";
		StringBuilder sb = new StringBuilder();
		for (String a : splitTop(p)) {
			Matcher m = Pattern.compile("(?i)^(?:(?:ByVal|ByRef|Optional|ParamArray)\\s+)*(\\w+).*").matcher(a.trim());
			if (!m.matches()) throw new IllegalArgumentException("bad parameter '" + a.trim() + "'");
			sb.append(sb.length() > 0 ? ", " : "").append(m.group(1));
		}
		return sb.toString();
	}

	private static Block top(List<Block> stack, String kind) {
		Block b = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (b == null || !b.kind.equals(kind)) throw new IllegalArgumentException("no open " + kind + " block here" + (b == null ? "" : " (open block: " + b.kind + ")"));
		return b;
	}

	private static Block pop(List<Block> stack, String kind) {
		top(stack, kind);
		return stack.remove(stack.size() - 1);
	}

	private static Block find(List<Block> stack, String kind) {
		for (int i = stack.size() - 1; i >= 0; i--) if (stack.get(i).kind.equals(kind)) return stack.get(i);
		throw new IllegalArgumentException("not inside a " + kind);
	}

	/** Splits off a ' comment outside strings: {code, comment or null}. */
	private static String[] splitComment(String line, int lineNo) {
		boolean inStr = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') inStr = !inStr; // a doubled "" toggles twice
			else if (c == '\'' && !inStr) return new String[] { line.substring(0, i), line.substring(i + 1) };
		}
		if (inStr) throw new IllegalArgumentException("line " + lineNo + ": unterminated string: " + line.trim());
		return new String[] { line, null };
	}

	/** Index of a whole keyword outside strings, or -1. */
	private static int indexOfWord(String s, String word) {
		boolean inStr = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') inStr = !inStr;
			else if (!inStr && s.regionMatches(true, i, word, 0, word.length())
					&& (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)) && s.charAt(i - 1) != '_' && s.charAt(i - 1) != '.')
					&& (i + word.length() == s.length() || !Character.isLetterOrDigit(s.charAt(i + word.length())) && s.charAt(i + word.length()) != '_'))
				return i;
		}
		return -1;
	}

	/** Splits at commas outside strings and brackets. */
	private static List<String> splitTop(String s) {
		List<String> parts = new ArrayList<String>();
		int depth = 0, start = 0;
		boolean inStr = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') inStr = !inStr;
			else if (inStr) continue;
			else if (c == '(' || c == '[' || c == '{') depth++;
			else if (c == ')' || c == ']' || c == '}') depth--;
			else if (c == ',' && depth == 0) { parts.add(s.substring(start, i)); start = i + 1; }
		}
		parts.add(s.substring(start));
		return parts;
	}

	/** Converts an expression: strings, operators and keyword operators; cond turns a lone = into ==. */
	private static String expr(String s, boolean cond) {
		StringBuilder sb = new StringBuilder();
		s = s.trim();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') {
				sb.append('"');
				for (i++; ; i++) {
					if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
					char d = s.charAt(i);
					if (d == '"' && i + 1 < s.length() && s.charAt(i + 1) == '"') { sb.append("\\\""); i++; }
					else if (d == '"') break;
					else if (d == '\\') sb.append("\\\\");
					else sb.append(d);
				}
				sb.append('"');
			} else if (Character.isLetter(c) || c == '_') {
				int j = i;
				while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) j++;
				String w = s.substring(i, j);
				int k = i > 0 && s.charAt(i - 1) == '.' ? -1 : VB_WORDS.indexOf(w.toLowerCase()); // not after "obj."
				sb.append(k < 0 ? w : JS_WORDS[k]);
				i = j - 1;
			} else if (c == '&') sb.append('+');
			else if (c == '<' && i + 1 < s.length() && s.charAt(i + 1) == '>') { sb.append("!="); i++; }
			else if (c == '=' && cond && (i == 0 || "<>=!".indexOf(s.charAt(i - 1)) < 0)
					&& (i + 1 == s.length() || s.charAt(i + 1) != '=')) sb.append("==");
			else sb.append(c);
		}
		return sb.toString().trim();
	}
}
