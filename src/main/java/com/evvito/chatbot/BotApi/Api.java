/*
 * Exposes bot-control functions to scripts under the name Api: toasts, turning bots on and off,
 * replies and read marks, translation, and reloading a bot's source. reload reads the bot's stored
 * type and reads the matching source file from the bot's data folder. It turns that source into
 * runnable code with the compiler for that type and hands the code to a loader on
 * KakaoTalkListener, reporting each step by toast. All toasts and loaders share the static
 * KakaoTalkListener.ctx, and settings go through the static helpers on com.evvito.chatbot.Bot.
 */
package com.evvito.chatbot.BotApi;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.evvito.chatbot.CoffeeScriptCompiler;
import com.evvito.chatbot.IceBlockCompiler;
import com.evvito.chatbot.IceBlockData;
import com.evvito.chatbot.KakaoTalkListener;
import com.evvito.chatbot.LacoScriptCompiler;
import com.evvito.chatbot.SessionManager;
import com.google.vb2js.VbaJsConverter;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class Api extends ScriptableObject{

	@Override public String getClassName() {
		return "Api";
	}

	/**
	 * The toast is built inside the Runnable handed to KakaoTalkListener.UiThread, not on the
	 * calling thread, so reload can report progress from wherever a script calls it.
	 */
	@JSStaticFunction private static void toast(final String msg){
		KakaoTalkListener.UiThread(new Runnable(){
				public void run(){
					Toast.makeText(KakaoTalkListener.ctx, msg, Toast.LENGTH_SHORT).show();
				}
			});
	}
	@JSStaticFunction public static Context getContext(){
		return KakaoTalkListener.ctx;
	}
	/**
	 * compile is an alias for reload and has the same return rules.
	 */
	@JSStaticFunction public static boolean compile(String botName){
		return reload(botName);
	}
	/**
	 * Reads the bot's "type" to pick the source file and compiler: 0 none, 1 JS, 2 CoffeeScript,
	 * 3 Lua, 4 LacoScript, 5 VB, 6 block data. Returns true even when loading reports an error,
	 * false only on missing type, missing source, compile failure or an exception.
	 */
	@JSStaticFunction public static boolean reload(String botName){
		String sType = com.evvito.chatbot.Bot.readData(botName, "type");
		if(sType == null){
			return false;
		}else{
			// A non-numeric type throws NumberFormatException here, before the try, so the
			// exception reaches the caller instead of becoming false.
			int type = Integer.parseInt(sType);
			String err = null;
			Context ctx = KakaoTalkListener.ctx;
			// Every source path is resolved as <sdcard>/ChatBot/BotData/<botName>/.
			String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
			try{
				// Type 0 only shows a notice and then returns true. A type outside 0 to 6 matches
				// no branch and also returns true, with no toast.
				if(type == 0){
					toast("단순 자동응답 봇에는 리로드라는 개념이 없습니다.");
				}else if(type == 1){
					String js = com.evvito.chatbot.Bot.readFile(sdcard+"/ChatBot/BotData/"+botName+"/response.js");
					if(js == null){
						toast("소스 파일을 찾을 수 없습니다.");
						return false;
					}
					// Plain JS goes through Bot.sourceProcess with false. The CoffeeScript branch
					// passes true, and the Lua, LacoScript and VB branches skip sourceProcess.
					err = KakaoTalkListener.loadScript(ctx, com.evvito.chatbot.Bot.sourceProcess(js, botName, false), botName);
					if(err == null){
						toast("스크립트 리로드 완료.");
					}else{
						toast("스크립트 리로드 실패\n"+err);
					}
				}else if(type == 2){
					String cof = com.evvito.chatbot.Bot.readFile(sdcard+"/ChatBot/BotData/"+botName+"/response.coffee");
					if(cof == null){
						toast("소스 파일을 찾을 수 없습니다.");
						return false;
					}
					String js = "";
					// Compile exceptions are caught here so that they return false. A loader error
					// comes back as a string instead, and only gets a toast before returning true.
					try{
						js = com.evvito.chatbot.Bot.sourceProcess(cof, botName, true);
						js = CoffeeScriptCompiler.compile(js);
					}catch(Exception e){
						toast("커피 스크립트 컴파일 실패\n"+e.toString());
						return false;
					}
					toast("스크립트 컴파일 완료.\n리로드를 시작합니다...");
					err = KakaoTalkListener.loadScript(ctx, js, botName);
					if(err == null){
						toast("스크립트 리로드 완료.");
					}else{
						toast("스크립트 리로드 실패\n"+err);
					}
				}else if(type == 3){
					String lua = com.evvito.chatbot.Bot.readFile(sdcard+"/ChatBot/BotData/"+botName+"/response.lua");
					if(lua == null){
						toast("소스 파일을 찾을 수 없습니다.");
						return false;
					}
					// LuaBot.loadScript takes the bot name before the source, the reverse of the
					// argument order used by KakaoTalkListener.loadScript.
					err = KakaoTalkListener.LuaBot.loadScript(ctx, botName, lua);
					if(err == null){
						toast("스크립트 리로드 완료.");
					}else{
						toast("스크립트 리로드 실패\n"+err);
					}
				}else if(type == 4){
					String laco = com.evvito.chatbot.Bot.readFile(sdcard+"/ChatBot/BotData/"+botName+"/response.ls");
					if(laco == null){
						toast("소스 파일을 찾을 수 없습니다.");
						return false;
					}
					String js = "";
					try{
						js = new LacoScriptCompiler(ctx).compile(laco);
					}catch(Exception e){
						toast("라코스크립트 컴파일 실패\n"+e.toString());
						return false;
					}
					toast("스크립트 컴파일 완료.\n리로드를 시작합니다...");
					// Compiled LacoScript goes to loadLacoScript rather than loadScript.
					err = KakaoTalkListener.loadLacoScript(ctx, js, botName);
					if(err == null){
						toast("스크립트 리로드 완료.");
					}else{
						toast("스크립트 리로드 실패\n"+err);
					}
				}else if(type == 5){
					String vb = com.evvito.chatbot.Bot.readFile(sdcard+"/ChatBot/BotData/"+botName+"/response.vb");
					if(vb == null){
						toast("소스 파일을 찾을 수 없습니다.");
						return false;
					}
					String js = "";
					try{
						// The VB source is converted straight to JS with no sourceProcess step,
						// then loaded like an ordinary JS bot.
						js = VbaJsConverter.convert(vb);
					}catch(Exception e){
						toast("비쥬얼 베이직 컴파일 실패\n" + e.toString());
						return false;
					}
					toast("스크립트 컴파일 완료.\n리로드를 시작합니다...");
					err = KakaoTalkListener.loadScript(ctx, js, botName);
					if(err == null){
						toast("스크립트 리로드 완료.");
					}else{
						toast("스크립트 리로드 실패\n"+err);
					}
				}else if(type == 6){
					String sBlocks = com.evvito.chatbot.Bot.readFile(sdcard+"/ChatBot/BotData/"+botName+"/botData.json");
					if(sBlocks == null){
						toast("응답 정보가 저장된 파일을 찾을 수 없습니다.");
						return false;
					}
					ArrayList<IceBlockData> blocks = new ArrayList<IceBlockData>();
					// botData.json must be a JSON array of objects with string title and data and
					// int block and type. For example,
					// [{"title":"a","block":1,"data":"x","type":0}] yields one IceBlockData. A
					// missing key throws JSONException, which the outer catch turns into false.
					JSONArray jBlocks = new JSONArray(sBlocks);
					for(int i=0; i<jBlocks.length(); i++){
						JSONObject block = jBlocks.getJSONObject(i);
						IceBlockData blockData = new IceBlockData(block.getString("title"), 
								block.getInt("block"), block.getString("data"), block.getInt("type"));
						blocks.add(blockData);
					}
					// The bot's saved varList goes to the block compiler with the blocks, and a
					// null result means code generation failed.
					String js = IceBlockCompiler.compile(ctx, blocks, com.evvito.chatbot.Bot.readData(botName, "varList"));
					if(js == null){
						toast("소스 코드 생성 실패");
						return false;
					}
					toast("소스 코드 생성 성공.\n리로드를 시작합니다...");
					// This is the only branch that passes the type number to the loader as a
					// fourth argument.
					err = KakaoTalkListener.loadScript(ctx, js, botName, 6);
					if(err == null){
						toast("스크립트 리로드 완료.");
					}else{
						toast("스크립트 리로드 실패\n"+err);
					}
				}
				// Reached by every branch that did not return early, including those whose loader
				// reported an error.
				return true;
			}catch(Exception e){
				// Any other exception, such as invalid JSON, gets a toast and falls through to
				// return false.
				toast("[스크립트 리로드 실패]\n"+e.toString());
			}
		}
		return false;
	}
	/**
	 * The botOn setting read here is the one that on and off write.
	 */
	@JSStaticFunction public static boolean isOn(String botName){
		return com.evvito.chatbot.Bot.loadSettings(botName, "botOn");
	}
	@JSStaticFunction public static void on(String botName){
		com.evvito.chatbot.Bot.saveSettings(botName, "botOn", true);
	}
	@JSStaticFunction public static void off(String botName){
		com.evvito.chatbot.Bot.saveSettings(botName, "botOn", false);
	}
	/**
	 * length is passed straight to Toast.makeText, so scripts pass Toast.LENGTH_SHORT (0) or
	 * Toast.LENGTH_LONG (1).
	 */
	@JSStaticFunction public static void showToast(final String msg, final int length){
		KakaoTalkListener.UiThread(new Runnable(){
				public void run(){
					Toast.makeText(KakaoTalkListener.ctx, msg, length).show();
				}
			});
	}
	@JSStaticFunction public static boolean replyRoom(String room, String msg, String packageName){
		return KakaoTalkListener.KakaoTalk.reply(room, msg, packageName);
	}
	@JSStaticFunction public static void gc(){
		System.gc();
	}
	@JSStaticFunction public static String papagoTranslate(String txt, String src, String target, String id, String secret){
		// When a script omits id, Rhino converts undefined to the string "undefined", which
		// selects the overload without credentials.
		if(id.equals("undefined")){
			return com.evvito.chatbot.Utils.papagoTranslate(src, target, txt);
		}else{
			return com.evvito.chatbot.Utils.papagoTranslate(src, target, txt, id, secret);
		}
	}
	/**
	 * Lists bot folders whose saved "type" parses as an integer, sorted by name.
	 */
	@JSStaticFunction public static String[] getScriptNames(){
		String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		java.io.File f = new java.io.File(sdcard+"/ChatBot/BotData/");
		// listFiles returns null when the BotData folder is missing or unreadable, and Arrays.sort
		// then throws NullPointerException to the caller.
		java.io.File[] files = f.listFiles();
		Arrays.sort(files);
		ArrayList<String> fNames = new ArrayList<String>();
		for(java.io.File file : files){
			if(!file.isDirectory()){
				continue;
			}
			String sType = com.evvito.chatbot.Bot.readData(file.getName(), "type");
			try{
				// parseInt(null) also throws, so folders with no saved type are skipped as well.
				Integer.parseInt(sType);
			}catch(Exception e){
				continue;
			}
			fNames.add(file.getName());
		}
		return fNames.toArray(new String[fNames.size()]);
	}
	@JSStaticFunction public static boolean canReply(String room, String packageName){
		// A null or omitted package falls back to the last package a message arrived from. The
		// room can be replied to only if a session exists for that package and room.
		String packName = (packageName == null || packageName.equals("undefined") ? SessionManager.getLastReceivedPackage() : packageName);
		return SessionManager.getSession(packName, room) != null;
	}
	@JSStaticFunction public static boolean markAsRead(String room, String packageName){
		return KakaoTalkListener.KakaoTalk.read(room, packageName);
	}
}
