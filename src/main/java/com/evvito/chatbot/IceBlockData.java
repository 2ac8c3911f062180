/*
 * Holds one block of a script: a title, a nesting depth the compiler uses as indentation, the code
 * text and a type code from the constants below, with toJson writing it as one JSON object.
 */
package com.evvito.chatbot;

import org.json.JSONObject;

public class IceBlockData {

    String title;
    int block;
    String data;
    int type;

    public IceBlockData(String title, int block, String data, int type) {
        this.title = title;
        this.block = block;
        this.data = data;
        this.type = type;
    }

    /**
     * The compiler acts on TYPE_FOR and TYPE_CLOSE_FOR only; the other types are emitted
     * unchanged.
     */
    public static final int TYPE_REPLY = 0;
    public static final int TYPE_IF = 1;
    public static final int TYPE_FOR = 2;
    public static final int TYPE_CLOSE_IF = 3;
    public static final int TYPE_CLOSE_FOR = 4;
    public static final int TYPE_VAR = 5;
    public static final int TYPE_VAR_EDIT = 6;
    public static final int TYPE_FUNCTION = 7;

    /**
     * Title and data are quoted as JSON strings, so quotes, backslashes and newlines in them read
     * back unchanged.
     */
    public String toJson() {
        // block and type are written as bare numbers, unquoted.
        return "{\"title\": " + JSONObject.quote(title) + ", \"block\": " + block + ", \"data\": " + JSONObject.quote(data) + ", \"type\" :" + type + "}";
    }
}
