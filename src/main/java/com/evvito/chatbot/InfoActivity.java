package com.evvito.chatbot;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class InfoActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The outer vertical layout keeps the toolbar fixed at the top, with the ScrollView added
		// beneath it, so only the content below the toolbar scrolls.
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		Toolbar toolbar = new Toolbar(this);
		toolbar.setTitle("앱 정보 / 도움말");
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setBackgroundColor(Color.argb(255, 76, 175, 80));
		LinearLayout.LayoutParams head = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		// A bottom margin of 10 dp separates the toolbar from the content, converted with dip2px
		// for the current screen density.
		head.setMargins(0, 0, 0, dip2px(10));
		toolbar.setLayoutParams(head);
		// ViewCompat applies the 5 dp elevation only where the platform supports elevation, so the
		// call is harmless on older devices.
		ViewCompat.setElevation(toolbar, dip2px(5));
		// This makes the freshly built toolbar act as the activity's action bar, so it shows the
		// title set above.
		setSupportActionBar(toolbar);

		mainLayout.addView(toolbar);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

		String info = "앱 이름 : 채팅 자동응답 봇\n" +
				"버전 : 3.10\n" +
				"제작자 : Example Author\n" +
				"\n 상단바에 메신저의 알림이 뜨면 사용자가 정해놓거나 프로그래밍된 내용에 따라 답장을 보내주거나 하는 자동응답 봇입니다. " +
				"메인 화면에서 상단바 오른쪽에 있는 점 3개짜리 버튼(?)을 눌러서 봇을 추가하실 수 있습니다.\n" +
				"\n 원래 이름은 '카카오톡 봇'이었는데, 버전 6.0에서 UI를 갈아버리면서(?) '카카오톡 봇+'로 명칭이 바뀌었고, " +
				"이후에 다시 '채팅 자동응답 봇'으로 이름이 변경되었습니다.\n" +
				"\n 버전 1.0부터 존재하던 단순 자동응답 기능을 사용하거나, 자바스크립트 또는 커피스크립트, 루아라는 언어로 채팅 자동응답 봇을 " +
				"만들 수 있으며, 각 종류(?)들에 대한 설명은 아래의 버튼들을 누르시면 됩니다.\n";
		TextView mainInfo = new TextView(this);

		mainInfo.setText(info);
		mainInfo.setTextSize(18);
		mainInfo.setTextColor(Color.BLACK);

		layout.addView(mainInfo);

		// The position of each label is its contract. Index i becomes both the button id and the
		// switch case, so reordering or inserting entries changes which dialog a label opens. The
		// array is final so the anonymous listener can read it.
		final String[] types = {"단순 자동응답", "자바스크립트", "커피스크립트", "루아 (Lua)", "비쥬얼 베이직", "라코스크립트", "IceBlock.js", "라이선스 정보"};
		Button[] typeBtns = new Button[types.length];
		for(int i = 0; i < types.length; i++){
			typeBtns[i] = new Button(this);
			typeBtns[i].setText(types[i]);
			// The id is the only link between a button and its action, since one listener is
			// shared across all buttons.
			typeBtns[i].setId(i);
			// A null transformation turns off the Button's default all-caps display, so labels
			// such as "IceBlock.js" appear exactly as written.
			typeBtns[i].setTransformationMethod(null);
			typeBtns[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog title is the button's own label plus a suffix, taken from
					// types[v.getId()]. For example, the button with id 2 gets its title from
					// types[2]. Any id outside 0 to 7 matches no case and does nothing.
					switch(v.getId()){
						case 0:
							showDialog(types[v.getId()] + " 사용",
									" - 프로그래밍이 지식이 없어도 사용할 수 있습니다.\n" +
									" - '추가' 버튼을 누르셔서 반응할 말 등을 설정하시면 됩니다.\n" +
                                    " - [[내용]], [[보낸사람]], [[시간]] 등 특수한 문구들을 사용할 수 있습니다.\n" +
									" - 프로그래밍적 요소들도 약간 들어가있지만, 자유도는 상대적으로 떨어집니다. " +
									"- 자동응답을 할 내용이 담겨있는 데이터 파일은 '내장메모리/ChatBot/BotData/봇 이름/botData.txt'입니다.");
							break;
						case 1:
							showDialog(types[v.getId()] + " 사용",
									" - '자바스크립트'라는 언어로 채팅 자동응답 봇이 어떻게 작동할 지 직접 프로그래밍하실 수 있습니다.\n" +
									" - 직접 봇을 만드는 것이기 때문에, 자유도가 높습니다.\n" +
									" - 이 앱은 라이노 자바스크립트 엔진을 사용하기 때문에, setTimeout();과 같은 웹 프로그래밍에서 사용되는 것들 중 일부를 사용할 수 없습니다.\n" +
									" - 이 앱은 라이노 자바스크립트 엔진을 사용하기 때문에, 자바, 안드로이드에 존재하는 클래스들을 가져다가 사용할 수 있습니다.\n" +
									" - 소스 파일은 '내장메모리/ChatBot/BotData/봇 이름/response.js'이며, 다른 앱으로 직접 수정할 수 있습니다.");
							break;
						case 2:
							showDialog(types[v.getId()] + " 사용",
									" - '커피스크립트'라는 언어로 채팅 자동응답 봇이 어떻게 작동할 지 직접 프로그래밍하실 수 있습니다.\n" +
									" - 커피스크립트는 자바스크립트로 컴파일되는 언어로, 자바스크립트보다 열라게(?) 간단합니다.\n" +
									" - 리로드 시, 자바스크립트로 컴파일 작업이 일어나기에, 리로드 속도가 상대적으로 느릴 수 있습니다(똥폰의 경우 열라느립니다).\n" +
									" - 직접 봇을 만드는 것이기 때문에, 자유도가 높습니다.\n" +
									" - 결과적으로는 라이노 자바스크립트 엔진에서 돌아가기 때문에, 자바스크립트 봇과 같이 setInterval();과 같은 웹 프로그래밍에서 사용되는 것들 중 일부를 사용할 수 없습니다." +
									" - 자바, 안드로이드에 존재하는 클래스들을 가져다가 사용할 수 있습니다.\n" +
									" - 소스 파일은 '내장메모리/ChatBot/BotData/봇 이름/response.coffee'이며, 다른 앱으로 직접 수정할 수 있습니다.");
							break;
						case 3:
							showDialog(types[v.getId()] + " 사용",
									" - '루아'라는 언어로 채팅 자동응답 봇이 어떻게 작동할 지 직접 프로그래밍하실 수 있습니다.\n" +
									" - 직접 봇을 만드는 것이기 때문에, 자유도가 높습니다.\n" +
									" - 루아 구동용으로는 LuaJ를 사용합니다.\n" +
									" - 즉, 라이노 엔진에서 돌아가는게 아니니, 자바, 안드로이드에 존재하는 클래스들을 가져다가 사용할 수 없습니다.\n" +
									" - 기존 루아와는 달리, 문자열:split();을 지원합니다.\n" +
									" - 소스 파일은 '내장메모리/ChatBot/BotData/봇 이름/response.lua'이며, 다른 앱으로 직접 수정할 수 있습니다.");
							break;
						case 4:
							showDialog(types[v.getId()] + " 사용",
									" - 'Visual Basic'이라는 언어로 채팅 자동응답 봇이 어떻게 작동할 지 직접 프로그래밍하실 수 있습니다.\n" +
											" - 직접 봇을 만드는 것이기 때문에, 자유도가 높습니다.\n" +
											" - 이 앱의 경우, Visual Basic으로 작성된 소스를 자바스크립트로 컴파일한 뒤에 라이노 엔진에서 실행하며, 따라서 리로드 시 자바스크립트로 컴파일 작업이 일어나기에, 리로드 속도가 상대적으로 느릴 수 있습니다.\n" +
											" - 결과적으로는 라이노 자바스크립트 엔진에서 돌아가기 때문에, 자바, 안드로이드에 존재하는 클래스들을 가져다가 사용할 수 있습니다.\n" +
											" - 소스 파일은 '내장메모리/ChatBot/BotData/봇 이름/response.vb'이며, 다른 앱으로 직접 수정할 수 있습니다.");
							break;
						case 5:
							showDialog(types[v.getId()] + " 사용",
									" - '라코스크립트'라는 언어로 채팅 자동응답 봇이 어떻게 작동할 지 직접 프로그래밍하실 수 있습니다.\n" +
									" - 라코스크립트는 자바스크립트로 컴파일되는 언어로, 채팅봇 제작을 위해 Example Author가 개발한 언어입니다.\n" +
									" - 일단은 프로그래밍을 통해 직접 봇을 만드는 것이기 때문에, 자유도가 높은 편입니다.\n" +
									" - 리로드 시, 자바스크립트로 컴파일 작업이 일어나기에, 리로드 속도가 상대적으로 느릴 수 있습니다.\n" +
									" - 결과적으로는 라이노 자바스크립트 엔진에서 돌아가기 때문에, 자바, 자바스크립트, 안드로이드에 존재하는 클래스들을 가져다가 사용할 수 있습니다.\n" +
									" - 소스 파일은 '내장메모리/ChatBot/BotData/봇 이름/response.ls'이며, 다른 앱으로 직접 수정할 수 있습니다.\n" +
									" - 지원이 중단될 예정인 기능입니다.");
							break;
						case 6:
							showDialog(types[v.getId()] + " 사용",
									" - 'IceBlock'라는 것으로 채팅 자동응답 봇이 어떻게 작동할 지 설정할 수 있습니다.\n" +
									" - 블록 코딩과 유사한 형태로, 프로그래밍이 다소 어려운 사람에게 추천하는 기능입니다.\n" +
									" - 리로드 시, 자바스크립트로 이루어진 소스 코드를 생성하며, 해당 소스를 라이노 자바스크립트 엔진에서 실행합니다.\n" +
									" - 자동응답을 할 내용이 담겨있는 데이터 파일은 '내장메모리/ChatBot/BotData/봇 이름/botData.json'입니다.");
							break;
						case 7:
							// Only the last entry navigates to another screen instead of showing a
							// dialog; it starts the activity through the application context.
							startActivity(new Intent(getApplicationContext(),
									LicenseActivity.class));
							break;
					}
				}
			});
			layout.addView(typeBtns[i]);
		}

		TextView copyright = new TextView(this);
		copyright.setText("\n\u24d2 2018-2020 Example Author, All rights reserved.\n");
		copyright.setTextSize(13);
		copyright.setTextColor(Color.BLACK);
		copyright.setGravity(Gravity.CENTER);
		layout.addView(copyright);

		// The 20 dp padding is applied to all four sides of the content column. At density 2.0
		// this gives 40 px on each side.
		int px = dip2px(20);
		layout.setPadding(px, px, px, px);

        // A ScrollView holds a single direct child, so every item is first added to the inner
        // layout and only that layout goes into the scroll.
        ScrollView scroll  = new ScrollView(this);
        scroll.addView(layout);
        mainLayout.addView(scroll);
        setContentView(mainLayout);
	}

	/**
	 * The close button has a null listener, so pressing it simply dismisses the dialog. Any
	 * exception while building or showing the dialog is shown as a long toast with its text and is
	 * not thrown to the caller.
	 */
	public void showDialog(String title, String msg){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setNegativeButton("닫기", null);
			builder.show();
		}catch(Exception e){
			toast(e.toString());
		}
	}
	/**
	 * Multiplies by the display density and rounds up. For example, 5 dp at density 1.5 gives 7.5,
	 * which becomes 8 px. Rounding up keeps any positive dp value at 1 px or more.
	 */
	private int dip2px(int dip){
		float density = getResources().getDisplayMetrics().density;
		return (int)Math.ceil(dip * density);
	}
    /**
     * Uses the application context and the long duration, which fits exception text that may be
     * lengthy.
     */
    public void toast(String msg){
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
