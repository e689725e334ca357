/*
 * Wraps the app's default SharedPreferences in typed getters and setters, turning string-resource
 * key names into values with built-in defaults. Many settings exist once per priority level
 * (PRIO_DEFAULT to PRIO_PRIO3) or per display scene, and a switch on those constants picks the
 * key. All writes go through one editor created in the constructor, ending in commit (synchronous,
 * returns success) or apply. Some getters mix stored values with runtime state: the theme getters
 * combine the stored theme code with a night-mode time window, and isShowPopup consults car mode.
 * The smart-time methods read and write keys chosen by the category field, so setCategory must run
 * before get, set or reset when a category other than 0 is meant.
 */
package com.obvero.reminder.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLDate;
import com.obvero.reminder.helper.COLTools;
import com.simplicityapks.reminderdatepicker.lib.TimeItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class COLPreferences {
	
	/**
	 * Caches the preferences, a single editor reused by every setter, the resources used to
	 * resolve key strings, and a COLLog bound to this instance. Because the editor is opened once
	 * and shared, anything put on it goes out with whichever commit or apply runs next; the
	 * setters shown end with their own commit or apply, so no write is left pending between calls.
	 * The lint suppression covers opening an editor here without committing it.
	 */
	@SuppressLint("CommitPrefEdits")
	public COLPreferences(Context context){
		sharedPref = 	PreferenceManager.getDefaultSharedPreferences(context);
		editor		=	sharedPref.edit();
		res			=	context.getResources();
		log			=	new COLLog(context, this);
		this.context = context;		
	}	
	
	/**
	 * Priority levels used by the per-priority getters to pick between the default key and the
	 * PRIO1 to PRIO3 variants of the same setting.
	 */
	public final static 	int PRIO_DEFAULT					=0;
	public final static 	int PRIO_PRIO1						=1;
	public final static 	int PRIO_PRIO2						=2;
	public final static 	int PRIO_PRIO3						=3;
	
	/**
	 * Scene codes for the font size, colour and typeface methods. The widget scenes use 0 to 2 and
	 * the others 3 to 10, so all codes are distinct and one switch can take any of them.
	 */
	public final static 	int DIALOG_TYPE						=3;
	public final static 	int DIALOG_DATE_TIME				=4;
	public final static 	int DIALOG_REPEAT					=5;
	public final static 	int DIALOG_REMINDER_TEXT			=6;
	public final static 	int ACTIVE_REMINDERS_NOTE			=7;
	public final static 	int ACTIVE_REMINDERS_DATETIME		=8;
	public final static 	int WIDGET_HEADER					=0;
	public final static 	int WIDGET_TEXT						=1;
	public final static 	int WIDGET_DATE_TIME				=2;
	public final static 	int DIALOG_SNOOZE_TITLE				=9;
	public final static 	int REMINDER_NOTE_INPUT				=10;
	
	
	/**
	 * Type codes for isDataChanged and setDataChanged(boolean, int). Only BACKUP and BACKUP_ONLINE
	 * have cases there; the DASHCLOCK flag is written only by the one-argument setDataChanged.
	 */
	public final static 	int DATA_CHANGED_TYPE_BACKUP			=0;
	public final static 	int DATA_CHANGED_TYPE_DASHCLOCK			=1;
	public final static 	int DATA_CHANGED_TYPE_BACKUP_ONLINE		=2;
	
	public final static 	String SD_CARD_INTERNAL					="0";
	public final static 	String SD_CARD_EXTERNAL					="1";
	
	/**
	 * Sort codes stored by setHistorySort; getHistorySort returns SORT_DATE_DESC when nothing is
	 * stored.
	 */
	public final static 	int SORT_DATE_DESC						=0;
	public final static 	int SORT_DATE_ASC						=1;
	public final static 	int SORT_TEXT_DESC						=2;
	public final static 	int SORT_TEXT_ASC						=3;
	
	/**
	 * Theme codes, stored as numeric strings under the theme key and parsed with Integer.valueOf
	 * by the theme getters. The GREEN pair and the HOLO pair each have a light and a dark variant
	 * that night mode can swap.
	 */
	public final static 	int THEME_GREEN_LIGHT					=0;
	public final static 	int THEME_GREEN_DARK					=1;
	public final static 	int THEME_HOLO_LIGHT					=2;
	public final static 	int THEME_HOLO_DARK						=3;
	
	/**
	 * Negative sentinels so they cannot clash with a real minute count. getSnoozeTime returns
	 * SNOOZE_TIME_FROM_SETTING (-1) when neither the int key nor the legacy string key holds a
	 * value.
	 */
	public final static 	int SNOOZE_TIME_FROM_SETTING				=-1;
	public final static 	int SNOOZE_TIME_TOMORROW				=-2;
	
	private SharedPreferences 		sharedPref;
	/**
	 * Shared by every setter. Since it is a single object, interleaved put calls from different
	 * setters are all included in the next commit or apply.
	 */
	private SharedPreferences.Editor 	editor;
	private Resources				res;
	private Context					context;

	private COLLog		log;
	
	
	/**
	 * Comma-separated defaults parsed by getSpinnerMinutes when the matching key has never been
	 * saved.
	 */
	private final String 					D_SPINNER_MINUTES_MISC			="5,10,15,30,45,60";
	private final String 					D_SPINNER_MINUTES_PHONE			="5,10,15,30,45,60";
	private final String 					D_SPINNER_MINUTES_PARKING		="30,45,60,90,120,180";
	
	/**
	 * Results of checkNightMode. OFF means the feature is disabled, so the stored theme is used as
	 * chosen; ACTIVE and INACTIVE say whether the current time is inside the configured window.
	 */
	private final int NIGHT_MODE_OFF							=0;
	private final int NIGHT_MODE_ACTIVE							=1;
	private final int NIGHT_MODE_INACTIVE						=2;
	
	
	/**
	 * Scratch buffers filled by setSmartTimesStrings and read right afterwards by setSmartTimes or
	 * setSmartTimesGlobally; they hold whatever the last call produced.
	 */
	private StringBuilder smartTimesTime;
	private StringBuilder smartTimesText;
	/**
	 * Selects which pair of smart-time keys the key getters return: 0 misc, 1 parking, 2 phone, 5
	 * birthday, anything else misc. It starts at 0 and changes only through setCategory and,
	 * temporarily, setSmartTimesGlobally.
	 */
	private int category;
	
	/**
	 * Selectors for the two-argument getVibrationPattern and for setVibrationPattern, choosing
	 * which of the three per-priority pattern keys is read or written.
	 */
	public 	final static int VIBRATION_PATTERN_REPEAT_COUNT			=0; 
	public 	final static int VIBRATION_PATTERN_LENGTH				=1;
	public 	final static int VIBRATION_PATTERN_PAUSE				=2;
	
	/**
	 * Values returned by getVibrationMode; getVibrationModeText uses the same number as an index
	 * into the vibrate string array.
	 */
	public 	final static int VIBRATE_SYSTEM							=0;
	public 	final static int VIBRATE_VIBRATE						=1;
	public 	final static int VIBRATE_NEVER							=2;
	
	private static final String TAG									="COLPreferences";
	
	/**
	 * Reads the stored tone for a priority as a URI string. When the key was never written, the
	 * platform default notification URI is returned. A stored empty string yields null, which
	 * getNotificationToneName shows as the silent label.
	 */
	public Uri getNotificationTone(int priority){
		String key="";
		switch (priority) {
		case PRIO_DEFAULT:
			key = res.getString(R.string.P_RINGTONE);
			break;
		case PRIO_PRIO1:
			key = res.getString(R.string.P_PRIO1_RINGTONE);
			break;	
		case PRIO_PRIO2:
			key = res.getString(R.string.P_PRIO2_RINGTONE);
			break;
		case PRIO_PRIO3:
			key = res.getString(R.string.P_PRIO3_RINGTONE);
			break;
		default:
			break;
		}
	 	String ret		=	sharedPref.getString(key, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	 	log.i(TAG, "getNotificationTone("+priority+") - RingTone is "+ret);
		// A null or empty value is the only path that returns null; any non-empty string is parsed
		// without further checks.
		if(ret!=null && ret.length()!=0){
			try{
				return Uri.parse(ret);
			}catch(NullPointerException e){
				log.i(TAG, "getNotificationTone("+priority+") - ringtone was null returning DEFAULT Notification tone!");
				return Settings.System.DEFAULT_NOTIFICATION_URI;
			}
		}else{
			log.i(TAG, "getNotificationTone("+priority+") - Returning null!");
			return null;
		}
	}
	
	/**
	 * Turns a tone URI into a display name: null or Uri.EMPTY gives the silent label, a URI
	 * RingtoneManager cannot resolve gives the unknown label, and otherwise the ringtone's own
	 * title is returned.
	 */
	public String getNotificationToneName(Uri sound){
		String name=null;
		if(sound==null || sound.equals(Uri.EMPTY)){
			name=context.getString(R.string.silent);
		}else{
			Ringtone ringtone = RingtoneManager.getRingtone(context, sound);
			
			if (ringtone==null)
				name= context.getString(R.string.unknown);
			else
				name= ringtone.getTitle(context);
		}
		return name;
	}
	
	/**
	 * The mode is stored as a numeric string, as list-style preferences keep it, and defaults to
	 * "0" (VIBRATE_SYSTEM). A non-numeric stored value makes Integer.parseInt throw
	 * NumberFormatException, which is not caught here.
	 */
	public int getVibrationMode(int prio){
		String prefString = "";
		switch (prio) {
		case PRIO_DEFAULT:
			 prefString= res.getString(R.string.P_VIBRATION);
			break;
		case PRIO_PRIO1:
			 prefString= res.getString(R.string.P_PRIO1_VIBRATION);
			break;
		case PRIO_PRIO2:
			 prefString= res.getString(R.string.P_PRIO2_VIBRATION);
			break;
		case PRIO_PRIO3:
			 prefString= res.getString(R.string.P_PRIO3_VIBRATION);
			break;
		default:
			break;
		}
		int ret = Integer.parseInt(sharedPref.getString(prefString, "0"));

		return 
				  ret;
	}
	
	/**
	 * Relies on the stored mode being a valid index into the vibrate array; a value of 2 returns
	 * the third label.
	 */
	public String getVibrationModeText(int prio){
		return res.getStringArray(R.array.vibrate)[getVibrationMode(prio)];
	}
	
	/**
	 * Resolves the snooze time from the newer int key with a fallback to the legacy string key.
	 * Traces: int unset (-1) and legacy "15" give 15; int 20 gives 20; int 0 gives 10; nothing
	 * stored anywhere gives -1 (SNOOZE_TIME_FROM_SETTING); an unparsable legacy string gives 10
	 * through the catch.
	 */
	public int getSnoozeTime(){
		int ret=10;
		try {
			int retInt=sharedPref.getInt(res.getString(R.string.P_SNOOZETIME_INT), SNOOZE_TIME_FROM_SETTING);
			String oldSnoozeTime = sharedPref.getString(res.getString(R.string.P_SNOOZETIME), "");
			// The legacy string is consulted only while the int key still holds its -1 default, so
			// once convertSnoozeTimeFromOldToNew has written the int, the string is ignored even
			// though it is not removed.
			if(retInt==-1 && oldSnoozeTime.length()>0){
				// Old Preference Setting
				ret=Integer.parseInt(oldSnoozeTime);
			}else{
				// A stored 0 is treated as unset and leaves the initial 10 in place.
				if(retInt!=0)
					ret=retInt;
			}
			
		} catch (NumberFormatException e) {
			ret =10;
		}
		return ret;
	}
	
	/**
	 * Indexes 1 to 4 read their own keys with defaults of 10, 30, 60 and 1440; any other index
	 * returns 10 without touching preferences.
	 */
	public int getSnoozeTimeWear(int index){
		int ret=10;
		switch (index) {
		case 1:
			ret = sharedPref.getInt(res.getString(R.string.P_SNOOZE_TIME_WEAR_1), 10);
			break;
		case 2:
			ret = sharedPref.getInt(res.getString(R.string.P_SNOOZE_TIME_WEAR_2), 30);
			break;
		case 3:
			ret = sharedPref.getInt(res.getString(R.string.P_SNOOZE_TIME_WEAR_3), 60);
			break;
		case 4:
			ret = sharedPref.getInt(res.getString(R.string.P_SNOOZE_TIME_WEAR_4), 1440);
			break;

		default:
			break;
		}
		return ret;		
	}
	
	/**
	 * Stored as a numeric string with default "1"; a non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public int getNumberOfReminders(int prio){
		String prefString = "";
		switch (prio) {
		case PRIO_DEFAULT:
			 prefString= res.getString(R.string.P_NUMBER_OF_REMINDERS);
			break;
		case PRIO_PRIO1:
			 prefString= res.getString(R.string.P_PRIO1_NUMBER_OF_REMINDERS);
			break;
		case PRIO_PRIO2:
			 prefString= res.getString(R.string.P_PRIO2_NUMBER_OF_REMINDERS);
			break;
		case PRIO_PRIO3:
			 prefString= res.getString(R.string.P_PRIO3_NUMBER_OF_REMINDERS);
			break;
		default:
			break;
		}		
		int ret = Integer.parseInt(sharedPref.getString(prefString, "1"));
		return ret;
	}
	
	/**
	 * Maps the stored count to its label by position: the value is looked up in the values array
	 * and the label at the same index of the parallel label array is returned. If the value 3 sat
	 * at index 2 of the values array, the label at index 2 would be returned; a value missing from
	 * the array gives an empty string.
	 */
	public String getNumberOfRemindersText(int prio){
		int index = Arrays.asList(res.getStringArray(R.array.NumberOfRemindersValues)).indexOf(String.valueOf(getNumberOfReminders(prio)));
		return index==-1 ? "" : res.getStringArray(R.array.NumberOfReminders)[index];
	}
	
	/**
	 * Same shape as getNumberOfReminders, but the default stored string is "2".
	 */
	public int getReminderInterval(int prio){
		String prefString = "";
		switch (prio) {
		case PRIO_DEFAULT:
			 prefString= res.getString(R.string.P_REMINDER_INTERVAL);
			break;
		case PRIO_PRIO1:
			 prefString= res.getString(R.string.P_PRIO1_REMINDER_INTERVAL);
			break;
		case PRIO_PRIO2:
			 prefString= res.getString(R.string.P_PRIO2_REMINDER_INTERVAL);
			break;
		case PRIO_PRIO3:
			 prefString= res.getString(R.string.P_PRIO3_REMINDER_INTERVAL);
			break;
		default:
			break;
		}		
		int ret = Integer.parseInt(sharedPref.getString(prefString, "2"));
		return ret;
	}
	
	/**
	 * Uses the same position lookup as getNumberOfRemindersText, against the interval values and
	 * label arrays.
	 */
	public String getReminderIntervalText(int prio){
		int index = Arrays.asList(res.getStringArray(R.array.RemidnerIntervalValues)).indexOf(String.valueOf(getReminderInterval(prio)));
		return index==-1 ? "" : res.getStringArray(R.array.RemidnerInterval)[index];
	}
	
	/**
	 * Any exception, including a non-numeric string, falls back to 10 entries.
	 */
	public int getLastCallEntries(){
		try {
			return Integer.parseInt(sharedPref.getString(res.getString(R.string.P_PHONE_CALL_LOG_ENTRIES), "10"));
		} catch (Exception e) {
			return 10;
		}
	}
	

	public String getVersionStored(){
		return sharedPref.getString(res.getString(R.string.P_VERSION),"");
	}
	
	/**
	 * Returns 0 when no version code has been stored yet, which compares below any positive code
	 * passed to setVersionCode.
	 */
	public int getVersionCodeStored(){
		return sharedPref.getInt(res.getString(R.string.P_VERSION_CODE),0);
	}
	
	public boolean setVersionCode(int versionCode){
		editor.putInt(res.getString(R.string.P_VERSION_CODE), versionCode);
		return editor.commit();
	}
	
	
	public boolean setPrioritySetting(boolean v){
		editor.putBoolean(res.getString(R.string.P_PRIO_ACTIVE), v);
		return editor.commit();
	}

	
	public boolean setVersion(String versionToSave){
		editor.putString(res.getString(R.string.P_VERSION),versionToSave);
		return editor.commit();
	}
	
	public boolean isReminderActive(int prio){
		String prefString = "";
		switch (prio) {
		case PRIO_DEFAULT:
			prefString= res.getString(R.string.P_NOTIFICATION_REMINDER);
			break;
		case PRIO_PRIO1:
			prefString= res.getString(R.string.P_PRIO1_NOTIFICATION_REMINDER);		
			break;
		case PRIO_PRIO2:
			prefString= res.getString(R.string.P_PRIO2_NOTIFICATION_REMINDER);
			break;
		case PRIO_PRIO3:
			prefString= res.getString(R.string.P_PRIO3_NOTIFICATION_REMINDER);
			break;
		default:
			break;
		}
		return sharedPref.getBoolean(prefString, false);
	}
	
	/**
	 * Car mode overrides the plain popup switch: when the car-mode-only option is on and COLTools
	 * reports car mode, the answer is true whatever the popup key holds. In every other case the
	 * popup key decides, defaulting to false.
	 */
	public boolean isShowPopup(){
		if(isShowPopupOnlyIfInCarMode() && new COLTools(context).isInCarMode())
			return true;
		else
			return sharedPref.getBoolean(res.getString(R.string.P_POPUP), false);
	}
	
	/**
	 * When the screen-on key has never been written, its default follows isShowPopup, so it also
	 * inherits the car-mode rule.
	 */
	public  boolean isTurnScreenOn(){
		return	sharedPref.getBoolean(res.getString(R.string.P_TURN_ON_SCREEN), isShowPopup())		;
	}
	
	public boolean isSnoozeTimePicker(){
		return sharedPref.getBoolean(res.getString(R.string.P_SNOOZETIMEPICKER), true);
	}
	
	public boolean isPrioActive(){
		return sharedPref.getBoolean(res.getString(R.string.P_PRIO_ACTIVE), false);
	}
	
	public boolean isCallReminderActive(){
		return sharedPref.getBoolean(res.getString(R.string.P_PHONE_CALL_REMINDER), false);
	}
	
	public boolean isParkingCountDwonActive(){
		return sharedPref.getBoolean(res.getString(R.string.P_PARKING_COUNTDOWN), false);
	}
	
	public boolean isShortCutIcon(){
		log.i("COLPreferences", "IsShortCutIcon Active: "+sharedPref.getBoolean(res.getString(R.string.P_SHORTCUTICON), false));
		return sharedPref.getBoolean(res.getString(R.string.P_SHORTCUTICON), false);
	}
	
	/**
	 * Reads a comma-separated minute list for a spinner: 0 misc, 1 parking, 2 phone, any other
	 * code misc. Entries that are not plain integers are skipped, and the result is sorted
	 * ascending. For example "60,5,x,15" gives [5, 15, 60]; a stored empty string gives an empty
	 * list.
	 */
	public ArrayList<Integer> getSpinnerMinutes(int what){
		String key=null;
		String defaultMinutes=null;		
		ArrayList<Integer> ret=new ArrayList<Integer>();
		
		switch (what) {
		case 0:
			key=res.getString(R.string.P_MISC_SPINNER_MINUTES);
			defaultMinutes=D_SPINNER_MINUTES_MISC;
			break;
			
		case 1:
			key=res.getString(R.string.P_PARKING_SPINNER_MINUTES);
			defaultMinutes=D_SPINNER_MINUTES_PARKING;
			break;
		case 2:			
			key=res.getString(R.string.P_PHONE_SPINNER_MINUTES);
			defaultMinutes=D_SPINNER_MINUTES_PHONE;
			break;
		default:
			key=res.getString(R.string.P_MISC_SPINNER_MINUTES);
			defaultMinutes=D_SPINNER_MINUTES_MISC;
			break;
		}
		String[] str= sharedPref.getString(key, defaultMinutes).split(",");
		for (int i=0;i<str.length;i++){
			try{
				ret.add(Integer.valueOf(str[i]));
			}catch(NumberFormatException e){
				
			}
		}
		// Sorting here means setSpinnerMinute receives a list in ascending order and every later
		// save keeps that order.
		Collections.sort(ret);
		return ret;
	}

	/**
	 * Edits one spinner list in place and saves it back as a sorted comma string. oldMinute -1
	 * adds newMinute, newMinute -1 removes oldMinute, and both set replaces one value with the
	 * other.
	 */
	public int setSpinnerMinute(int what, int oldMinute, int newMinute) 
	// oldMinute: -1 if add only of newMinute
	// newMinute: -1 if remove only of oldMinute
	// Returnvalue:
	// 1: Success
	// 0: Saving failed
	// -1: Error new Minute already exists
	{
		String key="";
		String toSave=null;
		
		switch (what) {
		case 0:
			key=res.getString(R.string.P_MISC_SPINNER_MINUTES);
			break;
		case 1:
			key=res.getString(R.string.P_PARKING_SPINNER_MINUTES);
			break;
		case 2:
			key=res.getString(R.string.P_PHONE_SPINNER_MINUTES);
			break;
		default:
			break;
		}
		
		// Working on the parsed list rather than the raw string drops any unparsable entries when
		// the list is saved again.
		ArrayList<Integer> minutes = getSpinnerMinutes(what);
		
		// Adding checks for a duplicate first: with [5, 10, 15], adding 10 returns -1 and nothing
		// is written, while adding 20 saves "5,10,15,20".
		if(oldMinute==-1){
			if(minutes.contains(newMinute)){
				return -1;
			}else{
				minutes.add(newMinute);
			}
		}
		
		// oldMinute must be present: indexOf returns its position and remove(int) deletes by
		// position, so a missing value makes remove(-1) throw IndexOutOfBoundsException. Removing
		// by index also avoids remove(Object) semantics on an Integer list.
		if(newMinute==-1){
			minutes.remove(minutes.indexOf(oldMinute));			
		}
		
		// Replacement keeps the same duplicate rule as adding: [5, 10, 15] with 10 replaced by 12
		// saves "5,12,15", but replacing 10 with 15 returns -1 without writing.
		if(oldMinute!=-1 && newMinute!=-1){
			if(minutes.contains(newMinute)){
				return -1;
			}
			minutes.set(minutes.indexOf(oldMinute), newMinute);
		}
			
		// The list is re-sorted while being joined, so a replacement that moves a value out of
		// order, such as 5 becoming 20, is stored in ascending order.
		toSave=arrayListToStringDelimiter(minutes);
		editor.putString(key, toSave);
				
		return (editor.commit()?1:0);
		
	}

	public boolean setHistorySort(int code){
		editor.putInt(res.getString(R.string.P_HISTORY_SORT),code);
		return editor.commit();
	}
	
	public int getHistorySort(){
		return sharedPref.getInt(res.getString(R.string.P_HISTORY_SORT), SORT_DATE_DESC);
	}
	
	/**
	 * Sorts the caller's list in place and joins it with commas and no trailing separator: [15, 5]
	 * becomes "5,15", and an empty list becomes "".
	 */
	private String arrayListToStringDelimiter(ArrayList<Integer> minutes){
		StringBuffer string = new StringBuffer();
		Collections.sort(minutes);
		int index = 0;
		for (Integer minute:minutes){
			string.append(minute);
			if(index+1<minutes.size())
				string.append(",");

			index++;
		}
		
		return string.toString();
	}

	public boolean setLanguageChanged(boolean changed){
		editor.putBoolean(res.getString(R.string.P_LANGUAGE_CHANGED), changed);
		return editor.commit();
	}
	
	/**
	 * An empty stored code means follow the device locale; any other value is used as a bare
	 * language code, so no country or variant is applied.
	 */
	public Locale getLanguage(){
		String myLanguage = sharedPref.getString(res.getString(R.string.P_LANGUAGE), "");		
		if(myLanguage.equals(""))
			return Locale.getDefault();
		else
			return new Locale(myLanguage);	 
	}
	
	public boolean isLanguageChanged(){
		return sharedPref.getBoolean(res.getString(R.string.P_LANGUAGE_CHANGED), false);
	}
	
	/**
	 * Same fallback order as getSnoozeTime but without the zero rule: an unset int with legacy
	 * "30" gives 30, nothing stored gives -1, and an unparsable legacy string gives 60.
	 */
	public int getHistoryCleanUpDays(){
		int ret;
		try {
			ret=sharedPref.getInt(res.getString(R.string.P_CLEAN_UP_DAYS_INT), -1);
			String oldSnoozeTime = sharedPref.getString(res.getString(R.string.P_CLEAN_UP_DAYS), "");
			if(ret==-1 && oldSnoozeTime.length()>0){
				ret=Integer.parseInt(oldSnoozeTime);
			}
			
		} catch (NumberFormatException e) {
			ret =60;
		}
		return ret;				
	}
	
	/**
	 * Copies the legacy string value into the int key and commits. It returns false when there is
	 * no legacy value or it is not a number, in which case nothing is written. The legacy key is
	 * left in place, which getHistoryCleanUpDays tolerates because it reads the int first.
	 */
	public boolean convertHistoryCleanUpDaysFromOldToNew(){
		try {

			String oldSnoozeTime = sharedPref.getString(res.getString(R.string.P_CLEAN_UP_DAYS), "");
			if(oldSnoozeTime.length()>0){
				Log.i(TAG, "Migrated P_CLEAN_UP_DAYS String "+oldSnoozeTime+"!");
				editor.putInt(context.getString(R.string.P_CLEAN_UP_DAYS_INT), Integer.parseInt(oldSnoozeTime));
				return editor.commit();
			}else{
				return false;
			}
			
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Same migration as convertHistoryCleanUpDaysFromOldToNew, applied to the snooze time;
	 * afterwards getSnoozeTime reads the int key and no longer reaches the legacy branch.
	 */
	public boolean convertSnoozeTimeFromOldToNew(){
		try {

			String oldSnoozeTime = sharedPref.getString(res.getString(R.string.P_SNOOZETIME), "");
			if(oldSnoozeTime.length()>0){
				Log.i(TAG, "Migrated P_SNOOZETIME String "+oldSnoozeTime+"!");
				editor.putInt(context.getString(R.string.P_SNOOZETIME_INT), Integer.parseInt(oldSnoozeTime));
				return editor.commit();
			}else{
				return false;
			}
			
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Unlike the other per-priority getters, the key starts as the default-priority key, so an
	 * unrecognised priority still reads a real key instead of falling through with none.
	 */
	public boolean isSoundAlways(int prio){
		String prefString = res.getString(R.string.P_SOUND_ALWAYS);
		switch (prio) {
		case PRIO_DEFAULT:
			prefString= res.getString(R.string.P_SOUND_ALWAYS);
			break;
		case PRIO_PRIO1:
			prefString= res.getString(R.string.P_PRIO1_SOUND_ALWAYS);		
			break;
		case PRIO_PRIO2:
			prefString= res.getString(R.string.P_PRIO2_SOUND_ALWAYS);
			break;
		case PRIO_PRIO3:
			prefString= res.getString(R.string.P_PRIO3_SOUND_ALWAYS);
			break;
		default:
			break;
		}
		return sharedPref.getBoolean(prefString, false);
	}
	
	public boolean isParkingPreAlarm(){
		return sharedPref.getBoolean(res.getString(R.string.P_PARKING_PREALARM), false);
	}
	
	/**
	 * Stored as a string with default "10"; a non-numeric value also gives 10.
	 */
	public int getParkingPreAlarmMinutes(){
		int ret;
		try {
			ret = Integer.parseInt(sharedPref.getString(res.getString(R.string.P_PARKING_PREALARM_MINUTES), "10"));
		} catch (NumberFormatException e) {
			ret=10;
		}
				
		 return ret;
	}
	
	/**
	 * Each scene has its own key and default size: widget header and text 11, widget date-time 8,
	 * dialog type 16, dialog date-time and repeat 12, reminder text 18, snooze title 20, active
	 * note 18, active date-time 12. A scene code without a case returns the initial 11.
	 */
	public int getFontSize(int szene){
		int ret=11;
		switch (szene) {
		case WIDGET_HEADER:
			try {
				ret = sharedPref.getInt(res.getString(R.string.P_FONTSIZE_WIDGET_HEADER),11);
			} catch (NumberFormatException e) {
				ret=11;
			}
			break;
		case WIDGET_TEXT:
			try {
				ret = sharedPref.getInt(res.getString(R.string.P_FONTSIZE_WIDGET_TEXT),11);
			} catch (NumberFormatException e) {
				ret=11;
			}
			break;
		case WIDGET_DATE_TIME:
			ret=8;
			try {
				ret = sharedPref.getInt(res.getString(R.string.P_FONTSIZE_WIDGET_DATE_TIME),8);
			} catch (NumberFormatException e) {
				ret=8;
			}
			break;
		case DIALOG_TYPE:
			ret=16;
			try {
				ret = sharedPref.getInt(res.getString(R.string.P_FONTSIZE_DIALOG_TYPE),16);
			} catch (NumberFormatException e) {
				ret=16;
			}
			break;
		case DIALOG_DATE_TIME:
			ret=12;
			try {
				ret = sharedPref.getInt(res.getString(R.string.P_FONTSIZE_DIALOG_DATE_TIME),12);
			} catch (NumberFormatException e) {
				ret=12;
			}
			break;
		case DIALOG_REPEAT:
			ret=12;
			try {
				ret = sharedPref.getInt(res.getString(R.string.P_FONTSIZE_DIALOG_REPEAT),12);
			} catch (NumberFormatException e) {
				ret=12;
			}
			break;			
		case DIALOG_REMINDER_TEXT:
			ret=18;
			try {
				ret = sharedPref.getInt(res.getString(R.string.P_FONTSIZE_DIALOG_REMINDERTEXT),18);
			} catch (NumberFormatException e) {
				ret=18;
			}
			break;
		case DIALOG_SNOOZE_TITLE:
			ret=20;
			try {
				ret = sharedPref.getInt(res.getString(R.string.P_FONTSIZE_DIALOG_SNOOZE_TITLE),20);
			} catch (NumberFormatException e) {
				ret=20;
			}
			break;
		case ACTIVE_REMINDERS_NOTE:
			ret=18;
			try {
				ret = sharedPref.getInt(res.getString(R.string.P_FONTSIZE_ACTIVE_REMINDERS_NOTE),18);
			} catch (NumberFormatException e) {
				ret=18;
			}
			break;	
		case ACTIVE_REMINDERS_DATETIME:
			ret=12;
			try {
				ret = sharedPref.getInt(res.getString(R.string.P_FONTSIZE_ACTIVE_REMINDERS_DATETIME),12);
			} catch (NumberFormatException e) {
				ret=12;
			}
			break;			
		}
		return ret;
	}
	
	/**
	 * Writes the size under the key for the given scene. A code with no case here puts nothing,
	 * and the commit that follows still runs and returns its result.
	 */
	public boolean setFontSize(int szene, int size){
		switch (szene) {
		case WIDGET_HEADER:
			editor.putInt(res.getString(R.string.P_FONTSIZE_WIDGET_HEADER), size);
			break;
		case WIDGET_TEXT:
			editor.putInt(res.getString(R.string.P_FONTSIZE_WIDGET_TEXT), size);		
			break;
		case WIDGET_DATE_TIME:
			editor.putInt(res.getString(R.string.P_FONTSIZE_WIDGET_DATE_TIME), size);		
			break;
		case DIALOG_TYPE:
			editor.putInt(res.getString(R.string.P_FONTSIZE_DIALOG_TYPE), size);		
			break;
		case DIALOG_DATE_TIME:
			editor.putInt(res.getString(R.string.P_FONTSIZE_DIALOG_DATE_TIME), size);		
			break;
		case DIALOG_REPEAT:
			editor.putInt(res.getString(R.string.P_FONTSIZE_DIALOG_REPEAT), size);		
			break;
		case DIALOG_REMINDER_TEXT:
			editor.putInt(res.getString(R.string.P_FONTSIZE_DIALOG_REMINDERTEXT), size);		
			break;		
		case ACTIVE_REMINDERS_NOTE:
			editor.putInt(res.getString(R.string.P_FONTSIZE_ACTIVE_REMINDERS_NOTE), size);		
			break;		
		case ACTIVE_REMINDERS_DATETIME:
			editor.putInt(res.getString(R.string.P_FONTSIZE_ACTIVE_REMINDERS_DATETIME), size);		
			break;			
		}
		return editor.commit();		
	}	
	
	/**
	 * Only the two active-reminder scenes and the note input have colour keys. The stored value is
	 * an int colour, which getFontTextColor reads back with a theme-derived default.
	 */
	public boolean setFontTextColor(int szene, int color)
	{
		switch (szene) {	
		case ACTIVE_REMINDERS_NOTE:
			editor.putInt(res.getString(R.string.P_FONTTEXTCOLOR_ACTIVE_REMINDERS_NOTE), color);		
			break;		
		case ACTIVE_REMINDERS_DATETIME:
			editor.putInt(res.getString(R.string.P_FONTTEXTCOLOR_ACTIVE_REMINDERS_DATETIME), color);		
			break;		
		case REMINDER_NOTE_INPUT:
			editor.putInt(context.getString(R.string.P_FONTCOLOR_REMINDER_TEXT), color);		
			break;		
		}
		return editor.commit();		
	}
	
	/**
	 * Resolves three default colours from the current theme: textColorPrimary,
	 * listViewTextColorSmall and noteText. A stored colour for the scene wins over them. Each
	 * attribute is resolved on its own, so one missing attribute does not affect the others, and
	 * an attribute that does not resolve leaves its default at 0.
	 */
	public int getFontTextColor(int szene){
		int addReminderDefaultText =0;
		int activeReminderDateTimeDefaultText = 0;
		int activeReminderNoteDefaultText =0;
		TypedValue value = new TypedValue();

		try{			
		    // The resolved value is passed to obtainStyledAttributes as a style resource and the
		    // colour is read from index 0; -1 is the fallback when that entry holds no colour.
		    if (context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
		        final TypedArray arr = context.obtainStyledAttributes(value.data, new int[] {
		           android.R.attr.textColorPrimary });
		        addReminderDefaultText = arr.getColor(0, -1);
		        arr.recycle();
		    }
		}catch(Resources.NotFoundException e){      
			Log.e(TAG, "getFontTextColor Exception on textColorPrimary", e);		
			// If lookup throws, whatever the TypedValue holds at that point becomes the default.
			addReminderDefaultText = value.data;
		}


		try{
		    value = new TypedValue();
		    if (context.getTheme().resolveAttribute(R.attr.listViewTextColorSmall, value, true)) {
		        final TypedArray arr = context.obtainStyledAttributes(value.data, new int[] {
		                R.attr.listViewTextColorSmall });
		        activeReminderDateTimeDefaultText = arr.getColor(0, -1);
		        arr.recycle();		                   
		    }
		}catch(Resources.NotFoundException e){
			Log.e(TAG, "getFontTextColor Exception on listViewTextColorSmall", e);		
			activeReminderDateTimeDefaultText = value.data;
		}

		try{
		    value = new TypedValue();
		    if (context.getTheme().resolveAttribute(R.attr.noteText, value, true)) {
		        final TypedArray arr = context.obtainStyledAttributes(value.data, new int[] {
		                R.attr.noteText });
		        activeReminderNoteDefaultText = arr.getColor(0, -1);
		        arr.recycle();		                   
		    }
		}catch(Resources.NotFoundException e){
			Log.e(TAG, "getFontTextColor Exception on listViewTextColorSmall", e);		
			activeReminderNoteDefaultText = value.data;
		}
		
		
		// ACTIVE_REMINDERS_NOTE falls back to the primary text colour, ACTIVE_REMINDERS_DATETIME
		// to the small list text colour, and REMINDER_NOTE_INPUT to the note text colour. Any
		// other scene skips the stored values and gets the primary colour below.
		switch (szene) {
		case ACTIVE_REMINDERS_NOTE:
			try {
				return sharedPref.getInt(res.getString(R.string.P_FONTTEXTCOLOR_ACTIVE_REMINDERS_NOTE),addReminderDefaultText);
			} catch (NumberFormatException e) {
				return addReminderDefaultText;
			}
		case ACTIVE_REMINDERS_DATETIME:
			try {
				return sharedPref.getInt(res.getString(R.string.P_FONTTEXTCOLOR_ACTIVE_REMINDERS_DATETIME),activeReminderDateTimeDefaultText);
			} catch (NumberFormatException  e) {
				return activeReminderDateTimeDefaultText;
			}	
		case REMINDER_NOTE_INPUT:
			try {
				return sharedPref.getInt(res.getString(R.string.P_FONTCOLOR_REMINDER_TEXT),activeReminderNoteDefaultText);
			} catch (NumberFormatException  e) {
				return activeReminderNoteDefaultText;
			}
		}
		return addReminderDefaultText;		
	}
	
    /**
     * Only the two active-reminder scenes store a typeface code; anything else, and any unset key,
     * gives 0.
     */
    public int getFontTypeFace(int szene){
		switch (szene) {
		case ACTIVE_REMINDERS_NOTE:
			return sharedPref.getInt(res.getString(R.string.P_FONTTYPEFACE_ACTIVE_REMINDERS_NOTE),0);
		case ACTIVE_REMINDERS_DATETIME:
			return sharedPref.getInt(res.getString(R.string.P_FONTTYPEFACE_ACTIVE_REMINDERS_DATETIME),0);
		}
		return 0;		
	}
	
	public boolean setFontTypeFace(int szene, int typeFace){
		switch (szene) {
		case ACTIVE_REMINDERS_NOTE:
			editor.putInt(res.getString(R.string.P_FONTTYPEFACE_ACTIVE_REMINDERS_NOTE), typeFace);
			break;
		case ACTIVE_REMINDERS_DATETIME:
			editor.putInt(res.getString(R.string.P_FONTTYPEFACE_ACTIVE_REMINDERS_DATETIME), typeFace);
			break;
		}
		return editor.commit();
	}
	
    /**
     * Removing the keys rather than writing defaults makes the getters fall back to theme colours
     * and typeface 0. The two active-reminder scenes also lose their typeface; the note input
     * clears only its colour.
     */
    public boolean clearFontTextColorToDefault(int Szene){
        switch (Szene) {
            case ACTIVE_REMINDERS_NOTE:
                editor.remove(res.getString(R.string.P_FONTTEXTCOLOR_ACTIVE_REMINDERS_NOTE));
                editor.remove(res.getString(R.string.P_FONTTYPEFACE_ACTIVE_REMINDERS_NOTE));
                break;
            case ACTIVE_REMINDERS_DATETIME:
                editor.remove(res.getString(R.string.P_FONTTEXTCOLOR_ACTIVE_REMINDERS_DATETIME));
                editor.remove(res.getString(R.string.P_FONTTYPEFACE_ACTIVE_REMINDERS_DATETIME));
                break;
            case REMINDER_NOTE_INPUT:
                editor.remove(res.getString(R.string.P_FONTCOLOR_REMINDER_TEXT));
                break;
            }
            return editor.commit();
    }

    /**
     * Only the two active-reminder sizes are removed, so getFontSize returns 18 and 12 for them
     * again while the widget and dialog sizes are left alone.
     */
    public boolean clearFontSizeToDefault(){
        editor.remove(res.getString(R.string.P_FONTSIZE_ACTIVE_REMINDERS_NOTE));
        editor.remove(res.getString(R.string.P_FONTSIZE_ACTIVE_REMINDERS_DATETIME));
        return editor.commit();
    }
	
	public boolean isKeyboardOnFirstStart(){
		return sharedPref.getBoolean(res.getString(R.string.P_KEYBOARD_POPUP),true);
	}
	
	/**
	 * Keys are built from a fixed prefix plus the priority number, so priority 2 reads keys ending
	 * in "_2". Defaults here are 1000 repeats, 100 length and 100 pause; an unknown selector
	 * returns -1.
	 */
	public int getVibrationPattern(int prio,int what){
		int ret=-1;
		switch (what) {
		case VIBRATION_PATTERN_REPEAT_COUNT:
			try {
				ret = sharedPref.getInt("preference_vibration_pattern_repeat_count_"+String.valueOf(prio),1000);
			} catch (NumberFormatException e) {
				ret=1000;
			}
			break;
		case VIBRATION_PATTERN_LENGTH:
			ret=100;
			try {
				ret = sharedPref.getInt("preference_vibration_pattern_length_"+String.valueOf(prio),100);
			} catch (NumberFormatException e) {
				ret=100;
			}
			break;
		case VIBRATION_PATTERN_PAUSE:
			ret=100;
			try {
				ret = sharedPref.getInt("preference_vibration_pattern_pause_"+String.valueOf(prio),100);
			} catch (NumberFormatException e) {
				ret=100;
			}
			break;
		}
		return ret;
	}
	
	/**
	 * Builds a one-line summary such as "5 x 1000 ms <length> / 1000 ms <pause>" using localised
	 * words. Its defaults, 5, 1000 and 1000, differ from the two-argument overload, so an unset
	 * pattern reads differently in the two places.
	 */
	public String getVibrationPattern(int prio){
		int repeat, length, pause;
		repeat=sharedPref.getInt("preference_vibration_pattern_repeat_count_"+String.valueOf(prio),5);
		length=sharedPref.getInt("preference_vibration_pattern_length_"+String.valueOf(prio),1000);
		pause=sharedPref.getInt("preference_vibration_pattern_pause_"+String.valueOf(prio),1000);
		return repeat+" x "+length+" ms "+context.getString(R.string.length)+" / "+pause+" ms "+context.getString(R.string.pause);
	}
	
	/**
	 * Writes to the same prefix-plus-priority keys the getters read. An unknown selector puts
	 * nothing but still commits.
	 */
	public boolean setVibrationPattern(int prio, int what, int value){
		switch (what) {
		case VIBRATION_PATTERN_REPEAT_COUNT:
			editor.putInt("preference_vibration_pattern_repeat_count_"+String.valueOf(prio), value);
			break;
		case VIBRATION_PATTERN_LENGTH:
			editor.putInt("preference_vibration_pattern_length_"+String.valueOf(prio), value);
			break;
		case VIBRATION_PATTERN_PAUSE:
			editor.putInt("preference_vibration_pattern_pause_"+String.valueOf(prio), value);
			break;
		}
		return editor.commit();
	}
	
	public boolean isVibrationPattern(int prio){
		return sharedPref.getBoolean("preference_vibration_pattern_"+String.valueOf(prio), false);
	}
	
	/**
	 * With night mode on, the current time is tested against the stored start and end through
	 * COLDate.isBetweenTime. If either bound was never saved, its getter defaults to the current
	 * time.
	 */
	private int checkNightMode(){
        if(!isNightModeEnabled()){
            return NIGHT_MODE_OFF;
        }else{
            if(COLDate.isBetweenTime(Calendar.getInstance().getTimeInMillis(), getNightModeStartTime(), getNightModeEndTime())){
                return NIGHT_MODE_ACTIVE;
            }else{
                return NIGHT_MODE_INACTIVE;
            }
        }
	}
	
	/**
	 * Resolves the activity theme from the stored code and night mode. Light choices switch to
	 * dark only while night mode is ACTIVE; dark choices switch to light only while it is
	 * INACTIVE; with night mode OFF the stored choice holds. For example, a stored "1" (green
	 * dark) with night mode on but outside the window gives the light green theme.
	 */
	public int getTheme(){
		int result = R.style.Theme_Material_Light_Green;
        int nightMode = checkNightMode();
		// The stored code must be a numeric string, or Integer.valueOf throws
		// NumberFormatException; an unknown number keeps the light green default set above.
		switch(Integer.valueOf(sharedPref.getString(context.getString(R.string.P_THEME), "0"))){
		case THEME_GREEN_LIGHT:
            if(nightMode == NIGHT_MODE_ACTIVE){
                result = R.style.Theme_Material_Dark_Green;
            }else{
			    result = R.style.Theme_Material_Light_Green;
            }
			break;
		case THEME_GREEN_DARK:
            if(nightMode == NIGHT_MODE_INACTIVE){
                result = R.style.Theme_Material_Light_Green;
            }else{
			    result = R.style.Theme_Material_Dark_Green;
            }
			break;
		case THEME_HOLO_LIGHT:
            if(nightMode == NIGHT_MODE_ACTIVE){
                result = R.style.Theme_Material_Dark;
            }else{
                result = R.style.Theme_Material_Light;
            }
			break;
		case THEME_HOLO_DARK:
            if(nightMode == NIGHT_MODE_INACTIVE){
                result = R.style.Theme_Material_Light;
            }else{
                result = R.style.Theme_Material_Dark;
            }
			break;
		}
		return result;
	}
	
	/**
	 * Same selection rules as getTheme, mapped onto the matching dialog styles.
	 */
	public int getThemeDialog(){
		int result = R.style.Theme_COLDialog_Material_Light_Green;
		
        int nightMode = checkNightMode();
		switch(Integer.valueOf(sharedPref.getString(context.getString(R.string.P_THEME), "0"))){
		case THEME_GREEN_LIGHT:
            if(nightMode == NIGHT_MODE_ACTIVE){
                result = R.style.Theme_COLDialog_Material_Dark_Green;
            }else{
			    result = R.style.Theme_COLDialog_Material_Light_Green;
            }
			break;
		case THEME_GREEN_DARK:
            if(nightMode == NIGHT_MODE_INACTIVE){
                result = R.style.Theme_COLDialog_Material_Light_Green;
            }else{
			    result = R.style.Theme_COLDialog_Material_Dark_Green;
            }
			break;
		case THEME_HOLO_LIGHT:
            if(nightMode == NIGHT_MODE_ACTIVE){
                result = R.style.Theme_COLDialog_Material_Dark;
            }else{
			    result = R.style.Theme_COLDialog_Material_Light;
            }
			break;
		case THEME_HOLO_DARK:
            if(nightMode == NIGHT_MODE_INACTIVE){
                result = R.style.Theme_COLDialog_Material_Light;
            }else{
			    result = R.style.Theme_COLDialog_Material_Dark;
            }
			break;
		}
		return result;
	}
	
	/**
	 * Same mapping as getTheme, but the theme code is read from a caller-given key, so a separate
	 * theme setting can be resolved with the shared night-mode rules.
	 */
	public int getTheme(String key){
		int result = R.style.Theme_Material_Light_Green;
		
        int nightMode = checkNightMode();
		switch(Integer.valueOf(sharedPref.getString(key, "0"))){
		case THEME_GREEN_LIGHT:
            if(nightMode == NIGHT_MODE_ACTIVE){
                result = R.style.Theme_Material_Dark_Green;
            }else{
			    result = R.style.Theme_Material_Light_Green;
            }
			break;
		case THEME_GREEN_DARK:
            if(nightMode == NIGHT_MODE_INACTIVE){
                result = R.style.Theme_Material_Light_Green;
            }else{
			    result = R.style.Theme_Material_Dark_Green;
            }
			break;
		case THEME_HOLO_LIGHT:
            if(nightMode == NIGHT_MODE_ACTIVE){
                result = R.style.Theme_Material_Dark;
            }else{
                result = R.style.Theme_Material_Light;
            }
			break;
		case THEME_HOLO_DARK:
            if(nightMode == NIGHT_MODE_INACTIVE){
                result = R.style.Theme_Material_Light;
            }else{
                result = R.style.Theme_Material_Dark;
            }
			break;
		}
		return result;
	}
	
	/**
	 * Both the green and the holo codes map onto the same two alert styles, so only the light or
	 * dark outcome of the night-mode rule matters here.
	 */
	public int getThemeAlertDialog(){
		int result = R.style.Theme_AppCompat_Light_Dialog_Alert;
		
        int nightMode = checkNightMode();
		switch(Integer.valueOf(sharedPref.getString(context.getString(R.string.P_THEME), "0"))){
		case THEME_GREEN_LIGHT:
            if(nightMode == NIGHT_MODE_ACTIVE){
                result = R.style.Theme_AppCompat_Dialog_Alert;
            }else{
			    result = R.style.Theme_AppCompat_Light_Dialog_Alert;
            }
			break;
		case THEME_GREEN_DARK:
            if(nightMode == NIGHT_MODE_INACTIVE){
                result = R.style.Theme_AppCompat_Light_Dialog_Alert;
            }else{
			    result = R.style.Theme_AppCompat_Dialog_Alert;
            }
			break;
		case THEME_HOLO_LIGHT:
            if(nightMode == NIGHT_MODE_ACTIVE){
                result = R.style.Theme_AppCompat_Dialog_Alert;
            }else{
                result = R.style.Theme_AppCompat_Light_Dialog_Alert;
            }
			break;
		case THEME_HOLO_DARK:
            if(nightMode == NIGHT_MODE_INACTIVE){
                result = R.style.Theme_AppCompat_Light_Dialog_Alert;
            }else{
                result = R.style.Theme_AppCompat_Dialog_Alert;
            }
			break;
		}
		return result;
	}
	
	/**
	 * Picks the light or dark dialog background colour by the same rules as the theme getters and
	 * resolves it to an ARGB int.
	 */
	public int getAlertDialogBackgroundColor(){		
		int result = R.color.material_light_background_dialog;
		
        int nightMode = checkNightMode();
        switch (Integer.valueOf(sharedPref.getString(context.getString(R.string.P_THEME), "0"))) {
        case THEME_GREEN_LIGHT:
            if (nightMode == NIGHT_MODE_ACTIVE) {
                result = R.color.material_dark_background_dialog;
            } else {
                result = R.color.material_light_background_dialog;
            }
            break;
        case THEME_GREEN_DARK:
            if (nightMode == NIGHT_MODE_INACTIVE) {
                result = R.color.material_light_background_dialog;
            } else {
                result = R.color.material_dark_background_dialog;
            }
            break;
        case THEME_HOLO_LIGHT:
            if (nightMode == NIGHT_MODE_ACTIVE) {
                result = R.color.material_dark_background_dialog;
            } else {
                result = R.color.material_light_background_dialog;
            }
            break;
        case THEME_HOLO_DARK:
            if (nightMode == NIGHT_MODE_INACTIVE) {
                result = R.color.material_light_background_dialog;
            } else {
                result = R.color.material_dark_background_dialog;
            }
            break;
        }
        // From API 23 the colour is resolved against the context theme; older releases use the
        // single-argument getColor.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            return res.getColor(result, context.getTheme());
        }else{
            return res.getColor(result);
        }
	}
	
	/**
	 * The start day is stored as a numeric string with default "0"; a non-numeric value throws
	 * NumberFormatException.
	 */
	public int getFirstDayOfWeek(){
		return Integer.valueOf(sharedPref.getString(context.getString(R.string.P_START_DAY_OF_WEEK), "0"));
	}
	
	/**
	 * Key and secret are written in one commit, so both are stored together or neither is;
	 * clearDropBoxKeys removes them the same way.
	 */
	public boolean setDropBoxKeys(String key, String secret){
		editor.putString(context.getString(R.string.P_DROPBOX_KEY), key);
		editor.putString(context.getString(R.string.P_DROPBOX_SECRET), secret);
		return editor.commit();
	}
	
	/**
	 * Signed in means a non-empty key is stored; the secret is not checked.
	 */
	public boolean isDropBoxSignedIn(){
		return !String.valueOf(sharedPref.getString(context.getString(R.string.P_DROPBOX_KEY), "")).equals("");
	}
	
	public boolean isDropBoxEnabled(){
		return sharedPref.getBoolean(context.getString(R.string.P_DROPBOX_ENABLED), false);
	}
	
	public boolean clearDropBoxKeys(){
		editor.remove(context.getString(R.string.P_DROPBOX_KEY));
		editor.remove(context.getString(R.string.P_DROPBOX_SECRET));
		return editor.commit();
	}
	
	public String getDropBoxKey(){
		return sharedPref.getString(context.getString(R.string.P_DROPBOX_KEY), "");
	}
	
	public String getDropBoxSecret(){
		return sharedPref.getString(context.getString(R.string.P_DROPBOX_SECRET), "");
	}	
		
	public boolean isGoogleDriveEnabled(){
		return sharedPref.getBoolean(context.getString(R.string.P_GOOGLE_DRIVE_ENABLED), false);
	}
	
	/**
	 * apply writes to disk in the background and returns nothing, unlike the commit-based setters,
	 * so callers get no success flag.
	 */
	public void setGoogleDriveEnabled(boolean enabled){
		editor.putBoolean(context.getString(R.string.P_GOOGLE_DRIVE_ENABLED), enabled);
		editor.apply();
	}
	
	public void setGoogleDriveAutomaticUploadEnabled(boolean enabled){
		editor.putBoolean(context.getString(R.string.P_AUTOMATIC_UPLOAD), enabled);		
		editor.apply();
	}
	
	public void setGoogleDriveAutomaticUploadOnlyWlan(boolean onlyWlan){
		editor.putBoolean(context.getString(R.string.P_AUTOMATIC_UPLOAD_ONLY_WLAN), onlyWlan);		
		editor.apply();
	}	
	
	public void setFirstRun(boolean firstRun){
		editor.putBoolean(context.getString(R.string.P_FIRST_RUN), firstRun);
		editor.apply();
	}
	
	public boolean isFirstRun(){
		return sharedPref.getBoolean(context.getString(R.string.P_FIRST_RUN), true);
	}
	
	public boolean isAutomaticBackup(){
		return sharedPref.getBoolean(context.getString(R.string.P_AUTOMATIC_BACKUP), false);
	}
	
	/**
	 * Only the two backup types have keys here; any other code, including
	 * DATA_CHANGED_TYPE_DASHCLOCK, returns false.
	 */
	public boolean isDataChanged(int type){
		boolean ret=false;
		switch (type) {
		case DATA_CHANGED_TYPE_BACKUP:
			ret = sharedPref.getBoolean(context.getString(R.string.P_DATA_CHANGED_BACKUP), false);
			break;
		case DATA_CHANGED_TYPE_BACKUP_ONLINE:
			ret = sharedPref.getBoolean(context.getString(R.string.P_DATA_CHANGED_BACKUP_ONLINE), false);
			break;
		}
		return ret;
	}
	
	/**
	 * An unsupported type is logged and nothing is written or committed.
	 */
	public void setDataChanged(boolean changed, int type){		
		switch (type) {
		case DATA_CHANGED_TYPE_BACKUP:
			editor.putBoolean(context.getString(R.string.P_DATA_CHANGED_BACKUP), changed);
			editor.commit();
			break;
		case DATA_CHANGED_TYPE_BACKUP_ONLINE:
			editor.putBoolean(context.getString(R.string.P_DATA_CHANGED_BACKUP_ONLINE), changed);
			editor.commit();
			break;
		default:
			log.e(TAG, "Not supported type - "+type);
		}
	}
	
	
	/**
	 * Marks or clears all three change flags at once. When marking a change while online storage
	 * and automatic upload are enabled with a frequency of "0", a one-off upload is started as
	 * well.
	 */
	public void setDataChanged(boolean changed){
		COLPreferences pref = new COLPreferences(context);
		// The separate instance reads the same default preferences, so its answers match this
		// object's.
		if(pref.isGoogleDriveEnabled() && pref.isAutomaticUpload() && pref.getAutomaticUploadFrequency().equals("0") && changed)
			new COLTools(context).startUploadTaskOneOff();
		// The three flags are committed in one step, so none of the backup, online backup and
		// dashclock flags can disagree after this call.
		editor.putBoolean(context.getString(R.string.P_DATA_CHANGED_BACKUP), changed);	
		editor.putBoolean(context.getString(R.string.P_DATA_CHANGED_BACKUP_ONLINE), changed);	
		editor.putBoolean(context.getString(R.string.P_DATA_CHANGED_DASHCLOCK), changed);
		editor.commit();
	}

	
	public boolean isDebugLogOn(){
		return sharedPref.getBoolean(context.getString(R.string.P_DEBUG), false);
	}
	
	public boolean showWeekNumber(){
		return sharedPref.getBoolean(context.getString(R.string.P_SHOWWEEKNUMBER), true);
	}
	
	public void setShowWeekNumber(boolean showWeekNumber){
		editor.putBoolean(context.getString(R.string.P_SHOWWEEKNUMBER), showWeekNumber);
		editor.commit();
	}
	
	public boolean isGroupNotificatonEnabled(){
		return sharedPref.getBoolean(context.getString(R.string.P_GROUP_NOTIFICATIONS), false);
	}
	
	/**
	 * The type is stored as a numeric string and defaults to 7 for every priority; an unknown
	 * priority returns 7 without reading preferences.
	 */
	public int getRingToneTypePreference(int type){
		int ret =7;
		String def = String.valueOf(7);
		switch (type) {
		case PRIO_DEFAULT:
			ret = Integer.valueOf(sharedPref.getString(context.getString(R.string.P_RINGTONE_TYPE), def));
			break;
		case PRIO_PRIO1:
			ret = Integer.valueOf(sharedPref.getString(context.getString(R.string.P_PRIO1_RINGTONE_TYPE), def));
			break;	
		case PRIO_PRIO2:
			ret = Integer.valueOf(sharedPref.getString(context.getString(R.string.P_PRIO2_RINGTONE_TYPE), def));
			break;
		case PRIO_PRIO3:
			ret = Integer.valueOf(sharedPref.getString(context.getString(R.string.P_PRIO3_RINGTONE_TYPE), def));
			break;
		default:
			break;
		}
		return ret;
	}
	
	public int getDashClockExtensionDisplaySetting(){
		return Integer.valueOf(sharedPref.getString("pref_dashClockDisplay", "0"));
	}

    /**
     * With nothing saved, the widget shows categories "0", "1", "2" and "5". The set returned by
     * getStringSet belongs to SharedPreferences and should not be modified.
     */
    public Set<String> getWidgetCategoriesToShow(){
        Set<String> def = new HashSet<String>();
        def.add("0");
        def.add("1");
        def.add("2");
        def.add("5");
        return sharedPref.getStringSet(context.getString(R.string.P_WIDGET_AR_TYPES_TO_SHOW), def);
    }

    public boolean showWidgetOnlyTodayReminders(){
        return sharedPref.getBoolean(context.getString(R.string.P_WIDGET_AR_ONLY_TODAY), false);
    }

    public boolean showPrioritiesOnWidget(){
        return sharedPref.getBoolean(context.getString(R.string.P_WIDGET_AR_SHOW_PRIO), true);
    }

    public boolean showContactImagesOnWidget(){
        return sharedPref.getBoolean(context.getString(R.string.P_WIDGET_AR_SHOW_CONTACT_IMAGE), true);
    }

    public boolean setBirthdayDefaultReminderTime(long time){
        editor.putLong(context.getString(R.string.P_BIRTHDAY_DEFAULT_REMINDER_TIME), time);
        return editor.commit();
    }

    /**
     * Until a time is saved, the default is the moment of the call, so repeated reads return
     * different values.
     */
    public long getBirthdayDefaultReminderTime(){
        return sharedPref.getLong(context.getString(R.string.P_BIRTHDAY_DEFAULT_REMINDER_TIME), Calendar.getInstance().getTimeInMillis());
    }

    public boolean setBirthdayPreAlarmBeforeDays(int days) {
        editor.putInt(context.getString(R.string.P_BIRTHDAY_HOW_MANY_DAYS_BEFORE), days);
        return editor.commit();
    }

    public int getBirthdayPrealarmBeforeDays(){
        return sharedPref.getInt(context.getString(R.string.P_BIRTHDAY_HOW_MANY_DAYS_BEFORE), 7);
    }

    public boolean isBirthdayPreAlarm(){
        return sharedPref.getBoolean(context.getString(R.string.P_BIRTHDAY_PREALARM), false);
    }

    public boolean showOldCalendarPicker(){
        return sharedPref.getBoolean(context.getString(R.string.P_SHOW_OLD_CALENDAR_PICKER), false);
    }

    public boolean showIranCalendarPicker(){
        return sharedPref.getBoolean(context.getString(R.string.P_SHOW_IRAN_CALENDAR_PICKER), false);
    }

    public boolean showNativeTimePicker(){
        return sharedPref.getBoolean(context.getString(R.string.P_SHOW_OLD_TIME_PICKER), false);
    }

    public boolean showNativeCalendarPicker(){
        return sharedPref.getBoolean(context.getString(R.string.P_SHOW_NATIVE_CALENDAR_PICKER), false);
    }

    /**
     * "System" selects the platform's locale date format, cast to SimpleDateFormat; any other
     * stored string is applied as a pattern, and an invalid pattern makes applyPattern throw
     * IllegalArgumentException.
     */
    public SimpleDateFormat getDateFormat(){
        String format = sharedPref.getString(context.getString(R.string.P_DATE_FORMAT), "System");
        SimpleDateFormat ret;

        if(format.equals("System")){
            ret = (SimpleDateFormat)DateFormat.getDateFormat(context);
        }else{
            ret = new SimpleDateFormat();
            ret.applyPattern(format);
        }

        return ret;
    }

    /**
     * Until the user saves a choice, the default follows the system 24-hour setting.
     */
    public boolean is24Hour(){
        return sharedPref.getBoolean(context.getString(R.string.P_TIME_FORMAT), DateFormat.is24HourFormat(context));
    }

    public String getExternalSDCardPath(){
        return sharedPref.getString(context.getString(R.string.P_SD_CARD_PATH), "");
    }

    public boolean setExternalSDCardPath(String sdCardPath){
        editor.putString(context.getString(R.string.P_SD_CARD_PATH), sdCardPath);
        return editor.commit();
    }

    /**
     * Defaults to SD_CARD_INTERNAL ("0"); setSDCardSelection stores whichever string it is given.
     */
    public String getSDCardSelection(){
        return sharedPref.getString(context.getString(R.string.P_SD_CARD_SELECTION), SD_CARD_INTERNAL);
    }

    public boolean setSDCardSelection(String selection){
        editor.putString(context.getString(R.string.P_SD_CARD_SELECTION), selection);
        return editor.commit();
    }


    /**
     * Locations are stored as one string joined with "§". Since split drops trailing empty
     * strings, "Home§Work" gives ["Home", "Work"], while an empty stored value gives a one-element
     * list holding an empty string.
     */
    public ArrayList<String> getLastSelectedLocations() {
        String str = sharedPref.getString(context.getString(R.string.P_LAST_LOCATIONS), "");
        String[] parts = str.split("§");
        ArrayList<String> list = new ArrayList<String>(parts.length);
        Collections.addAll(list, parts);
        return list;
    }

    /**
     * Adds a location if it is not already present; a duplicate returns true without writing. With
     * six entries stored, the first entry is replaced instead of growing the list.
     */
    public boolean addLastSelectedLocation(String location) {
        ArrayList<String> locations = getLastSelectedLocations();
        if(!locations.contains(location)) {
            if(locations.size() == 6) {
                locations.set(0, location);
            } else {
                locations.add(location);
            }

            // Separators go only between non-empty prefixes, so the empty placeholder from an
            // empty store vanishes: [""] plus "Park" joins to "Park", and the next read returns
            // ["Park"].
            StringBuffer buf = new StringBuffer(12);

            for (String loc: locations) {
                if(buf.length() > 0)
                    buf.append("§");
                buf.append(loc);
            }
            editor.putString(context.getString(R.string.P_LAST_LOCATIONS), buf.toString());
            return editor.commit();
        }   else {
            return true;
        }
    }

    /**
     * Entries are kept as "name" or "name@address". An existing entry whose text equals name or
     * starts with "name@" is replaced, for example "Home@x" becomes "Home@y". A new name is stored
     * with its address when one is given, or as the plain name. The result is true whatever
     * saveLocations returns.
     */
    public boolean addLastSelectedLocation(String name, String address){
        ArrayList<String> locations = getLastSelectedLocations();
        boolean lInclude = false;
        int index_for_replacing = 0;
        for (String loc: locations) {
            if(loc.equals(name) || loc.startsWith(name + "@")) {
                lInclude = true;
                break;
            } else {
                index_for_replacing++;
            }
        }


        if(!lInclude) {
            if(address.length() > 0)
                name = name + "@" + address;

            if (locations.size() == 6) {
                locations.set(0, name);
            } else {
                locations.add(name);
            }
        }   else {
            // Replacement always appends "@" and the address, so an empty address turns "Home"
            // into "Home@".
            locations.set(index_for_replacing, name + "@" + address);
        }

        saveLocations(locations);
        return true;
    }

    /**
     * Joins with the same rule as addLastSelectedLocation(String) and commits under the same key,
     * so both writers produce strings that getLastSelectedLocations splits the same way.
     */
    private boolean saveLocations(ArrayList<String> locations){
        StringBuffer buf = new StringBuffer(12);

        for (String loc: locations) {
            if(buf.length() > 0)
                buf.append("§");
            buf.append(loc);
        }
        editor.putString(context.getString(R.string.P_LAST_LOCATIONS), buf.toString());
        return editor.commit();
    }

    public boolean isReconnectGeoFenceNeeded(){
        return sharedPref.getBoolean(context.getString(R.string.P_IS_RECONNECT_GEOFENCE_NEEDED), true);
    }

    public boolean setReconnectGeoFenceNeeded(boolean needed){
        editor.putBoolean(context.getString(R.string.P_IS_RECONNECT_GEOFENCE_NEEDED), needed);
        return editor.commit();
    }

    public boolean isSoundAlwaysWorkaround(){
        return sharedPref.getBoolean(context.getString(R.string.P_SOUND_ALWAYS_WORKAROUND), false);
    }

    public boolean isAlternativeNotifyIconActive(){
        return sharedPref.getBoolean(context.getString(R.string.P_ALTERNATIVE_NOTIFY_ICON), false);
    }

    public boolean isSmartDateTimeActive(){
        return sharedPref.getBoolean(context.getString(R.string.P_SMART_DATE_TIME), true);
    }

    public boolean isQuickAddBarActive()
    {
        return sharedPref.getBoolean(res.getString(R.string.P_QUICK_ADD_BAR), false);
    }

    public boolean setQuickAddBarActive(boolean active)
    {
        editor.putBoolean(context.getString(R.string.P_QUICK_ADD_BAR), active);
        return editor.commit();
    }

    public boolean setLastCallState(int state)
    {
        editor.putInt("lastCallState", state);
        return editor.commit();
    }

    public int getLastCallState()
    {
        // Returns -99 when no call state has been saved, a value distinct from the states stored
        // by setLastCallState.
        return sharedPref.getInt("lastCallState", -99);
    }

    public boolean setQuickCallReminder(boolean enable) {
        editor.putBoolean(context.getString(R.string.P_PHONE_CALL_REMINDER), enable);
        return editor.commit();
    }

    public boolean setAccountMail(String mail)
    {
        editor.putString(context.getString(R.string.P_ACCOUNT_MAIL), mail);
        return editor.commit();
    }

    public String getAccountMail()
    {
        return sharedPref.getString(context.getString(R.string.P_ACCOUNT_MAIL), "");
    }

    public boolean isSmartHeaderWidget()
    {
        return sharedPref.getBoolean(context.getString(R.string.P_WIDGET_SHOW_SMART_HEADER), true);
    }

    /**
     * Returns the smart times for the current category. Stored pairs are rebuilt into TimeItems,
     * and six built-in defaults are used when nothing valid is stored.
     */
    public ArrayList<TimeItem> getSmartTimes() {
        String keyTime = getSmartTimesPreferenceKeyTime();
        String keyText = getSmartTimesPreferenceKeyText();
        String [] timeArray;
        String [] textArray;
        ArrayList<TimeItem> data = new ArrayList<TimeItem>(6);

        // String.split drops trailing empty strings, so the trailing "§" written by
        // setSmartTimesStrings adds no extra entry. For example, "09:00§13:00§" splits into
        // ["09:00", "13:00"]. An empty stored value splits into [""], which is what the next check
        // relies on. Texts are split keeping empty entries, so an empty last label is kept and the
        // trailing "§" adds one extra entry to the text array.
        timeArray = sharedPref.getString(keyTime, "").split("§");
        textArray = sharedPref.getString(keyText, "").split("§", -1);

        // n stored times must come with n + 1 texts, the last one empty, as written by
        // setSmartTimesStrings; for example 2 times and ["A", "B", ""]. Any other pairing blanks
        // the first time so the defaults below are used instead of reading textArray out of step.
        if(timeArray.length != textArray.length - 1) {
            log.i(TAG, "getSmartTimes: Different text vs. times");
            log.i(TAG, "getSmartTimes: times length is "+timeArray.length);
            log.i(TAG, "getSmartTimes: text length is "+textArray.length);
            timeArray[0] = "";
        }

        // A reset category also lands here: with both keys removed, times give [""] and texts give
        // [""], the count check fails, and the six defaults at 9, 13, 14, 17, 20 and 23 o'clock
        // are built.
        if(timeArray[0].equals("")) {
            int hour;
            int minute;

            // Only hour and minute are set on a calendar for the current moment, so the millis
            // passed to formatTime carry today's date with the chosen time of day.
            Calendar c = Calendar.getInstance();
            hour = 9;
            minute = 00;
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            // All six default items get 0 as the last constructor argument, while stored items get
            // their list position.
            data.add(new TimeItem(context.getString(R.string.time_morning), COLDate.formatTime(context, c.getTimeInMillis(), false), hour, minute, 0));
            hour = 13;
            minute = 00;
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            data.add(new TimeItem(context.getString(R.string.time_afternoon), COLDate.formatTime(context, c.getTimeInMillis(), false), hour, minute, 0));
            hour = 14;
            minute = 00;
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            data.add(new TimeItem(context.getString(R.string.time_afternoon_2), COLDate.formatTime(context, c.getTimeInMillis(), false), hour, minute, 0));
            hour = 17;
            minute = 00;
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            data.add(new TimeItem(context.getString(R.string.time_evening), COLDate.formatTime(context, c.getTimeInMillis(), false), hour, minute, 0));
            hour = 20;
            minute = 00;
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            data.add(new TimeItem(context.getString(R.string.time_night), COLDate.formatTime(context, c.getTimeInMillis(), false), hour, minute, 0));
            hour = 23;
            minute = 00;
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            data.add(new TimeItem(context.getString(R.string.time_late_night), COLDate.formatTime(context, c.getTimeInMillis(), false), hour, minute, 0));
        }   else {
            int hour;
            int minute;
            Calendar c = Calendar.getInstance();

            for (int i = 0; i < timeArray.length; i++) {
                // Stored times are fixed width, "HH:MM", so the first two characters are the hour
                // and everything after the colon is the minute: "07:05" gives 7 and 5. A shorter
                // or non-numeric entry throws StringIndexOutOfBoundsException or
                // NumberFormatException.
                hour = Integer.parseInt((timeArray[i]).substring(0, 2));
                minute = Integer.parseInt((timeArray[i]).substring(3));
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);

                data.add(new TimeItem(textArray[i], COLDate.formatTime(context, c.getTimeInMillis(), false), hour, minute, i));
            }
        }

        return data;
    }

    /**
     * Writes the same smart times under all four categories and returns true only if every commit
     * succeeded. Each save runs before the results are combined, so a failing category does not
     * stop the others.
     */
    public boolean setSmartTimesGlobally(ArrayList<TimeItem> smartTimes) {
        setSmartTimesStrings(smartTimes);

        // The key getters read the category field, so it is switched to 0, 2, 1 and 5 in turn and
        // then restored, leaving later calls on the caller's category.
        int originalCategory = category;
        category = 0;
        boolean miscSaved = saveSmartTimes(smartTimesTime.toString(), smartTimesText.toString());
        category = 2;
        boolean phoneSaved = saveSmartTimes(smartTimesTime.toString(), smartTimesText.toString());
        category = 1;
        boolean parkingSaved = saveSmartTimes(smartTimesTime.toString(), smartTimesText.toString());
        category = 5;
        boolean birthdaySaved = saveSmartTimes(smartTimesTime.toString(), smartTimesText.toString());
        category = originalCategory;
        return birthdaySaved&&miscSaved&&parkingSaved&&phoneSaved;
    }

    /**
     * Saves only under the current category's keys; call setCategory first when a category other
     * than the last one set is meant.
     */
    public boolean setSmartTimes(ArrayList<TimeItem> smartTimes) {
        setSmartTimesStrings(smartTimes);
        return saveSmartTimes(smartTimesTime.toString(), smartTimesText.toString());
    }


    /**
     * Encodes items as zero-padded "HH:MM" times and their labels, each followed by "§". Items at
     * 7:05 "Morning" and 13:30 "Lunch" give "07:05§13:30§" and "Morning§Lunch§". A label
     * containing "§" would add an extra text entry and make getSmartTimes fall back to the
     * defaults.
     */
    private void setSmartTimesStrings(ArrayList<TimeItem> smartTimes) {
        smartTimesTime = new StringBuilder();
        smartTimesText = new StringBuilder();
        int size = smartTimes.size();
        TimeItem item;

        for (int i = 0; i < size; i++) {
            item = smartTimes.get(i);
            // Padding keeps both fields two digits wide, which getSmartTimes relies on when it
            // splits with substring(0, 2) and substring(3).
            if(item.getHour() < 10)
                smartTimesTime.append("0");
            smartTimesTime.append(String.valueOf(item.getHour()));
            smartTimesTime.append(":");
            if(item.getMinute() < 10)
                smartTimesTime.append("0");
            smartTimesTime.append(String.valueOf(item.getMinute()));
            smartTimesTime.append("§");
            smartTimesText.append(item.getPrimaryText().toString());
            smartTimesText.append("§");
        }
    }

    /**
     * Both keys are put before a single commit, so the times and texts for a category are stored
     * together.
     */
    private boolean saveSmartTimes(String times, String texts) {
        String keyTime = getSmartTimesPreferenceKeyTime();
        String keyText = getSmartTimesPreferenceKeyText();
        editor.putString(keyTime, times);
        editor.putString(keyText, texts);
        return editor.commit();
    }

    /**
     * Must map the same category codes as getSmartTimesPreferenceKeyTime, or times and texts would
     * be read from different categories and fail the count check in getSmartTimes.
     */
    private String getSmartTimesPreferenceKeyText() {
        String keyText = "";
        switch (category) {
            case 0:
                keyText = context.getString(R.string.P_SMART_TIME_TEXT_MISC);
                break;
            case 2:
                keyText = context.getString(R.string.P_SMART_TIME_TEXT_PHONE);
                break;
            case 1:
                keyText = context.getString(R.string.P_SMART_TIME_TEXT_PARKING);
                break;
            case 5:
                keyText = context.getString(R.string.P_SMART_TIME_TEXT_BIRTHDAY);
                break;
            default:
                keyText = context.getString(R.string.P_SMART_TIME_TEXT_MISC);
        }
        return keyText;
    }

    /**
     * 0 misc, 2 phone, 1 parking, 5 birthday; any other code uses the misc key.
     */
    private String getSmartTimesPreferenceKeyTime() {
        String keyTime = "";

        switch (category) {
            case 0:
                keyTime = context.getString(R.string.P_SMART_TIME_TIME_MISC);
                break;
            case 2:
                keyTime = context.getString(R.string.P_SMART_TIME_TIME_PHONE);
                break;
            case 1:
                keyTime = context.getString(R.string.P_SMART_TIME_TIME_PARKING);
                break;
            case 5:
                keyTime = context.getString(R.string.P_SMART_TIME_TIME_BIRTHDAY);
                break;
            default:
                keyTime = context.getString(R.string.P_SMART_TIME_TIME_MISC);
        }
        return keyTime;
    }

    /**
     * Removes both keys for the current category in one commit; the next getSmartTimes for that
     * category returns the six defaults.
     */
    public boolean resetSmartTimes() {
        String keyTime = getSmartTimesPreferenceKeyTime();
        String keyText = getSmartTimesPreferenceKeyText();
        editor.remove(keyTime);
        editor.remove(keyText);
        return editor.commit();
    }

    /**
     * Sets which category the smart-time get, set and reset methods address; it stays in force for
     * this instance until changed again.
     */
    public void setCategory(int category) {
        this.category = category;
    }

    public boolean isSmartTimesUseGlobally() {
        return sharedPref.getBoolean(context.getString(R.string.P_SMART_TIME_USE_GLOBALLY), false);
    }

    public boolean setSmartTimesUseGlobally(boolean useGlobally) {
        editor.putBoolean(context.getString(R.string.P_SMART_TIME_USE_GLOBALLY), useGlobally);
        return editor.commit();
    }

    public boolean isActivityRestarted()
    {
        return sharedPref.getBoolean(context.getString(R.string.P_ACTIVITY_RESTARTED), false);
    }

    public String getActivityRestartReason()
    {
        return sharedPref.getString(context.getString(R.string.P_ACTIVITY_RESTARTED_REASON), "");
    }

    public boolean setActivityRestarted(boolean restarted, String reason) {
        editor.putBoolean(context.getString(R.string.P_ACTIVITY_RESTARTED), restarted);
        editor.putString(context.getString(R.string.P_ACTIVITY_RESTARTED_REASON), reason);
        return editor.commit();
    }

    public String getAutomaticUploadFrequency(){
        return sharedPref.getString(context.getString(R.string.P_AUTOMATIC_UPLOAD_FREQUENCY), "60");
    }

    public boolean isAutomaticUpload(){
        return sharedPref.getBoolean(context.getString(R.string.P_AUTOMATIC_UPLOAD), true);
    }

    public boolean isAutomaticUploadOnlyOnWLAN(){
        return sharedPref.getBoolean(context.getString(R.string.P_AUTOMATIC_UPLOAD_ONLY_WLAN), true);
    }

    /**
     * Judges whether a full alarm reschedule finished. No running flag means done, so true. A
     * running flag with a start under six minutes old also returns true, since it may still be
     * working. An older start, or a running flag without a start time, returns false.
     */
    public boolean isRescheduleAllAlarmsSuccesfully()
    {
        if(sharedPref.getBoolean(context.getString(R.string.P_RESCHEDULE_ALL_ALARMS_RUNNING), false)) {
            long starttime = sharedPref.getLong(context.getString(R.string.P_RESCHEDULE_ALL_ALARMS_RUNNING_START_TIME), 0);
            // A start time of 0 is what setRescheduleAllAlarmsRunning(false) writes, so a running
            // flag paired with 0 means the two keys are out of step; it is logged and falls
            // through to false.
            if (starttime == 0) {
                log.e(TAG, "No start time for reschedule all alarms");
            } else {
                // Whole minutes are truncated by integer division: a start 5 minutes 59 seconds
                // ago gives 5 and returns true, while 6 minutes gives false.
                long diffMinutes = ((Calendar.getInstance().getTimeInMillis() - starttime) / (60L * 1000L));
                if (diffMinutes > 5) {
                    log.e(TAG, "Diff Minutes is "+diffMinutes+", returning false!");
                    return false;
                } else {
                    log.i(TAG, "Reschedule seems still running or the 5 minutes are not up yet!");
                    return true;
                }
            }
        } else {
            log.i(TAG, "Reschedule is not running anymore. Seems all is working fine.");
            return true;
        }
        return false;
    }

    /**
     * Stores the flag and its start time in one commit: the current time when starting, 0 when
     * finishing, so isRescheduleAllAlarmsSuccesfully can tell a fresh run from a stale one.
     */
    public boolean setRescheduleAllAlarmsRunning(boolean running){
        editor.putBoolean(context.getString(R.string.P_RESCHEDULE_ALL_ALARMS_RUNNING), running);
        long starttime = 0;
        if(running){
            Calendar c = Calendar.getInstance();
            starttime  = c.getTimeInMillis();
        }
        editor.putLong(context.getString(R.string.P_RESCHEDULE_ALL_ALARMS_RUNNING_START_TIME), starttime);
        return editor.commit();
    }

    public boolean isBundleNotifications(){
        return sharedPref.getBoolean(context.getString(R.string.P_BUNDLE_NOTIFICATIONS), false);
    }

    public boolean setLicensed(boolean licensed){
        editor.putBoolean(context.getString(R.string.P_LICENSED), licensed);
        return editor.commit();
    }

    public boolean isLicensed(){
        return sharedPref.getBoolean(context.getString(R.string.P_LICENSED), false);
    }

    public boolean setShowPopupOnlyIfInCarMode(boolean show){
        editor.putBoolean(context.getString(R.string.P_SHOW_POPUP_CAR_MODE), show);
        return editor.commit();
    }

    public boolean isShowPopupOnlyIfInCarMode(){
        return sharedPref.getBoolean(context.getString(R.string.P_SHOW_POPUP_CAR_MODE), false);
    }

    public boolean setCurrentTimeZone(String currentTimeZone){
        // The time zone is kept under a literal key rather than a resource string;
        // getLastSavedTimeZone returns null until the first save.
        return editor.putString("timezone", currentTimeZone).commit();
    }

    public String getLastSavedTimeZone(){
        return sharedPref.getString("timezone", null);
    }

    public boolean isNightModeEnabled(){
        return sharedPref.getBoolean(res.getString(R.string.P_NIGHT_MODE), false);
    }

    /**
     * With no saved start, the default is the moment of the call; if the end is also unset, both
     * bounds are about the current time when checkNightMode compares them.
     */
    public long getNightModeStartTime(){
            return sharedPref.getLong(res.getString(R.string.P_NIGHT_MODE_START_TIME), Calendar.getInstance().getTimeInMillis());
    }

    public boolean setNightModeStartTime(long startTime){
        return editor.putLong(res.getString(R.string.P_NIGHT_MODE_START_TIME), startTime).commit();
    }

    public long getNightModeEndTime(){
        return sharedPref.getLong(res.getString(R.string.P_NIGHT_MODE_END_TIME), Calendar.getInstance().getTimeInMillis());
    }

    /**
     * The parameter name is reused from the start-time setter, but the value is stored under the
     * end-time key.
     */
    public boolean setNightModeEndTime(long startTime){
        return editor.putLong(res.getString(R.string.P_NIGHT_MODE_END_TIME), startTime).commit();
    }

    /**
     * Detection is on by default until the user saves a choice.
     */
    public boolean isTimeZoneChangeDetectionEnabled(){
        return sharedPref.getBoolean(res.getString(R.string.P_DETECT_TIMEZONE_CHANGE), true);
    }

}
