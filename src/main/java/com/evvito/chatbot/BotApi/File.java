/*
 * Gives scripts file access under the name File, using paths exactly as given. save and read go
 * through Bot.saveFile and Bot.readFile. Append works by reading the current text and saving it
 * back joined with the new contents. The other functions use java.io.File directly.
 */
package com.evvito.chatbot.BotApi;

import android.os.Environment;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class File extends ScriptableObject {

	@Override public String getClassName() {
		return "File";
	}
	@JSStaticFunction public static void save(String dir, String contents, boolean append){
		if(append){
			String existing = com.evvito.chatbot.Bot.readFile(dir);
			// When nothing can be read at the path, append acts like a plain write of contents.
			if(existing == null){
				com.evvito.chatbot.Bot.saveFile(dir, contents);
			}else{
				com.evvito.chatbot.Bot.saveFile(dir, existing+contents);
			}
		}else{
			com.evvito.chatbot.Bot.saveFile(dir, contents);
		}
	}
	@JSStaticFunction public static String read(String dir){
		return com.evvito.chatbot.Bot.readFile(dir);
	}
	@JSStaticFunction public static void remove(String dir){
		java.io.File f = new java.io.File(dir);
		// The result of delete is ignored, and a directory that is not empty is not removed.
		if(f.exists()) f.delete();
	}
	@JSStaticFunction public static void createFolder(String dir){
		java.io.File f = new java.io.File(dir);
		f.mkdirs();
	}
	@JSStaticFunction public static String getSdcardPath(){
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	@JSStaticFunction public static int getFileCount(String dir){
		java.io.File file = new java.io.File(dir);
		String[] files = file.list();
		// list returns null when the path is not a directory or cannot be read, so the count is 0.
		return files == null  ? 0 : files.length;
	}
}
