/*
 * Translates a line-oriented bot script into JavaScript source for a chat-bot response function.
 * compile splits off an optional variable block, which compileVariables turns into top-level var
 * declarations. It wraps the body, translated by compileBody, in response(room, msg, sender,
 * isGroupChat, replier) with Korean aliases for those parameters. compileBody rewrites each
 * trimmed line by its directive prefix, then replaceWordsOutsideStrings hands only code outside
 * quoted literals to changeWord, which swaps word operators such as "and" for "&&".
 */
package com.evvito.chatbot;

import android.content.Context;
import android.widget.Toast;

public class LacoScriptCompiler {

    private Context ctx;
    /**
     * Incremented once per "#반복" or "#loop" line and never reset, so counted loops get _n0, _n1
     * and so on even across separate compile calls on one instance.
     */
    private int num = 0;

    public LacoScriptCompiler(Context context){
      ctx = context;
    }
  
    public String compile(String code){
        // Without a "#변수" marker the whole text is the body; for example the script 답장 "hi" yields
        // the wrapper with replier.reply("hi"); inside it.
        if(code.indexOf("#변수") == -1) return "function response(room, msg, sender, isGroupChat, replier) {\nvar 채팅 = msg, 방 = room, 보낸사람 = sender, 단체채팅방 = isGroupChat;\n" + compileBody(code) + "\n}";
        // Only the text before the first "#변수끝" (the variable block) and the piece right after it
        // (the body) are used.
        String[] codes = code.split("#변수끝");
        return compileVariables(codes[0]) + "\nfunction response(room, msg, sender, isGroupChat, replier) {\nvar 채팅 = msg, 방 = room, 보낸사람 = sender, 단체채팅방 = isGroupChat;\n" + compileBody(codes[1]) + "\n}";
    }
  
    private String compileVariables(String code){
        String str = "";
      String[] temp = code.trim().split("\n");
        // Starts at 1 because the first trimmed line is taken to be the "#변수" header itself.
        // Blank lines declare nothing.
        for(int i = 1; i < temp.length; i++){
            if(temp[i].trim().length() == 0) continue;
            // A line already ending in ';' gets none added, so "a = 1" and "a = 1;" both become
            // "var a = 1;".
            if(checkEnd(temp[i])) str += "var " + temp[i].trim() + "\n";
            else str += "var " + temp[i].trim() + ";\n";
        }
        return str;
    }
  
    private String compileBody(String code){
      try{
        String str = "";
        String[] codes = code.trim().split("\n");
        for(int i = 0; i < codes.length; i++){
            codes[i] = codes[i].trim();
            // Directive prefixes are checked in order, and only the prefix itself is rewritten, so
            // the same text later on the line, say in a string, stays.
            if(codes[i].indexOf("#만약 ") == 0){
                // For example #만약 채팅 같다 "hi" becomes if (채팅 같다 "hi") {, and changeWord later turns
                // 같다 into ==.
                codes[i] = codes[i].replaceFirst("#만약 ", "if (");
                str += codes[i] + ") {\n";
                continue;
            }
            if(codes[i].equals("#아니면")){
                str += "} else {\n";
                continue;
            }
            if(codes[i].indexOf("#조건반복 ") == 0){
                codes[i] = codes[i].replaceFirst("#조건반복 ", "while (");
                str += codes[i] + ") {\n";
                continue;
            }
            if(codes[i].indexOf("#반복 ") == 0){
                // The rest of the line is the loop bound: with num at 0, "#반복 5" becomes for (let
                // _n0 = 0; _n0 < 5; _n0++) {.
                codes[i] = codes[i].replaceFirst("#반복 ", "for (let _n" + num + " = 0; _n" + num + " < ");
                str += codes[i] + "; _n" + num + "++) {\n";
                num++;
                continue;
            }
            if(codes[i].equals("#무한반복")){
                str += "for (;;) {\n";
                continue;
            }
            if(codes[i].equals("#반복정지")){
                str += "break;\n";
                continue;
            }
            if(codes[i].equals("#반복넘기기")){
                str += "continue;\n";
                continue;
            }
            // Closers are emitted without matching them to openers, so the script itself must
            // balance "#끝" or "#end" with its blocks.
            if(codes[i].equals("#끝")){
                str += "}\n";
                continue;
            }
            if(codes[i].equals("#정지")){
                str += "return;\n";
                continue;
            }
            // The space belongs to the prefix: 답장 x becomes replier.reply(x);, while a bare 답장
            // falls through to a plain statement.
            if(codes[i].indexOf("답장 ") == 0){
                codes[i] = codes[i].replaceFirst("답장 ", "replier.reply(");
                str += codes[i] + ");\n";
                continue;
            }
            if(codes[i].indexOf("#if ") == 0){
                codes[i] = codes[i].replaceFirst("#if ", "if (");
                str += codes[i] + ") {\n";
                continue;
            }
            if(codes[i].equals("#else")){
                str += "} else {\n";
                continue;
            }
            if(codes[i].indexOf("#if_loop ") == 0){
                codes[i] = codes[i].replaceFirst("#if_loop ", "while (");
                str += codes[i] + ") {\n";
                continue;
            }
            if(codes[i].indexOf("#loop ") == 0){
                codes[i] = codes[i].replaceFirst("#loop ", "for (let _n" + num + " = 0; _n" + num + " < ");
                str += codes[i] + "; _n" + num + "++) {\n";
                num++;
                continue;
            }
            if(codes[i].equals("#inf_loop")){
                str += "for (;;) {\n";
                continue;
            }
            if(codes[i].equals("#stop_loop")){
                str += "break;\n";
                continue;
            }
            if(codes[i].equals("#skip_loop")){
                str += "continue;\n";
                continue;
            }
            if(codes[i].equals("#end")){
                str += "}\n";
                continue;
            }
            if(codes[i].equals("#stop")){
                str += "return;\n";
                continue;
            }
            if(codes[i].indexOf("reply ") == 0){
                codes[i] = codes[i].replaceFirst("reply ", "replier.reply(");
                str += codes[i] + ");\n";
                continue;
            }
            // A blank line passes checkEnd and stays empty instead of becoming a lone ';'.
            if(checkEnd(codes[i])){
                str += codes[i] + "\n";
                continue;
            }
            str += codes[i] + ";\n";
        }
        // Word replacement runs once over the whole generated text, so the parentheses and braces
        // added above also act as delimiters.
        return replaceWordsOutsideStrings(str);
      }catch(Exception e){
        toast(e.toString());
        return null;
      }
    }
  
