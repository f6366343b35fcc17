/*
 * Reads and writes the account's privacy, lock and security settings, kept as type/value text
 * rows. Every setter checks with isExitsByName whether a row for its type exists, then updates it
 * or inserts a new one. Readers either load every row into a PrivacyConfig or fetch a single value
 * by type. getPrivacySwitch also writes a default row when it finds no usable value. The database
 * helper is a static field, set by initDbhelper or fetched lazily from DataBaseHelper.
 */
package app.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.db.DataBaseHelper.RowMapper;
import app.im.module.PrivacyConfig;
import app.utils.Logger;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * Singleton over the key/value table my_private_info, one row per my_private_info_type. The
 * setters write the row and then copy the value into AppConfigManager so the in-memory account
 * state matches the database.
 */
public class PrivateInfoManager {
	/**
	 * The holder class is initialised on first access, so the JVM builds the instance lazily and
	 * only once.
	 */
	public static PrivateInfoManager getInstance() {
		return InstanceHolder.instance;
	}
	private static DataBaseHelper dbHelper = null;
	/**
	 * Although it is called through an instance, this assigns the static field, so the helper
	 * applies to every caller and replaces any helper obtained earlier.
	 */
	public void initDbhelper(DataBaseHelper dbHelper){

		this.dbHelper = dbHelper;
	}
	/**
	 * Falls back to DataBaseHelper.getDataBaseHelper() only while no helper has been set; the
	 * result is kept for later calls.
	 */
	private DataBaseHelper getDbHelper(){
		if(dbHelper == null){

			dbHelper = DataBaseHelper.getDataBaseHelper();
		}
		return dbHelper;
	}
	public long insert(String table,ContentValues contentValues){

		return getDbHelper().insert(table, contentValues);
	}

	public int update(String table,ContentValues contentValues,String whereClause,
			String[] whereArgs){

		return getDbHelper().update(table,contentValues,whereClause,whereArgs);
	}

