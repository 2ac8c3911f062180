/*
 * Assembles one script source string from a list of block records: an optional var line from the
 * variable text, the first record's data as a header, two lines splitting msg into cmd and data,
 * then each later record indented four spaces per block level, and a final closing brace. Loop
 * placeholders are numbered by nesting depth and [[ ]] markers become string concatenation. Any
 * exception, such as an empty list, shows a toast and yields null.
 */
package com.evvito.chatbot;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

public class IceBlockCompiler {

    public static String compile(Context context, ArrayList<IceBlockData> datas, String variableString) {
        try {
            String result = "";

            /*변수 시작*/
            if (variableString != null && !variableString.equals("")) {
                // Newlines become comma separators with no newline after the semicolon, e.g. "a =
                // 1\nb = 2" gives "var a = 1, b = 2;" directly before the header.
                result += ("var " + variableString.replace("\n", ", ") + ";");
            }
            /*변수 끝*/

            /*정보 시작*/
            result += datas.get(0).data + "\n";
            /*정보 끝*/

            /*가공 시작*/
            result += "var cmd = msg.split(\" \")[0];\n";
            result += "var data = msg.replace(cmd + \" \", \"\");\n";
            /*가공 끝*/

            int forCount = 1;
            for (int i = 1; i < datas.size(); i++) {
                IceBlockData data = datas.get(i);

                for(int j = 0;j < data.block;j++){
                    result += "    ";
                }



                switch (data.type) {
                    case IceBlockData.TYPE_FOR:
                        // Depth counter starting at 1: an outer loop gets "_n", a loop nested
                        // inside it "_n2"; each close-loop block steps the count back down. The
                        // replacement rewrites the caller's record in place.
                        if (forCount > 1) {
                            data.data = data.data.replace("__(변수)__", "_n" + forCount);
                        } else {
                            data.data = data.data.replace("__(변수)__", "_n");
                        }
                        forCount++;
                        break;
                    case IceBlockData.TYPE_CLOSE_FOR:
                        forCount--;
                        break;
                }
                result += data.data + "\n";
            }
            // Turns "Hi [[name]]!" into "Hi " + name + "!" inside a string literal.
            result = result.replace("[[", "\" + ").replace("]]", " + \"");
            result += "}";
            return result;
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
            return null;
        }
    }

}