    private String replaceWordsOutsideStrings(String code){
      try{
        // escaped quotes are masked so the code can be split on real quotes; odd parts are string literals
        String[] temp = code.replace("\\\"", "♤♧").replace("\\'", "♡♧").split("\"");
        String str = "";
        for (int i = 0; i < temp.length; i++) {
            // Even parts lie outside double quotes; their single-quoted strings are kept as well,
            // so only the code between them gets the word replacement.
            if(i % 2 == 0) {
                // The limit -1 keeps trailing empty pieces, so even indexes stay the code between
                // single quotes and odd indexes the quoted contents; x + 'a' splits into "x + ",
                // "a", "".
                String[] single = temp[i].split("'", -1);
                for (int j = 0; j < single.length; j++) str += j % 2 == 0 ? changeWord(single[j]) : "'" + single[j] + "'";
            }
            else str += "\"" + temp[i] + "\"";
        }
        return str.replace("♤♧", "\\\"").replace("♡♧", "\\'");
      }catch(Exception e){
        toast(e.toString());
        return null;
      }
    }
  
  private String changeWord(String str){
    // "for" is masked so the "or" inside it is not replaced
    str = " " + str.replace("for", "•○•") + " ";
        String[] toChange = { "같다", "is", "다르다", "isnt", "그리고", "또는", "and", "or", "참", "거짓", "없음" };
        String[] changed = { "==", "==", "!=", "!=", "&&", "||", "&&", "||", "true", "false", "null"};
        String[] delimit = { " ", "\n", "(", ")", "+", "-", "*", "/", "%", ".", "\r", ";", "[", "]", "{", "}" };
        // A word is replaced only between two listed delimiters, so "order" stays while " a or b "
        // becomes " a || b " through the space/space pair; all 16 × 16 delimiter pairs are tried
        // for each of the 11 words.
        for (int i = 0; i < toChange.length; i++) {
            for (int s = 0; s < delimit.length; s++) {
                for (int m = 0; m < delimit.length; m++) {
                    str = str.replace(delimit[s] + toChange[i] + delimit[m], delimit[s] + changed[i] + delimit[m]);
                }
            }
        }
        return str.replace("•○•", "for").trim();
    }
  
  /**
   * True for an empty line or one ending in ';', telling callers not to append another ';'.
   */
  private boolean checkEnd(String str) {
        if (str.length() == 0)
            return true;
        else {
            char last = str.charAt(str.length() - 1);
            return last == ';';
        }
    }
  
  private void toast(String msg){ Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show(); }
}