	/**
	 * Every setter uses this check to choose between update and insert, which keeps a single row
	 * per type.
	 */
	public boolean isExitsByName(String type){

		return getDbHelper().isExistsByField("my_private_info", "my_private_info_type", type);
	}
	public PrivacyConfig getPrivacyConfig(){
		PrivacyConfig privacyConfig = new PrivacyConfig();
		// Reads the whole table. Rows whose type is not matched below, such as appLock or
		// securityphone, are ignored.
		Cursor cursor =getDbHelper().getReadableDatabase().query("my_private_info",null, null, null, null, null, null);
		boolean hasPublicSwitch=false;
		try{
		while(cursor!=null&&cursor.moveToNext()){
			String tmpType = cursor.getString(cursor.getColumnIndex("my_private_info_type"));
			String tmpValue = cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"));
			
			if("sendDestroyReceipts".equals(tmpType)){
				// Empty or null values are skipped, so the PrivacyConfig default stays.
				// Boolean.parseBoolean gives true only for "true" in any letter case, so any other
				// text becomes false.
				if(!TextUtils.isEmpty(tmpValue))privacyConfig.setDestroyReceipts(Boolean.parseBoolean(tmpValue));
			}else if("sendRecvReadReceipts".equals(tmpType)){
				if(!TextUtils.isEmpty(tmpValue))privacyConfig.setRecvAndReadReceipts(Boolean.parseBoolean(tmpValue));
			}else if("showReceiptsLabel".equals(tmpType)){
				if(!TextUtils.isEmpty(tmpValue))privacyConfig.setShowReceipts(Boolean.parseBoolean(tmpValue));           
			}else if("pushsoundswitch".equals(tmpType)){
				if(!TextUtils.isEmpty(tmpValue))privacyConfig.setMessageNoticeVoice(Boolean.parseBoolean(tmpValue));
			}else if("akeyidsearch".equals(tmpType)){
				if(!TextUtils.isEmpty(tmpValue))privacyConfig.setSearchAsimIds(Boolean.parseBoolean(tmpValue));
			}else if("phonesearch".equals(tmpType)){
				if(!TextUtils.isEmpty(tmpValue))privacyConfig.setSearchPhoneNums(Boolean.parseBoolean(tmpValue));
			}
			else if("public_switch".equals(tmpType)){
				hasPublicSwitch=true;
				if(!TextUtils.isEmpty(tmpValue))
				privacyConfig.setPublicSwitch(Boolean.parseBoolean(tmpValue));
			}
			else if("touch_id".equals(tmpType)){
				if(!TextUtils.isEmpty(tmpValue))
				privacyConfig.setTouchId(Boolean.parseBoolean(tmpValue));
			}
			else if("no_shot_count".equals(tmpType)){
				// Long.parseLong throws NumberFormatException on non-numeric text; the exception
				// leaves this method after the finally closes the cursor.
				if(!TextUtils.isEmpty(tmpValue))
				privacyConfig.setNoShotCount(Long.parseLong(tmpValue));
			}
			else if("remoute_destroy_count".equals(tmpType)){
				if(!TextUtils.isEmpty(tmpValue))
				privacyConfig.setRemoteDestroyCount(Long.parseLong(tmpValue));
			}
			else if("unstable_count".equals(tmpType)){
				if(!TextUtils.isEmpty(tmpValue))
				privacyConfig.setUnstableCount(Long.parseLong(tmpValue));
			}
			else if("sip_count".equals(tmpType)){
				if(!TextUtils.isEmpty(tmpValue))
				privacyConfig.setSipCount(Long.parseLong(tmpValue));
			}
			else if("id_no".equals(tmpType)){
				if(!TextUtils.isEmpty(tmpValue))
					privacyConfig.setIdNO(tmpValue);
			}
		}
		}finally{
			if(cursor!=null)cursor.close();
		}
		// A missing public_switch row is forced to false, while other missing types keep the
		// PrivacyConfig defaults.
		if(!hasPublicSwitch){
			privacyConfig.setPublicSwitch(false);
		}
		return privacyConfig;
	}
	/**
	 * Returns the stored switch, or writes and returns a default when the stored text is anything
	 * but exactly "true" or "false", for example null or "TRUE". The default is false for
	 * autoScanABKey, touch_id and public_switch and true for every other type. For example, a call
	 * with "phonesearch" and a null value stores "true" through setPrivacySwitch, which also sets
	 * AppConfigManager's phone-search switch.
	 */
	public boolean  getPrivacySwitch(final String type){
		
		String result = getDbHelper().queryForObject(new RowMapper<String>(){

			@Override
			public String mapRow(Cursor rs, int rowNum) {
				String string = rs.getString(rs.getColumnIndex("my_private_info_typevalue"));
				Logger.d("MyPrivateInfoManager","string :"+string);
				return string;
			}
		}, "select * from my_private_info where my_private_info_type=?", new String[]{type});
				
		Logger.d("MyPrivateInfoManager","result :"+result);
		
		if("true".equals(result)){
			return true;
		}else if("false".equals(result)){
			return false;
		}else if("autoScanABKey".equals(type) || "touch_id".equals(type)){
			setPrivacySwitch(false, type);
			return false;
		}else if("public_switch".equals(type)){
			setPrivacySwitch(false, type);
			return false;
		}
		setPrivacySwitch(true, type);
		return true;
	}
	/**
	 * Parses the appLock value written by setLockMode. "2" gives 2, while null or non-numeric text
	 * makes parseInt throw, and the method returns 3.
	 */
	public int getLockMode(){
		String result = getDbHelper().queryForObject(new RowMapper<String>(){

			@Override
			public String mapRow(Cursor rs, int rowNum) {
				String string = rs.getString(rs.getColumnIndex("my_private_info_typevalue"));
				Logger.d("MyPrivateInfoManager","string :"+string);
				return string;
			}
		}, "select * from my_private_info where my_private_info_type=?", new String[]{"appLock"});
				
		Logger.d("MyPrivateInfoManager","result :"+result);
		int lockMode = 0;
		try{
			lockMode =  Integer.parseInt(result);
		}catch(Exception e){
			return 3;
		}
		
		return lockMode;
	}
	/**
	 * Returns the stored appLockPattern text unchanged, possibly null. Both log lines print only
	 * "null" or "***", so the code itself never reaches the log.
	 */
	public String getPatternUnlockCode(){
		String result = getDbHelper().queryForObject(new RowMapper<String>(){

			@Override
			public String mapRow(Cursor rs, int rowNum) {
				String string = rs.getString(rs.getColumnIndex("my_private_info_typevalue"));
				Logger.d("MyPrivateInfoManager","string :"+(string == null ? "null" : "***"));
				return string;
			}
		}, "select * from my_private_info where my_private_info_type=?", new String[]{"appLockPattern"});
				
		Logger.d("MyPrivateInfoManager","result :"+(result == null ? "null" : "***"));
		
		return result;
	}
	/**
	 * The number is stored as decimal text, for example 42 becomes "42". Only the four counter
	 * types are also copied to AppConfigManager.
	 */
	public void setOtherPrivacy(long time,String type){
		// The row is written first, then the counter types are mirrored.
		setOtherPrivacy(time+"",type);
		if("no_shot_count".equals(type)){
			AppConfigManager.getInstance().setNoShotCount(time);
		}else if("remoute_destroy_count".equals(type)){
			AppConfigManager.getInstance().setRemoteDestroyCount(time);
		}else if("unstable_count".equals(type)){
			AppConfigManager.getInstance().setUnstableCount(time);
		}else if("sip_count".equals(type)){
			AppConfigManager.getInstance().setSipCount(time);
		}
	}
	/**
	 * Stores "true" or "false", the exact text getPrivacySwitch matches. Only the types listed
	 * below are also copied to AppConfigManager.
	 */
	public void setPrivacySwitch(boolean isOn,String type){
		ContentValues contentValues = new ContentValues();
		contentValues.put("my_private_info_type", type);
		contentValues.put("my_private_info_typevalue", isOn+"");
		// Types absent from the chain below, such as autoScanABKey and touch_id, are stored only
		// in the table.
		if(isExitsByName(type)){
			update("my_private_info",contentValues, "my_private_info_type=?", new String[]{type});
		}else{
			insert("my_private_info",contentValues);
		}
		if("sendRecvReadReceipts".equals(type)){
			AppConfigManager.getInstance().setPrivacyRecvAndReadSwitch(isOn);
			Logger.d("MyPrivateInfoManager","PrivacyRecvAndReadSwitch :"+AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
		}else if("sendDestroyReceipts".equals(type)){
			AppConfigManager.getInstance().setPrivacyDestroySwitch(isOn);
			Logger.d("MyPrivateInfoManager","PrivacyDestroySwitch :"+AppConfigManager.getInstance().getPrivacyDestroySwitch());
		}else if("showReceiptsLabel".equals(type)){
			AppConfigManager.getInstance().setPrivacyShowSwitch(isOn);
			Logger.d("MyPrivateInfoManager","PrivacyShowSwitch :"+AppConfigManager.getInstance().getPrivacyShowSwitch());
		}else if("phonesearch".equals(type)){
			AppConfigManager.getInstance().setPrivacySearchPhoneNum(isOn);
			Logger.d("MyPrivateInfoManager","PrivacySearchPhoneNum :"+AppConfigManager.getInstance().getSearchPhoneNum());
		}else if("akeyidsearch".equals(type)){
			AppConfigManager.getInstance().setPrivacySearchAsimId(isOn);
			Logger.d("MyPrivateInfoManager","PrivacySearchAsimId :"+AppConfigManager.getInstance().getSearchAsimId());
		}else if("pushsoundswitch".equals(type)){
			AppConfigManager.getInstance().setPrivacyMessageNoticeVoice(isOn);
			Logger.d("MyPrivateInfoManager","PrivacyMessageNoticeVoice :"+AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch());
		}else if("securityModeAutoClose".equals(type)){
			AppConfigManager.getInstance().setSecurityAutoClose(isOn);
			Logger.d("MyPrivateInfoManager","SecurityAutoClose :"+AppConfigManager.getInstance().isSecurityAutoClose());
		}
		else if("public_switch".equals(type)){
			AppConfigManager.getInstance().setPublicSwitch(isOn);
		}
	}
	/**
	 * Stores the text as given. Only id_no is copied to AppConfigManager.
	 */
	public void setOtherPrivacy(String info,String type){
		// info is stored as given, null included; the long overload also goes through here.
		ContentValues contentValues = new ContentValues();
		contentValues.put("my_private_info_type", type);
		contentValues.put("my_private_info_typevalue", info);
		if(isExitsByName(type)){
			update("my_private_info",contentValues, "my_private_info_type=?", new String[]{type});
		}else{
			insert("my_private_info",contentValues);
		}
		if("id_no".equals(type)){
			AppConfigManager.getInstance().setIDNO(info);
		}
	}
	public void setLockMode(int lockMode){
		ContentValues contentValues = new ContentValues();
		contentValues.put("my_private_info_type", "appLock");
		// Stored as an integer value; getLockMode reads it back in text form and parses it.
		contentValues.put("my_private_info_typevalue", lockMode);
		if(isExitsByName("appLock")){
			update("my_private_info",contentValues, "my_private_info_type=?", new String[]{"appLock"});
		}else{
			insert("my_private_info",contentValues);
		}
		AppConfigManager.getInstance().setLockMode(lockMode);
	}
	public void setSecModeSwitchHidden(boolean secModeSwitchHidden){
		ContentValues contentValues = new ContentValues();
		// Stored as "true"/"false" text, like the privacy switches.
		contentValues.put("my_private_info_typevalue", secModeSwitchHidden+"");
		contentValues.put("my_private_info_type", "secModeSwitchHidden");
		if(isExitsByName("secModeSwitchHidden")){
			update("my_private_info",contentValues, "my_private_info_type=?", new String[]{"secModeSwitchHidden"});
		}else{
			insert("my_private_info",contentValues);
		}
		AppConfigManager.getInstance().setSecModeSwitchHide(secModeSwitchHidden);
	}
	public void setPatternUnlockCode(String patternUnlockCode){
		ContentValues contentValues = new ContentValues();
		contentValues.put("my_private_info_type", "appLockPattern");
		contentValues.put("my_private_info_typevalue", patternUnlockCode);
		if(isExitsByName("appLockPattern")){
			update("my_private_info",contentValues, "my_private_info_type=?", new String[]{"appLockPattern"});
		}else{
			insert("my_private_info",contentValues);
		}
		AppConfigManager.getInstance().setPatternUnlockCode(patternUnlockCode);
	}
	public void setSecurityPhone(String securityPhone){
		ContentValues contentValues = new ContentValues();
		contentValues.put("my_private_info_type", "securityphone");
		contentValues.put("my_private_info_typevalue", securityPhone);
		if(isExitsByName("securityphone")){
			// update returns an affected-row count and insert returns a row id. Both are only
			// logged, and the user object below is updated whatever they are.
			int ret = update("my_private_info",contentValues, "my_private_info_type=?", new String[]{"securityphone"});
			Logger.i("MyPrivateInfoManager","update security phone:" + securityPhone +",ret:" + ret);
		}else{
			long ret = insert("my_private_info",contentValues);
			Logger.i("MyPrivateInfoManager","insert security phone:" + securityPhone +",ret:" + ret);
		}
		// Mirrors the value into the current user held by UserManager rather than into
		// AppConfigManager.
		UserManager.getInstance().getUserMe().setSecurityPhone(securityPhone);
	}
	public String getSecurityPhone(){
		// Uses the same single-value lookup as the other getters, with a lambda as the RowMapper,
		// and returns the stored text unchanged.
		String securityPhone = getDbHelper().queryForObject(
			(Cursor rs, int rowNum) -> rs.getString(rs.getColumnIndex("my_private_info_typevalue")),
		 "select * from my_private_info where my_private_info_type=?", 
		 new String[]{"securityphone"}
		);
		return securityPhone;
	}
	static class InstanceHolder {
		static final PrivateInfoManager instance = new PrivateInfoManager();
	}
}
