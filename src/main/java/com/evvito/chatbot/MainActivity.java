/*
 * Shows the main screen, which lists each bot folder under ChatBot/BotData on external storage and
 * lets the user create, rename, edit, reload and delete bots. onCreate first checks
 * notification-listener access and both storage permissions. If any of them is missing, it shows
 * only a permission guide and sets block, so onOptionsItemSelected refuses every menu action.
 * Otherwise it builds a toolbar with a global on/off switch, one BotInfoTable row per bot folder
 * and a side drawer, then starts loading the CoffeeScript compiler on a background thread.
 * Reloading goes through reloadScript, which reads the source for the bot's stored type, compiles
 * or converts it and hands it to a listener loader; toast posts to the UI thread, so worker
 * threads can call it.
 */
package com.evvito.chatbot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.vb2js.VbaJsConverter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{ 

    /**
     * Stays null when onCreate takes the permission path or throws before building it; onKeyDown
     * and onBackPressed check for null before using it.
     */
    DrawerLayout drawer=null;
    /**
     * Absolute external storage root, resolved once per instance; bot folders are addressed as
     * sdcard + "/ChatBot/BotData/" + name.
     */
    final String sdcard= Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Holds the bot and the row switch whose editor was last opened with request code 3;
     * onActivityResult reads both to refresh that row from the bot's saved botOn setting.
     */
    String name=null;
    Switch swit=null;

    /**
     * Set to true only when onCreate shows the permission guide instead of the bot list.
     */
    private boolean block=false;
    
    /**
     * Item ids 0 to 3 are the ones added in onCreateOptionsMenu; any other id, such as the home
     * button used as the drawer indicator, toggles the drawer. An exception from any action
     * becomes a toast instead of propagating.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item){

	try{
	    // While blocked, no item acts, not even the drawer toggle, so the null drawer is never
	    // touched on the permission screen.
	    if(block){
		toast("아직 봇을 사용하실 수 없습니다.\n권한 허용 등을 먼저 진행해주세요..!");
		return super.onOptionsItemSelected(item);
	    }
	    switch(item.getItemId()){
		case 0: 
		    inputName();
		    // The toast is queued right after the dialog opens, so it shows while the user types;
		    // inputName strips those characters in any case.
		    toast("봇 이름에는 /, |, \\, *. :, ?, <, >를 포함시킬 수 없습니다?");
		    break;
		case 1:
		    Intent i = new Intent(this, AllChatActivity.class);
		    startActivity(i);
		    break;
		case 2: 
		    // Reloading every bot needs the CoffeeScript compiler for type 2 bots; until its
		    // background init finishes, reloadDialog offers to reload the others instead.
		    if(CoffeeScriptCompiler.isReady()) loadAllBots(false);
		    else reloadDialog();
		    break;
		case 3:
		    startActivity(new Intent(this, LogActivity.class));
		    break;
		default:
		    if(drawer.isDrawerOpen(Gravity.LEFT)) drawer.closeDrawer(Gravity.LEFT);
		    else drawer.openDrawer(Gravity.LEFT);
		    break;
	    }
	}catch(Exception e){
	    toast(e.toString());
	}
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // These ids are the case labels matched in onOptionsItemSelected.
        menu.add(Menu.NONE, 0, Menu.NONE, "추가");
        menu.add(Menu.NONE, 1, Menu.NONE, "모든 채팅에 반응");
	menu.add(Menu.NONE, 2, Menu.NONE, "모두 리로드");
        menu.add(Menu.NONE, 3, Menu.NONE, "글로벌 로그 보기");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


	// Vertical page that holds the toolbar and the scrolling bot list; on success it is wrapped in
	// the drawer, and if onCreate throws it becomes the content view directly.
	LinearLayout layout = new LinearLayout(this);
	layout.setOrientation(LinearLayout.VERTICAL);
	
	try{
	    
	final LinearLayout mainLayout = new LinearLayout(this);
	        mainLayout.setOrientation(LinearLayout.VERTICAL); 

	    final Toolbar toolbar = new Toolbar(this);
	        toolbar.setTitle("채팅 자동응답 봇");
	        toolbar.setTitleTextColor(Color.WHITE);
	        toolbar.setBackgroundColor(Color.argb(255, 76, 175, 80)); 

	    // All three checks must pass before the bot list is built; any one failing leads to the
	    // guide.
	    if (Bot.checkNotiListener(this)==false || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
		// The toolbar setup is repeated here because the return below skips toolbarInit.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	        lp.setMargins(0, 0, 0, dip2px(8));
	        toolbar.setLayoutParams(lp);
	        ViewCompat.setElevation(toolbar, dip2px(5)); 
       		setSupportActionBar(toolbar);

		layout.addView(toolbar);
		layout.addView(permissionCheck());
		setContentView(layout);

		// Returning here also skips the compiler load, the companion-app check and the old-data
		// notice further down.
		block=true;
		return;
	    }
				    
	    // Settings are initialised before the switch below reads botOn4 from them.
	    Bot.initSettings(this);
	    switchInit: {
	    
		// This local switch is the global on/off toggle; it shadows the swit field, which only
		// ever holds a bot row's switch.
		final Switch swit = new Switch(this);
		    swit.setTextColor(Color.WHITE);
		    swit.getTrackDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		    swit.setChecked(Bot.loadSettings("botOn4"));
		    swit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		        public void onCheckedChanged(CompoundButton compoundButton, boolean b){
		            // The choice is persisted under botOn4, then sent to the listener service as a
		            // "foreground" extra of "start" or "stop"; startService is called in both
		            // cases.
		            Bot.saveSettings("botOn4", b);
	    		    final Intent i = new Intent(getApplicationContext(), KakaoTalkListener.class);
	        	    if (b==true) {
		                toast("채팅 자동응답 봇이 활성화되었습니다.");
	    		        i.putExtra("foreground", "start");
		            } else if(b==false){
		                toast("채팅 자동응답 봇이 비활성화되었습니다.");
	    		        i.putExtra("foreground", "stop");
		            }
	    		    startService(i);
		        }
		    });
		// Gravity.RIGHT places the switch at the right end of the toolbar.
		Toolbar.LayoutParams sLayout = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
	            toolbar.addView(swit, sLayout); 
 		    
	    }

	    toolbarInit: {
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	            lp.setMargins(0, 0, 0, dip2px(8));
	            toolbar.setLayoutParams(lp);
		ViewCompat.setElevation(toolbar, dip2px(5)); 
		setSupportActionBar(toolbar);
		
	    }
	    
	    layout.addView(toolbar);
	    
	    ScrollView root = null;
	    
	    // File.list returns null when the folder is missing, and then the list is skipped; sorting
	    // gives an alphabetical order in which each row's id is its index.
	    final String[] dir = new File(sdcard + "/ChatBot/BotData/").list();
	    
	    if(dir!=null) {
		
	    Arrays.sort(dir);
		
	    // Indexed like dir; entries for plain files and for bots that fail to load stay null.
	    final BotInfoTable[] tables = new BotInfoTable[dir.length];

		for (int i=0; i<dir.length; i++) {
		    try{
		    if (new File(sdcard + "/ChatBot/BotData/" + dir[i]).isDirectory() == false) {
			continue;
		    }

			// A missing or non-numeric stored type throws, and the empty catch below just leaves
			// that bot out of the list.
			int type = Integer.parseInt(Bot.readData(dir[i], "type"));
			final BotInfoTable table = new BotInfoTable(this, dir[i], type);
			tables[i] = table;
			// Both click handlers index dir and tables with v.getId(), relying on the id set here.
			table.setId(i);
			// The second argument to setOnClickListener picks the target: TYPE_NAME is the row body
			// and opens the editor, TYPE_SETTINGS is the menu button.
			table.setOnClickListener(new View.OnClickListener() { //open editor
    				@Override
			        public void onClick(View v) {
					try{
					final Intent i;
					int id=v.getId();

					// Recorded so that onActivityResult can update this row's switch when the
					// editor returns.
					name=dir[id];
					swit=tables[id].subtitle;

					// Editor choice: type 0 opens SimpleActivity and type 6 opens
					// IceBlockActivity. Other types open the script editor, the legacy one when
					// useLegacyEditor is set. For example, a type 3 bot with that setting off
					// opens ScriptActivity.
					if(type==0) i = new Intent(getApplicationContext(), SimpleActivity.class);
					else if(type==6) i = new Intent(getApplicationContext(), IceBlockActivity.class);
					else if(Bot.loadSettings("useLegacyEditor")) i = new Intent(getApplicationContext(), ScriptActivityLegacy.class);
					else i = new Intent(getApplicationContext(), ScriptActivity.class);
					i.putExtra("name", dir[id] );
					i.putExtra("new", true);
	    			        // Request code 3 is the only one onActivityResult reacts to.
	    			        startActivityForResult(i, 3);
					    
					}catch(Exception e){ 
					    toast(e.toString()); }
				}
			}, BotInfoTable.TYPE_NAME);
			    
			table.setOnClickListener(new View.OnClickListener() { //open menu button
    				@Override
			        public void onClick(View v) {
					try{
						int id=v.getId();
					    
						openDropDownMenu(dir[id], tables[id]);
					    
					}catch(Exception e){ 
					    toast(e.toString()); }
					    
				}
			}, BotInfoTable.TYPE_SETTINGS);
			    
			// The view returned by mv() is what goes into the scrolling list, in sorted folder
			// order.
			mainLayout.addView(tables[i].mv());
			
		    }catch(Exception e){}
		}

	    }
	    
	    TextView cr3=new TextView(this);
	    cr3.setText("\n© 2018-2020 Example Developer, All rights reserved.\n");
	    cr3.setTextSize(13); 
	    cr3.setTextColor(Color.BLACK); 
	    cr3.setGravity(Gravity.CENTER);
	    
	    mainLayout.addView(cr3);
	    
	    // 20dp padding on every side of the list, converted to pixels for this screen's density.
	    int p = dip2px(20);
	    mainLayout.setPadding(p, p, p, p);
	    
	    root = new ScrollView(this);
	    root.addView(mainLayout);

	    layout.addView(root);

	    // The home button shows the menu_list icon; its clicks reach the default branch of
	    // onOptionsItemSelected, which toggles the drawer.
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeAsUpIndicator(R.drawable.menu_list);

	    // The main page is added as the first child and the drawer panel, whose layout gravity is
	    // LEFT, as the second.
	    drawer = new DrawerLayout(this);
	    drawer.addView(layout);
	    drawer.addView(createDrawerLayout());
	    setContentView(drawer);
	    
	} catch(Exception e) {
	    toast(e.toString());
	    setContentView(layout);
	}
	
	// The compiler loads off the UI thread; until it is done, CoffeeScriptCompiler.isReady() makes
	// reload-all ask first.
	new Thread(new Runnable(){
	    @Override
	    public void run(){
		try{
			CoffeeScriptCompiler.init(MainActivity.this);
			toast("커피스크립트 컴파일러 로드 완료");
		}catch(Exception e){
			toast("커피스크립트 컴파일러 로드 실패\n" + e.toString());
		}
	    }
	}).start();

	// Below Android N the required companion package must be installed; launcher apps are scanned
	// on a worker thread and only the dialog goes to the UI thread.
	if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N){
	    new Thread(new Runnable(){
		 @Override
		 public void run(){
		     boolean wearMissing = true; 
	    	     String[] list  = getAllApps();

	    	     for (String app : list){
	    	 	 // Stops at the first match; if nothing matches, the install dialog is shown.
	    	 	 if (app.equals("com.google.android.wearable.app")){
	    	 	      wearMissing = false;
	    	 	      break;
	    	  	 }
	    	     }

		     if (wearMissing) {
		         runOnUiThread(new Runnable(){
		             @Override
		             public void run(){
			         showDialog("안드로이드 웨어 설치", " 채팅 자동응답 봇은 안드로이드 웨어가 깔려있어야 정상적으로 작동합니다. Play 스토어에서 안드로이드 웨어를 설치해주세요. 화면 왼쪽 끝에서 오른쪽으로 드래그하면 나오는 메뉴에서 다운로드 링크로 이동할 수 있습니다.");
			     }
		         });
		     }
	         }
	    }).start();
    	}
	
	// The import notice shows only while the old KakaoBot folder exists and the user has not
	// chosen "don't show again", which sets oldAlert.
	File infoFolder = new File(sdcard+ "/KakaoBot/");

        if (Bot.loadSettings("oldAlert") == false && infoFolder.exists()==true){
	    oldAlertDialog();
        }
	
    }

    /**
     * Builds the drawer panel: a three-line green header above a ListView of eight actions. If
     * building throws, it shows a toast and returns null.
     */
    private LinearLayout createDrawerLayout(){
	try{
	final LinearLayout drawerLayout = new LinearLayout(this);
	drawerLayout.setOrientation(LinearLayout.VERTICAL);
	int p=dip2px(15);
	TextView ver = new TextView(this);
	    ver.setText("vers. 3.10");
	    ver.setTextSize(15);
	    ver.setTextColor(Color.WHITE);
	    ver.setBackgroundColor(Color.argb(255, 76, 175, 80));
	    ver.setGravity(Gravity.RIGHT);
	    ver.setPadding(p, dip2px(5), p, dip2px(5));
	    drawerLayout.addView(ver);
	TextView tt = new TextView(this);
	    tt.setText("채팅 자동응답 봇");
	    tt.setTextSize(24);
	    tt.setTextColor(Color.WHITE);
	    tt.setBackgroundColor(Color.argb(255, 76, 175, 80));
	    tt.setPadding(dip2px(21),0,p,dip2px(6));
	    drawerLayout.addView(tt);
	TextView tt2 = new TextView(this);
	    tt2.setText("ⓒ 2018-2020 Example Developer");
	    tt2.setTextSize(12);
	    tt2.setTextColor(Color.WHITE);
	    tt2.setBackgroundColor(Color.argb(255, 76, 175, 80));
	    tt2.setPadding(dip2px(21),0,p,dip2px(15));
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    lp.setMargins(0, 0, 0, dip2px(10));
	    tt2.setLayoutParams(lp);
	    drawerLayout.addView(tt2);
        // Positions in menuTxt are the case labels in the click handler below, so entries must be
        // added or reordered together with it.
        final String[] menuTxt = new String[]{"안드로이드 웨어 설치","알림 접근 허용","API, 태그(?) 목록","기본 강좌 & 예제", "앱 정보 / 도움말", "환경 설정", "데이터 가져오기", "종료"};
	final ListView menu = new ListView(this);
            menu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, menuTxt));
	    menu.setOnItemClickListener(new ListView.OnItemClickListener(){
	        public void onItemClick(AdapterView<?> p, View v, int position, long id) {
		    switch (position) {
		        case 0:
	    	            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.wearable.app");
	    	            Intent i = new Intent(Intent.ACTION_VIEW, uri); 
			    startActivity(i);
                	    toast("Play 스토어로 이동합니다.");
			    break;
		        case 1: 
			    // Opens the system notification-listener settings screen through its action
			    // string.
			    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        		    startActivity(intent);
			    toast("알림 접근 허용 창으로 이동합니다.");
			    break;
			case 2:
		    	    selectApi();
			    break;
		        case 3:
			    selectLecture();
			    break;
		        case 4:
		    	    startActivity(new Intent(getApplicationContext(), InfoActivity.class));
			    break;
		        case 5: 
		 	    startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
			    break;
		        case 6: 
		            moveDialog1();
			    break;
		        case 7: 
		            // finish closes only this activity; the toast still shows because it is posted
		            // through runOnUiThread using the application context.
		            finish() ;
	                    toast("채팅 자동응답 봇 종료");
			    break;
		     }
		}
	    });
	drawerLayout.addView(menu);
	    
	// LEFT gravity marks this child as the drawer that openDrawer and closeDrawer address with
	// Gravity.LEFT.
	DrawerLayout.LayoutParams layout = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
        layout.gravity = Gravity.LEFT;

        drawerLayout.setLayoutParams(layout);
        drawerLayout.setBackgroundColor(Color.WHITE);
	int p2 = dip2px(5);
	menu.setPadding(p2,p2,p2,p2);
	return drawerLayout;
	}catch(Exception e){
	    toast(e.toString());
	}
	return null;
    }

    /**
     * Builds the guide shown when a permission or notification access is missing. Each section
     * pairs explanatory HTML text with a button that opens the matching request or settings
     * screen. A restart button at the end reruns onCreate so the checks are repeated.
     */
    private ScrollView permissionCheck(){

	LinearLayout layout = new LinearLayout(this);
	layout.setOrientation(LinearLayout.VERTICAL);

	TextView txt5=new TextView(this); 
	    txt5.setText(Html.fromHtml("&nbsp;<b>내장메모리 접근 권한</b>은 앱 설정 등을 기기에 저장할 때 필요한 권한입니다. 해당 권한을 허용해주셔야, 채팅 자동응답 봇이 정상적으로 작동합니다. 권한 악용(?)은 하지 않는데, 위험함 권한으로 분류되는 권한들이라, 몇몇 백신들은 채팅 자동응답 봇을 바이러스로 분류할 가능성이 있습니다. 정 의심되신다면, 디컴파일해보세요?<br><br>&nbsp;참고로, 화면 오버레이 어쩌고가 뜨는 경우는 현재 실행중인 앱들 중 하나가 이 화면을 건드는(?) 중이라서 그렇습니다. 안건들거나 못건들도록 하면 안뜰겁니다. 이미 권힌이 허용되어 있는 경우에는 '권한 허용하기' 버튼을 눌렀을 때 아무것도 뜨지 않습니다.<br>"
	    )); 
	    txt5.setTextSize(18); 
	    txt5.setTextColor(Color.BLACK);
	layout.addView(txt5);
	Button btn5=new Button(this);
	    btn5.setText("권한 허용하기"); 
	    btn5.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
	            // Both storage permissions are requested together. The guide stays on screen until
	            // onCreate runs again through the restart button below.
	            ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
	        }
	    }); 
	layout.addView(btn5);

	TextView txt6=new TextView(this); 
	    txt6.setText(Html.fromHtml("<br>&nbsp;<b>다른 앱 위에 그리기 권한</b>은 알림창을 띄울 때 필요한 권한입니다. 해당 권한을 허용해주셔야, [[알림창]] 태그를 사용하실 수 있습니다. '다른 앱 위에 그리기'는 '시스템 알림 표시' 등의 이름으로도 불립니다. 해당 태그 또는 다른 앱 위에 그리기와 관련된 기능을 사용하지 않으실 것이라면 권한을 주지 않으셔도 앱을 사용하실 수 있습니다.<br><br>&nbsp;권한 악용(?)은 하지 않는데, 매우 위험함 권한으로 분류되는 권한들이라, 몇몇 백신들은 채팅 자동응답 봇을 바이러스로 분류할 가능성이 있습니다. 정 의심되신다면, 디컴파일해보세요?<br>"
	    )); 
	    txt6.setTextSize(18); 
	    txt6.setTextColor(Color.BLACK);
	layout.addView(txt6);
	    
	Button btn6=new Button(this);
	    btn6.setText("권한 허용하기"); 
	    btn6.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
	            try{
			// Opens the overlay-permission screen for this package through a "package:" URI;
			// onActivityResult ignores request code 5469.
			Uri uri = Uri.parse("package:"+getPackageName());
    			Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
    			startActivityForResult(i, 5469);
		    }catch(Exception e) {toast(e.toString());}
	        }
	    }); 
	layout.addView(btn6);

	TextView txt9=new TextView(this); 
	    txt9.setText(Html.fromHtml("<br>&nbsp;채팅 자동응답 봇은 상단바에 메신저의 알림이 뜨면, 그 알림을 읽어오는 방식으로 채팅 수신을 인식합니다. 즉, <b>해당 메신저 앱의 알림이 켜져있어야 작동</b>하니, 알림을 켜주시길 바랍니다. 또한, <b>알림 접근 권한을 허용</b>해주셔야, 채팅 자동응답 봇이 상단바에 뜬 알림에 접근할 수 있습니다.<br>"
	    )); 
	    txt9.setTextSize(18); 
	    txt9.setTextColor(Color.BLACK);
	layout.addView(txt9);
	Button btn9=new Button(this);
	    btn9.setText("알림 접근 허용하기"); 
	    btn9.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
			Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        		startActivity(intent);
			toast("알림 접근 허용 창으로 이동합니다.");
	        }
	    }); 
	layout.addView(btn9);
	// Greater than M means Android N or later. Those versions get only a note, while older ones
	// also get an install button.
	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
	    final TextView txt7=new TextView(this); 
	        txt7.setText("\n 안드로이드 7.0 이상에서는 채팅 자동응답 봇은 안드로이드 웨어(Wear OS)가 없어도 정상적으로 작동합니다만, 만약 봇이 작동하지 않는다면 한 번 설치해보는 것도 좋습니다.");
	        txt7.setTextSize(18); 
	        txt7.setTextColor(Color.BLACK);
	    layout.addView(txt7);
 	} else{
	    TextView txt7=new TextView(this); 
	        txt7.setText(Html.fromHtml("<br>&nbsp;안드로이드 7.0 미만에서 채팅 자동응답 봇은 <b>안드로이드 웨어(Wear OS)가 설치되어야 답장이 가능</b>하니, 안드로이드 웨어를 설치해주시길 바랍니다. 앱이 설치되어있기만 하면 됩니다.<br>"
	        )); 
	        txt7.setTextSize(18); 
	        txt7.setTextColor(Color.BLACK);
	    layout.addView(txt7);
	    Button btn7 = new Button(this); 
	        btn7.setText("안드로이드 웨어 설치하기"); 
		btn7.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View arg0) {
	    	            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.wearable.app");
	    	            Intent i = new Intent(Intent.ACTION_VIEW, uri); 
			    startActivity(i);
                	    toast("Play 스토어로 이동합니다.");
		        }
	        }); 
	    layout.addView(btn7);
    	}
	TextView txt0=new TextView(this); 
	    txt0.setText("\n 본인이 해당 채팅방에 들어가서 채팅을 보고 있는 동안에는 알림이 뜨지 않기 때문에, 채팅 자동응답 봇이 작동하지 않습니다. 그리고, 다시 한 번 언급합니다만, 자동응답을 사용하려는 앱의 알림이 꺼진 상태에서는 작동하지 않습니다.\n\n 권한 허용, 알림 접근 권한 허용, 안드로이드 웨어 설치 등이 끝났으면, 채팅 자동응답 봇을 다시 시작해주세요.\n"
	    ); 
	    txt0.setTextSize(18); 
	    txt0.setTextColor(Color.BLACK); 
	layout.addView(txt0);
	Button btn2 = new Button(this);
	    btn2.setText("앱 재시작"); 
	    // Clearing the transformation method keeps the button from upper-casing its label.
	    btn2.setTransformationMethod(null); 

	    final Activity ctx = this;

	    btn2.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
		    // CLEAR_TOP with this activity on top finishes the current instance and starts a fresh
		    // one, so onCreate repeats the permission checks.
		    Intent intent =new Intent(ctx, MainActivity.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);
           	    toast("앱이 재시작됩니다...");
        	}
    	    });
	layout.addView(btn2);
		
	final TextView cr= new TextView(this);
	    cr.setText("\nⓒ 2018-2020 Example Developer, All rights reserved.\n");
	    cr.setTextSize(13); 
	    cr.setTextColor(Color.BLACK); 
	    cr.setGravity(Gravity.CENTER);
	layout.addView(cr);
		    
	int p3=dip2px(15);
	layout.setPadding(p3,p3,p3,p3);
	
	ScrollView scroll = new ScrollView(this);
	scroll.setBackgroundColor(Color.WHITE);
	scroll.addView(layout);
			    
	return scroll;

    }

    /**
     * Shows a popup of actions under a row's settings button. Simple bots (type 0) get three
     * entries without reload, so position 2 means delete for them and reload for every other type.
     * The popup is dismissed after any choice.
     */
    private void openDropDownMenu(final String name, final BotInfoTable table){

	try{

	    // The type is read again from storage here, not reused from the value onCreate parsed.
	    final int type=Integer.valueOf(Bot.readData(name, "type"));

	    final PopupWindow pop = new PopupWindow();
	    LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

	    final boolean isSimple = type == 0;
	    final String[] list = new String[]{"이름 변경", "수정", "리로드", "삭제"};
	    // For example, for a type 0 bot, tapping the third entry gives position 2; the isSimple
	    // check in case 2 turns that into removeDialog, not a reload.
	    final String[] menuTxt = isSimple ? new String[]{"이름 변경", "수정", "삭제"}: list;
            ListView menu = new ListView(this);
            menu.setDividerHeight(0);
            menu.setAdapter(new ArrayAdapter<>(this, R.layout.drop_down_menu_2, menuTxt));
            menu.setOnItemClickListener(new ListView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> p, View v, int position, long id) {
			try{
				switch (position) {
				    case 0:
					inputNewName(name);
				    	toast("봇 이름에는 /, |, \\, *. :, ?, <, >를 포함시킬 수 없습니다?");
					break;
			    	    case 1:
					// The qualified field is needed here because the name parameter shadows it.
					MainActivity.this.name=name;
					swit=table.subtitle;

					final Intent i;

					if(type==0) i = new Intent(getApplicationContext(), SimpleActivity.class);
					else if(type==6) i = new Intent(getApplicationContext(), IceBlockActivity.class);
					else if(Bot.loadSettings("useLegacyEditor")) i = new Intent(getApplicationContext(), ScriptActivityLegacy.class);
					else i = new Intent(getApplicationContext(), ScriptActivity.class);
					i.putExtra("name", name);
					i.putExtra("new", true);
			    	    	startActivityForResult(i, 3);
					    
					break;
				    case 2: 
					if(isSimple){ removeDialog(name); break; }
					if(type==2) toast("스크립트 컴파일 시작");
					else toast("스크립트 리로드 시작");
					// The overlay is shown on the UI thread and the reload runs on a worker thread
					// with toasts on; the overlay is dismissed back on the UI thread once
					// reloadScript returns.
					final PopupWindow reloadWin=reloadWindow();
				    	new Thread(new Runnable(){
					    @Override
				            public void run(){
					    	reloadScript(name, type, true);

						MainActivity.this.runOnUiThread(new Runnable(){
		   				    @Override
							public void run(){
							reloadWin.dismiss();
		      			    	}
		    			}); 

				   	}
				    }).start();
				    break;
			    	case 3: removeDialog(name); break; 
				}
		    	}catch(Exception e){}
			// the menu is closed even if the chosen action failed
		   	pop.dismiss();
	    	  }
            });
            layout.addView(menu);
	    int p2=dip2px(3);
            layout.setPadding(p2, p2, p2, p2);

            pop.setContentView(layout);
            // A focusable popup takes key events, so back or a touch outside closes it.
            pop.setFocusable(true);

            // setElevation exists only from API 21; on older devices the call throws, the
            // exception is swallowed and the popup still shows.
            try{ pop.setElevation(dip2px(16)); }catch(Exception e){}

	    pop.setWidth(dip2px(130));
	    pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	    pop.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

	    // Anchored under the settings button and shifted 80dp left and 10dp up from its default
	    // position.
	    pop.showAsDropDown(table.set, -dip2px(80), -dip2px(10));

	}catch(Exception e){ toast(e.toString());} 
    }

    /**
     * Reads the source file for the bot's type, turns it into a script and hands it to a loader.
     * Types are 1 JavaScript, 2 CoffeeScript, 3 Lua, 4 LacoScript, 5 Visual Basic and 6 IceBlock
     * JSON; any other type does nothing. A null loader result means success, and a string is the
     * error shown. With toasts false, only failures are reported.
     */
    private void reloadScript(String name, int type, boolean toasts){
	try{
	    if(type==1) {
    	        String sc=Bot.readFile(sdcard + "/ChatBot/BotData/" + name + "/response.js");
                if(sc==null){ toast("소스 파일을 찾을 수 없습니다."); return; }
		// Bot.sourceProcess prepares the source before loading; its last argument is false here
		// and true for CoffeeScript.
		sc=Bot.sourceProcess(sc, name, false);

		String res1= KakaoTalkListener.loadScript(getApplicationContext(), sc, name);
	    		if(res1==null){
	    		    if(toasts) toast("스크립트 리로드 완료.");
	    		}
	    		else{
	    	            toast("스크립트 리로드 실패\n" + res1);
	    		}
	    	}else if(type==2) {
    	   	    String sc=Bot.readFile(sdcard + "/ChatBot/BotData/" + name + "/response.coffee");
                    if(sc==null){ toast("소스 파일을 찾을 수 없습니다."); return; }

		    String compiled;
		    try{
		        // A compile error returns early with its own toast, so the loader never receives
		        // output from a failed compile.
		        compiled=CoffeeScriptCompiler.compile(Bot.sourceProcess(sc, name, true));
	    	    }catch(Exception e){
                        toast("커피 스크립트 컴파일 실패\n" + e.toString());
	    		return;
	    	    }
		    if(toasts) toast("스크립트 컴파일 완료.\n리로드를 시작합니다...");

	    	    String res1= KakaoTalkListener.loadScript(getApplicationContext(), compiled, name);

	    		if(res1==null){
 	    		    if(toasts) toast("스크립트 리로드 완료.");
	    		}
            	    else{
	    		toast("스크립트 리로드 실패\n" + res1);
	    	    }
		}else if(type==3){
		    String sc=Bot.readFile(sdcard + "/ChatBot/BotData/" + name + "/response.lua");
		    if(sc==null){ toast("소스 파일을 찾을 수 없습니다."); return; }

		    // Lua bots use a separate loader whose arguments come as name then source, the reverse
		    // of loadScript.
		    String res1=KakaoTalkListener.LuaBot.loadScript(getApplicationContext(), name, sc);
		    if(res1==null){
	    		if(toasts) toast("스크립트 리로드 완료."); 
		    } else {
			toast("스크립트 리로드 실패\n" + res1);
		    }
		}else if(type==4) {
		    String sc=Bot.readFile(sdcard + "/ChatBot/BotData/" + name + "/response.ls");
		    if(sc==null){ toast("소스 파일을 찾을 수 없습니다."); return; }

		    String compiled;
		    // LacoScript output goes to loadLacoScript instead of loadScript.
		    try{ compiled=new LacoScriptCompiler(this).compile(sc);
		    }catch(Exception e) {
			toast("라코스크립트 컴파일 실패\n" + e.toString());
			return;
		    }
		    if(toasts) toast("스크립트 컴파일 완료.\n리로드를 시작합니다...");

		    String res1= KakaoTalkListener.loadLacoScript(getApplicationContext(), compiled, name);
		    if(res1==null){
			if(toasts) toast("스크립트 리로드 완료.");
		    }
		    else{
			toast("스크립트 리로드 실패\n" + res1);
		    }  
		}else if(type==5){
		    String script = Bot.readFile(sdcard + "/ChatBot/BotData/" + name + "/response.vb");
		    if(script==null){ toast("소스 파일을 찾을 수 없습니다."); return; }
		    // Visual Basic source is converted by VbaJsConverter and then loaded like a JavaScript
		    // bot.
		    try{ script=VbaJsConverter.convert(script);
		    }catch(Exception e){ toast("비쥬얼 베이직 컴파일 실패\n" + e.toString()); return; }
		    if(toasts) toast("스크립트 컴파일 완료.\n리로드를 시작합니다...");

		    String res1 = KakaoTalkListener.loadScript(getApplicationContext(), script, name);
			if(res1==null){
	    		    if(toasts) toast("스크립트 리로드 완료.");
	    		}
	    		else{
	    	            toast("스크립트 리로드 실패\n" + res1);
	    		}
		}else if(type==6){
		    // IceBlock bots keep their blocks as a JSON array. Each object needs title, block,
		    // data and type; a missing key throws JSONException, which the outer catch reports as
		    // a reload failure.
		    String str = Bot.readFile(sdcard + "/ChatBot/BotData/" + name + "/botData.json");
		    if(str==null){ toast("응답 정보가 저장된 파일을 찾을 수 없습니다."); return; }

		    ArrayList<IceBlockData> data = new ArrayList<IceBlockData>();
		    JSONArray array = new JSONArray(str);

		    for(int i=0; i<array.length(); i++){
		        JSONObject obj = array.getJSONObject(i);
		        data.add(new IceBlockData(obj.getString("title"), obj.getInt("block"), obj.getString("data"), obj.getInt("type")));
		    }

		    // The generated source also uses the bot's stored varList; a null result means
		    // generation failed.
		    String compiled = IceBlockCompiler.compile(this, data, Bot.readData(name, "varList"));
		    if (compiled==null){ toast("소스 코드 생성 실패"); return; }
		    if(toasts) toast("소스 코드 생성 성공.\n리로드를 시작합니다...");

		    // This overload passes type 6 on to the loader.
		    String res1= KakaoTalkListener.loadScript(this, compiled, name, 6);
			if(res1==null){
	    		    if(toasts) toast("스크립트 리로드 완료.");
	    		}
	    		else{
	    	            toast("스크립트 리로드 실패\n" + res1);
	    		}
		}
	}catch(Exception e){
	    // Any exception left over ends as this toast, so a failure is reported here rather than
	    // thrown to the caller.
	    toast("[스크립트 리로드 실패]\n" + e.toString());	
	}
    }
		

    /**
     * Shown when reload-all is requested before the CoffeeScript compiler is ready; "네" runs
     * loadAllBots(true), which skips type 2 bots.
     */
    public void reloadDialog(){
	try{
	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("커피스크립트 컴파일 불가");
   	alert.setMessage(" 아직 커피스크립트 컴파일러가 로드되지 않았습니다. 커피스크립트로 작성된 봇을 재외하고 리로드하시겠습니까?");
        alert.setNegativeButton("아니요", null);
   	alert.setPositiveButton("네", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface p1, int p2){
	        loadAllBots(true);
	    }
	}); 
	alert.show();
	}catch(Exception e){
	    toast(e.toString());
	}
    }

    /**
     * Explains where bot data has moved and points to the drawer's import action; only "다시 보지 않기"
     * stores anything.
     */
    public void oldAlertDialog(){ 
	try{
	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("데이터 가져오기");
   	alert.setMessage(" 채팅 자동응답 봇 2.0부터는 봇들이 저장되는 위치가 '내장메모리/KakaoBot/'에서 '내장메모리/ChatBot/'으로 변경되었습니다. 상단바 왼쪽에 있는 버튼을 누르면 나오는 메뉴에 있는 '데이터 가져오기' 기능을 통해 기존에 만들던 봇을 인식시킬 수 있습니다.");
        alert.setNegativeButton("닫기", null);
   	alert.setPositiveButton("다시 보지 않기", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface p1, int p2){
		// Saving oldAlert as true keeps onCreate from showing this notice again.
		Bot.saveSettings("oldAlert", true);
	    }
	}); 
	alert.show();
	}catch(Exception e){
	    toast(e.toString());
	}
    }

	/**
	 * This runs the same per-bot reload for every bot folder, in sorted order. Simple bots and bots
	 * whose type is negative are skipped, and so are CoffeeScript bots when exceptCoffee is set.
	 * The first exception stops the whole run.
	 */
	private void loadAllBots(boolean exceptCoffee){
	    // The overlay is shown before the worker starts and dismissed on the UI thread on both the
	    // success path and the failure path.
	    final PopupWindow pop = reloadWindow();

	    // If the BotData folder is missing, list() returns null, which counts as no bots.
	    String[] list = new File(sdcard + "/ChatBot/BotData/").list();
	    final String[] names = list == null ? new String[0] : list;
	    Arrays.sort(names);

	    new Thread(new Runnable(){
	        @Override
		public void run(){
		    try{
    		        int count=0;
	                for(int i=0; i<names.length; i++){	    	    
	    	            int type = Bot.getBotType(names[i]);
	    	            if(type<=0 || ( exceptCoffee && type==2)) continue;
	    	                    		
		    	    // These toasts run on the worker thread and are posted to the UI thread, so
		    	    // they queue in bot order.
		    	    toast(names[i] + "리로드 시작");

		    	    reloadScript(names[i], type, false);

		    	    toast(names[i] + "리로드 완료"); 
		    	    // count is the number of bots passed to reloadScript; failures inside it are
		    	    // toasted there and still counted.
		    	    count++;

		        }
		        toast("단순 자동응답을 제외한 봇 " + count + "개가 리로드되었습니다.");
                        runOnUiThread(new Runnable(){
                            @Override
		            public void run(){
                                pop.dismiss();
		
                            }
                        }); 
		    }catch (Exception e){
		        toast("리로드 중 오류가 발생하여, 리로드를 중단합니다.\n" + e.toString());
                        runOnUiThread(new Runnable(){
                            @Override
		            public void run(){
                                pop.dismiss();		
                            }
                        }); 
		    }
	        }
	    }).start();
	}

	/**
	 * Builds and shows a centered overlay with a spinner and a label, which the caller dismisses.
	 * If building or showing throws, the exception is swallowed and the window is still returned,
	 * so callers can always call dismiss on it.
	 */
	private PopupWindow reloadWindow(){
	    final PopupWindow pop = new PopupWindow(this);
	    try{
		LinearLayout layout = new LinearLayout(this);
    		layout.setOrientation(LinearLayout.VERTICAL);
    		    ProgressBar pro = new ProgressBar(this);
    		    int p=dip2px(5);
    		    pro.setPadding(p,p,p,p);
    		layout.addView(pro);
    		    TextView tv = new TextView(this);
    		        tv.setText("리로드 중...");
    		        tv.setTextSize(15); 
    		        tv.setTextColor(Color.WHITE);
			int p2=dip2px(15);
			tv.setPadding(p2, dip2px(5), dip2px(10), p2);
    		    layout.addView(tv);
   		pop.setContentView(layout);
    		// A non-touchable popup lets touches pass through to the window beneath.
    		pop.setTouchable(false);

    		pop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    		
    		// Elevation is set only on API 21 and later, where the method exists.
    		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) pop.setElevation(dip2px(16));
    		pop.setAnimationStyle(android.R.style.Animation_InputMethod);

    		pop.setBackgroundDrawable(new ColorDrawable(Color.argb(90, 90, 90, 90)));

    		pop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	    }
	    catch(Exception e){
	    }
	    return pop;
	}

    /**
     * Asks for a new bot's name and type, creates its folder with a stored type, botOn off and a
     * starter file or settings, then recreates the screen to show the new row.
     */
    private void inputName(){
	try{
	    AlertDialog.Builder dialog = new AlertDialog.Builder(this);

	    LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL); 
	    TextView txt=new TextView(this); 
		txt.setText("이름 : ");
		txt.setTextSize(18); 
		txt.setTextColor(Color.BLACK);
	    layout.addView(txt);
	    final EditText input=new EditText(this);
		input.setHint("봇의 이름을 입력하세요...");
		input.setSingleLine(true);
	    layout.addView(input);
	
	    TextView txt2=new TextView(this); 
		txt2.setText("종류/언어 : ");
		txt2.setTextSize(18); 
		txt2.setTextColor(Color.BLACK);
	    layout.addView(txt2);
	    // mode is a one-element array so the anonymous listener can update it; it starts at 0,
	    // matching the spinner's initial selection.
	    final int[] mode = new int[]{0};
		final String[] list = new String[]{"단순 자동응답", "자바스크립트", "커피스크립트", "루아 (Lua)", "비주얼 베이직", "라코스크립트 (Deprecated)", "IceBlock.js"};
	    Spinner sp = new Spinner(this);
	        sp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list));
		    sp.setSelection(mode[0]);
		// This maps the spinner position to the stored type. The fifth and sixth entries are
		// swapped, so "비주얼 베이직" saves type 5 and LacoScript saves type 4, matching reloadScript.
		// The item id is the position with ArrayAdapter.
		final int[] pos = new int[]{0, 1, 2, 3, 5, 4, 6};
		sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
		    @Override
		    public void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4){
		        // For example, picking Lua at position 3 stores pos[3] = 3, while picking the
		        // fifth entry at position 4 stores 5.
		        mode[0] = pos[((int)p4)];
			}
		    @Override  
	      	    public void onNothingSelected(AdapterView<?> p1){
		    }
		}); 
	    layout.addView(sp);

	    int p=dip2px(10);
	    layout.setPadding(p,p,p,p);
	
	    ScrollView scroll = new ScrollView(this);
    		    scroll.addView(layout);

		dialog.setView(scroll);
    
		dialog.setTitle("봇 추가"); 
    		dialog.setNegativeButton("취소", null); 
		dialog.setPositiveButton("확인",new DialogInterface.OnClickListener() { 
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {

			    // Characters not allowed in folder names are stripped one at a time; a name made
			    // only of them, such as "??", ends up empty and is rejected.
			    String str = input.getText().toString();
			    str=str.replace("?", "");
    			    str=str.replace("/", "");
	    		    str=str.replace("|", "");
            		    str=str.replace("\\", "");
            		    str=str.replace("*", "");
            		    str=str.replace(":", "");
            		    str=str.replace("<", "");
            		    str=str.replace(">", ""); 
	    		    if (str.equals("")){
	    			toast("봇 이름을 입력하지 않았거나, 사용할 수 없는 봇 이름을 사용하셨습니다.");
	    			return;
	    		    }

	    		    // A bot is identified by its folder name, so an existing folder means the name
	    		    // is taken.
	    		    File dir=new File(sdcard + "/ChatBot/BotData/" + str  + "/");
	    		    if(dir.exists()){ 
	    			toast("이미 해당 이름을 가진 봇이 존재하는 것 같습니다.");
	    			return;
			    }
			    dir.mkdirs();

			    // The type is stored as a string and parsed back by onCreate and openDropDownMenu;
			    // new bots start with botOn false.
			    Bot.saveData(str, "type", String.valueOf(mode[0]));
			    Bot.saveSettings(str, "botOn", false);
			
			    // Script types get a starter file with an empty response function taking the same
			    // seven parameters. LacoScript gets an empty file, and simple and IceBlock bots
			    // get settings only.
			    switch(mode[0]){
				case 0: 
				    Bot.saveSettings(str, "preventCover", true);
				    Bot.saveSettings(str, "useName", false);
				    break;
				case 1: 
				    Bot.saveFile(sdcard + "/ChatBot/BotData/" + str + "/response.js", "function response(room, msg, sender, isGroupChat, replier, ImageDB, packageName) {\n\n}\n");
				    break;
				case 2: 
				    Bot.saveFile(sdcard + "/ChatBot/BotData/" + str + "/response.coffee", "response = (room, msg, sender, isGroupChat, replier, ImageDB, packageName) -> \n \n\n");
				    break;
				case 3: 
				    Bot.saveFile(sdcard + "/ChatBot/BotData/" + str + "/response.lua", "function response(room, msg, sender, isGroupChat, replier, ImageDB, packageName)\n \nend\n");
				    break;
				case 4: 
				    File file = new File(sdcard + "/ChatBot/BotData/" + str + "/response.ls");
				    try {
					file.createNewFile();
				    } catch (IOException e) {
					e.printStackTrace(); 
				    }
				    break;
				case 5:
				    Bot.saveFile(sdcard + "/ChatBot/BotData/" + str + "/response.vb", "Sub response(room, msg, sender, isGroupChat, replier, ImageDB, packageName)\n \nEnd Sub\n");
				    break;
				case 6:
				    Bot.saveSettings(str, "preventCover", true);
				    break;
				default: break;
			    }
			
	    		    toast("생성되었습니다."); 
			    // Recreating rebuilds the list, so the new folder appears as a row.
			    recreate();  
			}
  	    	});
	    dialog.show(); 
	}catch(Exception e){ toast(e.toString());}
    }
	

    /**
     * Renames a bot by moving its folder, after stripping the same forbidden characters as
     * inputName and refusing a name that already exists.
     */
    private void inputNewName(final String oldName){
	try{
	    AlertDialog.Builder dialog = new AlertDialog.Builder(this);

	    LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL); 
	    TextView txt=new TextView(this); 
		txt.setText("이름 : ");
		txt.setTextSize(18); 
		txt.setTextColor(Color.BLACK);
	    layout.addView(txt);
	    final EditText input=new EditText(this);
		input.setHint("봇의 이름을 입력하세요...");
		input.setText(oldName);
		input.setSingleLine(true);
	    layout.addView(input);

	    int p=dip2px(10);
	    layout.setPadding(p,p,p,p);
	
	    ScrollView scroll = new ScrollView(this);
    		    scroll.addView(layout);

		dialog.setView(scroll);
    
		dialog.setTitle("봇 이름 수정"); 
    		dialog.setNegativeButton("취소", null); 
		dialog.setPositiveButton("확인",new DialogInterface.OnClickListener() { 
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {

			    String newName = input.getText().toString();
			    newName=newName.replace("?", "");
    			    newName=newName.replace("/", "");
	    		    newName=newName.replace("|", "");
            		    newName=newName.replace("\\", "");
            		    newName=newName.replace("*", "");
            		    newName=newName.replace(":", "");
            		    newName=newName.replace("<", "");
            		    newName=newName.replace(">", "");
	    		    if (newName.equals("")){
	    			toast("봇 이름을 입력하지 않았거나, 사용할 수 없는 봇 이름을 사용하셨습니다.");
	    			return;
	    		    }

	    		    File dir=new File(sdcard + "/ChatBot/BotData/" + newName + "/");
	    		    if(dir.exists()){ 
	    			toast("이미 해당 이름을 가진 봇이 존재하는 것 같습니다.");
	    			return;
			    }

			    File bot=new File(sdcard + "/ChatBot/BotData/" + oldName + "/");
			    // renameTo moves the whole folder, with every file and setting in it, in one step,
			    // and reports failure by returning false instead of throwing.
			    if(!bot.renameTo(dir)){
				toast("봇 정보 수정 실패");
				return;
			    }
			
	    		    toast("봇 정보가 수정되었습니다."); 
			    // Recreating reloads the list, so the row shows the new folder name.
			    recreate();  
			}
  	    	});
	    dialog.show(); 
	}catch(Exception e){ toast(e.toString()); }
    }

    /**
     * Positions 1 and 2 open ApiInfoActivity, with a lua extra for position 1, and position 4
     * shows built-in help text. Positions 0 and 3 read an asset whose file name comes from files;
     * the null entries at 1 and 2 are never read.
     */
    private void selectApi(){
	try{
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	    alert.setTitle("API, 태그 목록");
	    final String[] list = new String[]{"단순 자동응답 태그 목록", "루아 API", "자바스크립트 등 API", "라코스크립트 API", "#include, require(); 도움말"};
	    final String[] files = new String[]{"Simple", null, null, "LacoScript"};
	    alert.setItems(list, new DialogInterface.OnClickListener(){
	        @Override
		public void onClick(DialogInterface dialog, int which){
		    try{
			if(which!=1 && which!=2){
			    if(which==4){
				showDialog("#include, require(); 관련 도움말", "#include\n\n - '/내장메모리/ChatBot/header/' 폴더에 있는 해당 파일의 내용을 리로드 직전에 소스 코드에 포함시킵니다.\n - 사용 예) #include \"파일명\"\n\n\nrequire();\n\n - '/내장메모리/ChatBot/module/' 폴더에 있는 해당 모듈을 불러옵니다.\n - 사용 예) const Sample = require('모듈명');\n");
			    }else{
				// For example, which 3 reads the asset "apiInfo/LacoScript.txt"; an IOException
				// while opening it is caught below.
				String text = Bot.readData(getApplicationContext().getAssets().open("apiInfo/" + files[which] + ".txt")); 
				showDialog(list[which], text);
				if(which==0) toast("단순 자동응답 기능에서만 사용할 수 있습니다.");
			    }
			}else{
			    Intent intent = new Intent(getApplicationContext(), ApiInfoActivity.class);

			    if(which==1)
				intent.putExtra("lua", true);
		    	    else toast("자바스크립트, 커피스크립트, 비쥬얼 베이직의 API와 관련된 설명입니다.");

		    	    startActivity(intent);
			}
		}catch(IOException e){
		    toast("앱 리버싱 감지됨."); 
		} 
	    }
	});
	alert.setNegativeButton("닫기", null);
	alert.show();
	}catch(Exception e){ toast(e.toString());}
    }

    /**
     * Passes the chosen position as the "type" extra: 0 for the JavaScript lectures and 1 for
     * IceBlock.js.
     */
    private void selectLecture(){
	try{
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    alert.setTitle("기본 강좌 & 예제");
	    final String[] list = new String[]{"자바스크립트", "IceBlock.js"};
	    alert.setItems(list, new DialogInterface.OnClickListener(){
	        @Override
		public void onClick(DialogInterface dialog, int which){
		    Intent intent = new Intent(getApplicationContext(), LectureActivity.class);
		    intent.putExtra("type", which);
		    startActivity(intent);
		}
	    });
	    alert.setNegativeButton("닫기", null);
	    alert.show();
	}catch(Exception e){ toast(e.toString());}
    }

    
    /**
     * Asks for confirmation; "네" calls Bot.removeBot and then recreates the screen so the row
     * disappears.
     */
    public void removeDialog(final String name){

	    try{
    	    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		alert.setTitle(name + " 삭제");
    		alert.setMessage(" " +  name + "(을)를 삭제하시겠습니까? 삭제하시면 복구하실 수 없습니다.");
    		alert.setNegativeButton("아니요", null);
    		alert.setPositiveButton("네", new DialogInterface.OnClickListener(){                
	            	    @Override
                        public void onClick(DialogInterface dialog, int which) {
			    Bot.removeBot(name);
    			    toast(name + "(이)가 삭제되었습니다.");
    			    recreate();
			}
		});
	        alert.show();
	    }catch(Exception e){ toast(e.toString());}
    }

    /**
     * The menu key toggles the drawer, and the event is still passed on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event){
	if(drawer==null) return super.onKeyDown(keyCode, event);
	if(keyCode==KeyEvent.KEYCODE_MENU){
	    try{
	    	if(drawer.isDrawerOpen(Gravity.LEFT)) drawer.closeDrawer(Gravity.LEFT);
		else drawer.openDrawer(Gravity.LEFT);
	    }catch(Exception e) { toast(e.toString()); }
	}
	return super.onKeyDown(keyCode, event);
    }

    /**
     * Back closes an open drawer first and finishes the activity only when the drawer is closed or
     * absent.
     */
    @Override
    public void onBackPressed(){
	if(drawer!=null){
	    if(drawer.isDrawerOpen(Gravity.LEFT)){
		drawer.closeDrawer(Gravity.LEFT);
	    } else finish();
	} else finish();
    }

    /**
     * Only the editor's request code 3 is handled: the bot's saved botOn value is copied to the
     * row switch recorded before launch, so the row reflects any change.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
	super.onActivityResult(requestCode, resultCode, data);
	if (requestCode == 3 && swit!=null){
	    swit.setChecked(Bot.loadSettings(name, "botOn"));
	}
    }

    /**
     * Edits the stored kakaoTalkPack value; the text field starts with the stored value, or with a
     * default when nothing is stored.
     */
    private void inputPackagename(){
	try{
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	    alert.setTitle("패키지명 입력");
	    LinearLayout layout = new LinearLayout(this);
    	    layout.setOrientation(LinearLayout.VERTICAL);
 
	        final EditText txt=new EditText(this); 
		    String s = Bot.readData("kakaoTalkPack");
		    if(s==null) txt.setText("com.kakao.talk");
		    else txt.setText(s);
   	        layout.addView(txt);
 
	        int p=dip2px(10);
	        layout.setPadding(p,p,p,p);
	
	    ScrollView scroll = new ScrollView(this);
    		    scroll.addView(layout);

    	    alert.setView(scroll);

	    alert.setNegativeButton("취소", null); 
    	    alert.setPositiveButton("확인", new DialogInterface.OnClickListener(){
            	@Override
                public void onClick(DialogInterface dialog, int which) {
		    String input = txt.getText().toString();
		    // An empty entry saves the same default package that the field shows when nothing is
		    // stored.
		    Bot.saveData("kakaoTalkPack", (input.equals(""))?"com.kakao.talk": input);
	    	    toast("저장되었습니다.");
    		}
	    }); 
    	    alert.show();
    	}catch(Exception e){ toast(e.toString()); }
    }

    /**
     * Asks for confirmation before moveData copies the old folder's contents into ChatBot.
     */
    public void moveDialog1(){
	try{
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	    alert.setTitle("데이터 가져오기");
   	    alert.setMessage(" 채팅 자동응답 봇 2.0부터는 데이터 저장 위치가 변경되어 채팅 자동응답 봇 1.0 및 카카오톡 봇+에서 만들었던 봇을 인식하지 못합니다. 이 기능은 그 봇을 인식시키는(?) 기능입니다.\n\n 데이터 가져오기 기능을 사용하시겠습니까?");
            alert.setNegativeButton("아니요", null);
   	    alert.setPositiveButton("네", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface p1, int p2){
		moveData();
	    }
	    }); 
	    alert.show();
	}catch(Exception e){
	    toast(e.toString());
	}
    }
    /**
     * Copies each entry of the old KakaoBot folder into ChatBot on a worker thread: files directly
     * and folders through the recursive overload. It then renames old source files and recreates
     * the activity after a 500 ms pause. Any exception, including a missing old folder that leaves
     * list null, stops the import with a failure toast.
     */
    private void moveData(){
	final String[] list = new File(sdcard + "/KakaoBot/").list();	    
	toast("데이터 가져오기를 시작합니다...");
	new Thread(new Runnable(){
	    @Override
	    public void run(){
	    	try {
		    for (int i=0; i<list.length; i++) {
			String path=sdcard + "/KakaoBot/" + list[i];
			File file = new File(path);
			    if(file.isDirectory() == false){
				Bot.copyFile(file, new File(sdcard + "/ChatBot/", list[i]));
			    } else {
				moveData(path, sdcard + "/ChatBot/");
			    }
		    } 
		    renameSource();
		    toast("데이터 가져오기 완료.\n앱을 다시 시작합니다.");		    
		    Thread.sleep(500);
		    runOnUiThread(new Runnable(){
		        @Override
		        public void run(){
			    recreate();
			}
		    });
	    	} catch (Exception e) {
		    toast("데이터 가져오기 실패\n" + e.toString());
    	    	}		
	    }
	}).start();
    }

    /**
     * In each bot folder, renames KakaoBot.js, .coffee, .lua and .ls to the response.* names that
     * reloadScript reads; files that are absent are skipped.
     */
    private void renameSource(){
	File[] list = new File(sdcard + "/ChatBot/BotData/").listFiles();
	for (File file : list) {
	    if (!file.isFile()) {
		File f;
		if((f=new File(file, "KakaoBot.js")).exists()) f.renameTo(new File(file, "response.js"));
		if((f=new File(file, "KakaoBot.coffee")).exists()) f.renameTo(new File(file, "response.coffee"));
		if((f=new File(file, "KakaoBot.lua")).exists()) f.renameTo(new File(file, "response.lua"));
		if((f=new File(file, "KakaoBot.ls")).exists()) f.renameTo(new File(file, "response.ls"));
	    }
        }
    }
    
    /**
     * Copies recursively: a plain file is copied to path2, and a folder becomes path2/<name> with
     * its contents. For example, path1 ".../KakaoBot/BotData" and path2 ".../ChatBot/" create
     * ChatBot/BotData; a subfolder MyBot then recurses with path2 ".../ChatBot//BotData" and
     * becomes ChatBot/BotData/MyBot.
     */
    private void moveData(String path1, String path2){
	try{
	    File from = new File(path1);
	    File to = new File(path2);
	    if(from.isDirectory()==false){ 
		Bot.copyFile(from, to);
		return; 
	    }
	    to = new File(path2, from.getName());
	    to.mkdirs(); 
	    final String[] list = from.list();
	    for (int i=0; i<list.length; i++) {
		File file=new File(from, list[i]);
		if (file.isDirectory()) {
		    moveData(path1 + "/" + list[i], path2 + "/" + from.getName());
		} else {
		    Bot.copyFile(file, new File(to, list[i]));
		} 
	    }
	}catch(Exception e){ toast(e.toString()); } 
    }

    /**
     * Returns the package name of every launcher activity, so a package with several launcher
     * entries appears more than once. On failure it shows a toast and returns null.
     */
    public String[] getAllApps(){
	
  	try{ 
  	    Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
  	    launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
  	    List<ResolveInfo> launcherActivities = getPackageManager().queryIntentActivities(launcherIntent, 0);
  	    String[] list = new String[launcherActivities.size()];
  	    for(int i=0; i<launcherActivities.size(); i++) {
		list[i]=launcherActivities.get(i).activityInfo.applicationInfo.packageName;  
  	    }
  	    return list;
	}catch(Exception e){
   	    toast("getAllApps\n" + e.toString()); 
	}
  	return null;
  	
    }

    /**
     * Shows a simple message dialog with only a close button; a failure to build it becomes a
     * toast.
     */
    public void showDialog(String title, String message){
    	try{
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		alert.setTitle(title);
    		alert.setMessage(message);
    		alert.setNegativeButton("닫기", null);
    		alert.show();
    	}catch(Exception e){ toast(e.toString()); }
    }

    /**
     * Converts dp to pixels and rounds up. For example, at density 2.75, 5dp gives 13.75, which
     * becomes 14 px.
     */
    private int dip2px(int dip){
	float scale = getResources().getDisplayMetrics().density;
	return (int)Math.ceil(dip*scale);
    }

    /**
     * Posts through runOnUiThread, so worker threads can call it; on the UI thread the toast is
     * shown at once.
     */
    public void toast(final String msg){
	runOnUiThread(new Runnable(){
            @Override
	    public void run(){
	        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	    }
	});
    }


}
