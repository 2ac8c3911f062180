/*
 * Builds a settings screen in code for one reply that fires on every chat, with its on/off switch,
 * chat-room type, reply text, reaction probability, day and time limits, and the set of apps whose
 * notifications count. Each control reads its starting state through Bot.readData. The main switch
 * and the day/time switches save at once through Bot.saveData. The reply text, room type and
 * probability are saved only when the save button is pressed. The day, time and package choices
 * each open an AlertDialog that saves on its positive button. Every UI-building method catches any
 * exception and shows it as a toast.
 */
package com.evvito.chatbot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

public class AllChatActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			//화면구성 및 기능 선언
			final LinearLayout mainLayout = new LinearLayout(this);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			Toolbar title = new Toolbar(this);
			title.setTitle("모든 채팅에 반응");
			title.setTitleTextColor(Color.WHITE);
			title.setBackgroundColor(Color.argb(255, 76, 175, 80));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, dip2px(10));
			title.setLayoutParams(params);
			ViewCompat.setElevation(title, dip2px(5));
			setSupportActionBar(title);
			mainLayout.addView(title);
			LinearLayout contentLayout = new LinearLayout(this);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			final int padding = dip2px(5);
			Switch activ = new Switch(this);
			activ.setText("기능 사용");
			activ.setTextSize(17f);
			activ.setTextColor(Color.BLACK);
			activ.setPadding(padding, padding, padding, dip2px(15));
			// Only the exact stored string "true" turns the switch on; a missing value (null) or
			// anything else leaves it off.
			activ.setChecked("true".equals(Bot.readData("allChatOn")));
			activ.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton container, boolean b) {
					Bot.saveData("allChatOn", b + "");
					if (b) toast("모든 채팅에 사용하는 기능이 활성화되었습니다.");
					else toast("모든 채팅에 사용하는 기능이 비활성화되었습니다.");
				}
			});
			contentLayout.addView(activ);
			final String op;
			// A one-element array lets the anonymous radio listener below overwrite the chosen
			// type, since captured locals must be final.
			final int[] type = new int[1];
			final TextView optionTitle = new TextView(this);
			optionTitle.setText("채팅방 종류 : ");
			optionTitle.setTextSize(17f);
			optionTitle.setTextColor(Color.BLACK);
			optionTitle.setPadding(0, dip2px(10), 0, 0);
			contentLayout.addView(optionTitle);
			RadioGroup options = new RadioGroup(this);
			options.setOrientation(LinearLayout.VERTICAL);
			String[] option = {"모두 작동", "1:1 채팅에서만 작동", "단체 채팅에서만 작동"};
			final RadioButton[] typeButtons = new RadioButton[option.length];
			for (int i = 0; i < option.length; i++) {
				typeButtons[i] = new RadioButton(this);
				typeButtons[i].setText(option[i]);
				typeButtons[i].setTextSize(16f);
				typeButtons[i].setTextColor(Color.BLACK);
				// Each button's id equals its index, so the id the group listener receives is
				// stored directly as the type and later indexes typeButtons again.
				typeButtons[i].setId(i);
				options.addView(typeButtons[i]);
			}
			String allChat = Bot.readData("allChat");
			if (allChat == null) {
				op = null;
				type[0] = 0;
			} else {
				// The stored record is the escaped reply text followed by "::::"-separated fields
				// built by createSource, so datas[0] is the text and datas[1] the room type.
				String[] datas = allChat.split("::::");
				op = datas[0];
				type[0] = Integer.valueOf(datas[1]);
			}
			typeButtons[type[0]].setChecked(true);
			options.setPadding(0, 0, 0, padding);
			options.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup radioGroup, int id) {
					type[0] = id;
				}
			});
			contentLayout.addView(options);
			final TextView title2 = new TextView(this);
			final EditText output1 = new EditText(this);
			title2.setText("\n대답할 내용 : ");
			title2.setTextSize(18f);
			title2.setTextColor(Color.BLACK);
			if (op != null) output1.setText(op);
			output1.setHint("내용을 입력하세요...");
			output1.setTextColor(Color.BLACK);
			output1.setHintTextColor(Color.GRAY);
			contentLayout.addView(title2);
			contentLayout.addView(output1);
			String prob2 = Bot.readData("prob2");
			int prob;
			// With no stored probability the screen starts at 100 percent.
			if (prob2 == null) prob = 100;
			else prob = Integer.valueOf(prob2);
			final LinearLayout innerL = new LinearLayout(this);
			innerL.setOrientation(LinearLayout.HORIZONTAL);
			// While the box is being edited this flag is true, so the seek bar's change callback,
			// fired by setProgress inside onTextChanged, does not write the number back into the
			// box being typed in.
			final boolean[] txtChagned = {false};
			TextView text2 = new TextView(this);
			text2.setText(" ");
			text2.setTextSize(12f);
			contentLayout.addView(text2);
			TextView prtxt = new TextView(this);
			final EditText prob3 = new EditText(this);
			final SeekBar probB = new SeekBar(this);
			prtxt.setText("반응 확률(%) : ");
			prtxt.setTextSize(18f);
			prtxt.setTextColor(Color.BLACK);
			prob3.setHint("반응 확률 입력...");
			prob3.setInputType(InputType.TYPE_CLASS_NUMBER);
			prob3.setText(prob + "");
			prob3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			prob3.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
					// Raised before every edit so the setProgress calls in onTextChanged do not
					// echo back through onProgressChanged.
					txtChagned[0] = true;
				}//변화 시작 감지
				public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
					try {
						String text = charSequence.toString();
						// An emptied box moves the bar to progress 0, the 1% minimum.
						if (text.equals("")) {
							probB.setProgress(0);
							return;
						}
						int a = Integer.valueOf(text);
						// Typed values are clamped to 1..100 before moving the bar; typing 150
						// sets progress 99, so 100 is what gets saved while the box still shows
						// 150.
						if (a < 1) a = 1;
						else if (a > 100) a = 100;
						probB.setProgress(a - 1);
					} catch (NumberFormatException e) {
						toast("고만해 이 땡땡땡아!(?)");
					} catch (Exception e) {
						toast(e.toString());
					}
				}//변화중(?) 감지
				public void afterTextChanged(Editable e) {
					txtChagned[0] = false;
				}//텍스트 적용, 변화가 끝났음을 알림
			});
			innerL.addView(prtxt);
			innerL.addView(prob3);
			contentLayout.addView(innerL);
			// Progress 0..99 maps to 1..100 percent by adding one, here and in the save button.
			probB.setMax(99);
			probB.setProgress(prob - 1);
			probB.setPadding(0, dip2px(5), 0, 0);
			probB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
					// A drag by the user (flag false) rewrites the box, for example progress 49
					// shows "50".
					if (!txtChagned[0]) prob3.setText((i + 1) + "");
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
			contentLayout.addView(probB);
			String[] checks = {"특정 요일에만 작동", "특정 시간에만 작동"};
			int p1 = dip2px(1);
			int p5 = dip2px(5);
			final Switch[] checkers = new Switch[checks.length];
			// keys[i] is the storage key for checks[i]; the listener saves each switch under its
			// own key.
			final String[] keys = {"dayCheck", "timeCheck"};
			for (int i = 0; i < checks.length; i++) {
				checkers[i] = new Switch(this);
				checkers[i].setText(checks[i]);
				checkers[i].setTextSize(17f);
				checkers[i].setTextColor(Color.BLACK);
				String data = Bot.readData(keys[i]);
				if (data == null) data = "false";
				checkers[i].setChecked(data.equals("true"));
				// The switch id indexes keys[] in the listener, so checks and keys must stay the
				// same length and order.
				checkers[i].setId(i);
				checkers[i].setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						int id = compoundButton.getId();
						// Turning a switch off only stores "false"; the day or time dialog opens
						// only when it is turned on.
						Bot.saveData(keys[id], b + "");
						if (b) {
							if (id == 0) selectDays();
							else if (id == 1) selectTimes();
						}
					}
				});
				checkers[i].setPadding(p1, p5, p1, p5);
				contentLayout.addView(checkers[i]);
			}
			Button ok = new Button(this);
			ok.setText("저장");
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String output = output1.getText().toString();
					// An empty reply is refused and nothing is saved, including the probability.
					if (output.equals("")) toast("내용이 입력되지 않았습니다.");
					else {
						Bot.saveData("allChat", createSource(output, type[0]));
						// The probability is taken from the bar, not the text box, so only the
						// clamped 1..100 value reaches storage.
						Bot.saveData("prob2", (probB.getProgress() + 1) + "");
						toast("저장되었습니다.");
					}
				}
			});
			contentLayout.addView(ok);
			Button prf = new Button(this);
			prf.setText("반응할 앱 설정");
			prf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectPackage();
				}
			});
			contentLayout.addView(prf);
			Button help = new Button(this);
			help.setText("도움말");
			help.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDialog("도움말", " 모든 채팅에 반응하는 기능을 설정하는 부분입니다. 이 기능에서도 태그(?) 사용이 가능하고, 차단 및 도배 방지도 적용됩니다.");
				}
			});
			contentLayout.addView(help);
			final int padding2 = dip2px(20);
			contentLayout.setPadding(padding2, padding2, padding2, padding2);
			ScrollView scrollView = new ScrollView(this);
			scrollView.addView(contentLayout);
			mainLayout.addView(scrollView);
			setContentView(mainLayout);
			// Shown on every opening of the screen, after the content view is set.
			showDialog("기능 삭제 예정", " '모든 채팅에 반응' 기능은 곧 삭제될 예정이니, 자바스크립트나 IceBlock.js 등으로 직접 구현하셔서 사용하시길 바랍니다.");
		} catch (Exception e) {
			toast(e.toString());
		}

	}//시작

	/**
	 * Escapes each newline to the two characters backslash and n so the record stays on one line,
	 * turns each "[[다음채팅]]" marker into ":::", then appends the room type and three fixed zero
	 * fields. For example "hi" with type 2 gives "hi::::2::::0::::0::::0". On failure it toasts
	 * and returns null.
	 */
	public String createSource(String text, int type) {
		try {
			String result = text.replaceAll("\n", "\\\\n");
			result = result.replace("[[다음채팅]]", ":::");
			return result + "::::" + type + "::::0::::0::::0";
		} catch (Exception e) {
			toast(e.toString());
			return null;
		}
	}//실제 데이터 제작

	/**
	 * Opens a checklist of the seven weekday labels, ticked from the saved dayInfo string, and
	 * saves the ticked labels joined without separators.
	 */
	private void selectDays() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final LinearLayout mainLayout = new LinearLayout(this);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			String dayInfo = Bot.readData("dayInfo");
			if (dayInfo == null) dayInfo = "";
			final String[] days = {"월", "화", "수", "목", "금", "토", "일"};
			// Mirrors the checkbox states, updated by each box's listener, so the save button
			// reads this array rather than the views.
			final boolean[] checked = new boolean[days.length];
			final CheckBox[] btn = new CheckBox[days.length];
			int p1 = dip2px(1);
			int p5 = dip2px(5);
			for (int i = 0; i < days.length; i++) {
				btn[i] = new CheckBox(this);
				btn[i].setText(days[i] + "요일");
				btn[i].setTextSize(17f);
				btn[i].setTextColor(Color.BLACK);
				// A day is ticked when its label appears anywhere in the stored string; since
				// every label is a single distinct character, substring matching is enough.
				if (dayInfo.contains(days[i])) checked[i] = true;
				else checked[i] = false;
				btn[i].setChecked(checked[i]);
				btn[i].setId(i);
				btn[i].setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						checked[compoundButton.getId()] = b;
					}
				});
				btn[i].setPadding(p1, p5, p1, p5);
				mainLayout.addView(btn[i]);
			}
			final int padding = dip2px(10);
			mainLayout.setPadding(padding, padding, padding, padding);
			ScrollView mainLayoutWrapper = new ScrollView(this);
			mainLayoutWrapper.addView(mainLayout);
			builder.setView(mainLayoutWrapper);
			builder.setTitle("작동할 요일 설정");
			builder.setNegativeButton("취소", null);
			builder.setPositiveButton("저장", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					String data = "";
					for (int j = 0; j < days.length; j++) {
						// Labels are appended in week order, so ticking the first and fifth boxes
						// stores their two characters together; ticking none stores an empty
						// string.
						if (checked[j]) data = data + days[j];
					}
					Bot.saveData("dayInfo", data);
				}
			});
			builder.show();
		} catch (Exception e) {
			toast(e.toString());
		}
	}

	/**
	 * Holds one hour and minute pair so the start and end times can be compared field by field.
	 */
	private class TimeData {
		int hour;
		int minute;
		public TimeData() {

		}

		public TimeData(int hour, int minute) {
			this.hour = hour;
			this.minute = minute;
		}
	}

	/**
	 * Opens a dialog with start and end TimePickers, preloaded from the stored "h::m::h::m"
	 * string, and saves a new range only when the end is not earlier than the start.
	 */
	private void selectTimes() {
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final LinearLayout view = new LinearLayout(this);
			final TimePicker time1;
			final TimePicker time2;
			view.setOrientation(LinearLayout.VERTICAL);
			TextView tX1 = new TextView(this);
			tX1.setText("시작 시간 : ");
			tX1.setTextSize(16f);
			tX1.setTextColor(Color.BLACK);
			view.addView(tX1);
			time1 = new TimePicker(this);
			view.addView(time1);
			TextView tX2 = new TextView(this);
			tX2.setText("\n종료 시간 : ");
			tX2.setTextSize(16f);
			tX2.setTextColor(Color.BLACK);
			view.addView(tX2);
			time2 = new TimePicker(this);
			view.addView(time2);
			String timeData = Bot.readData("checkTimeData");
			if (timeData != null) {
				// The stored value splits into four numbers in the order start hour, start minute,
				// end hour, end minute, the same order the save button writes.
				String[] times = timeData.split("::");
				time1.setCurrentHour(Integer.valueOf(times[0]));
				time1.setCurrentMinute(Integer.valueOf(times[1]));
				time2.setCurrentHour(Integer.valueOf(times[2]));
				time2.setCurrentMinute(Integer.valueOf(times[3]));
			}
			final int padding = dip2px(10);
			view.setPadding(padding, padding, padding, padding);
			final ScrollView scrollView = new ScrollView(this);
			scrollView.addView(view);
			builder.setView(scrollView);
			builder.setTitle("작동할 시간 설정");
			builder.setNegativeButton("취소", null);
			builder.setPositiveButton("저장", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					final TimeData[] times = {new TimeData(time1.getCurrentHour(), time1.getCurrentMinute()),
							new TimeData(time2.getCurrentHour(), time2.getCurrentMinute())};
					// Hours are compared first and minutes only on a tie; 9:30 to 9:15 is refused
					// while equal start and end times are accepted.
					if (times[0].hour > times[1].hour) toast("종료 시간이 시작 시간보다 빠릅니다.");
					else if (times[0].hour == times[1].hour) {
						if (times[0].minute > times[1].minute) toast("종료 시간이 시작 시간보다 빠릅니다.");
						else {
							Bot.saveData("checkTimeData", times[0].hour + "::" + times[0].minute + "::" + times[1].hour + "::" + times[1].minute);
							toast("작동 시간이 " + times[0].hour + "시 " + times[0].minute + "분부터 " + times[1].hour + "시 " + times[1].minute + "분까지로 설정되었습니다.");
						}
					} else {
						Bot.saveData("checkTimeData", times[0].hour + "::" + times[0].minute + "::" + times[1].hour + "::" + times[1].minute);
						toast("작동 시간이 " + times[0].hour + "시 " + times[0].minute + "분부터 " + times[1].hour + "시 " + times[1].minute + "분까지로 설정되었습니다.");
					}
				}
			});
			builder.show();
		} catch (Exception e) {
			toast(e.toString());
		}
	}//시간 선택

	/**
	 * Lists every package from the stored kakaoTalkPack list, or a single default name when none
	 * is stored, as checkboxes ticked when they also appear in allChatPack, and saves the ticked
	 * names.
	 */
	private void selectPackage() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final LinearLayout mainLayout = new LinearLayout(this);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			TextView text = new TextView(this);
			text.setText("알림을 읽을 패키지명 : ");
			text.setTextSize(16f);
			text.setTextColor(Color.BLACK);
			mainLayout.addView(text);
			String kakaoTalkPack = Bot.readData("kakaoTalkPack");
			final String[] packs = kakaoTalkPack == null ? new String[]{"com.kakao.talk"} : kakaoTalkPack.split("\n");
			String allChatPack = Bot.readData("allChatPack");
			String checkPackage = allChatPack == null ? "com.kakao.talk" : allChatPack;
			// allChatPack is newline-separated, and with no stored value the same default package
			// is treated as selected.
			String[] pack = checkPackage.split("\n");
			final CheckBox[] checkBoxes = new CheckBox[packs.length];
			for (int i = 0; i < packs.length; i++) {
				checkBoxes[i] = new CheckBox(this);
				checkBoxes[i].setText(packs[i]);
				// Names are matched exactly, one line at a time.
				for (String p : pack) {
					if (p.equals(packs[i])) checkBoxes[i].setChecked(true);
				}
				mainLayout.addView(checkBoxes[i]);
			}
			final int padding = dip2px(10);
			mainLayout.setPadding(padding, padding, padding, padding);
			ScrollView mainLayoutWrapper = new ScrollView(this);
			mainLayoutWrapper.addView(mainLayout);
			builder.setView(mainLayoutWrapper);
			builder.setTitle("반응할 앱 설정");
			builder.setNegativeButton("취소", null);
			builder.setPositiveButton("저장", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					String data = "";
					for (int j = 0; j < packs.length; j++) {
						if (checkBoxes[j].isChecked())
							data = data + packs[j] + "\n";
					}
					Bot.saveData("allChatPack", data.trim());
					toast("저장되었습니다.");
				}
			});
			builder.show();
		} catch (Exception e) {
			toast(e.toString());
		}
	}//패키지 설정

	/**
	 * Shows a titled message with a single close button that only dismisses it.
	 */
	public void showDialog(String title, String msg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setNegativeButton("닫기", null);
			builder.show();
		} catch (Exception e) {
			toast(e.toString());
		}
	}//다이얼로그 출력기

	/**
	 * Converts dp to pixels rounded up, so 5 dp at density 2.75 gives ceil(13.75) = 14.
	 */
	private int dip2px(int p) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) Math.ceil(p * scale);
	}

	/**
	 * Posts to the UI thread, so listeners and catch blocks can call it from any thread; messages
	 * stay on screen for the long duration.
	 */
	public void toast(final String txt) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_LONG).show();
			}
		});
	}
}
