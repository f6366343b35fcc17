/*
 * Keeps, per recipient key, the text, burn time and at-user list passed to saveMessage in three
 * maps that removeList clears together. The holder class creates the one shared instance on the
 * first getInstance call.
 */
package app.im.module;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TempMessageCache {
	private Map<String, CharSequence> tempSaveMapList = null;
	private Map<String, String> tempSaveForBurnList = null;
	private Map<String, List<User>> tempSaveForAtMessageUserList = null;;

	private TempMessageCache() {
		this.tempSaveMapList = new HashMap<String, CharSequence>();
		this.tempSaveForBurnList = new HashMap<String, String>();
		tempSaveForAtMessageUserList  = new HashMap<String, List<User>>();
	}

	/**
	 * A null recipient is ignored. When isGroupLayer is false the at-user map is not touched, so
	 * an earlier list for the same key survives.
	 */
	public void saveMessage(String to, CharSequence text, String burnTime, List<User> atUsers, boolean isGroupLayer) {
		if (to != null) {
			tempSaveMapList.put(to, text);
			tempSaveForBurnList.put(to, burnTime);
			if(isGroupLayer){
				this.tempSaveForAtMessageUserList.put(to, atUsers);
			}
		}
	}

	/**
	 * Returns the live map, not a copy, so any change the caller makes also changes the cache.
	 */
	public Map<String, CharSequence> getTempSaveMapList() {
		return tempSaveMapList;
	}

	public Map<String, String> getTempSaveForBurnList() {
		return tempSaveForBurnList;
	}

	public void removeList(String to) {
		this.tempSaveForBurnList.remove(to);
		this.tempSaveMapList.remove(to);
		this.tempSaveForAtMessageUserList.remove(to);
	}

	public Map<String, List<User>> getTempSaveForAtMessageUserList() {
		return tempSaveForAtMessageUserList;
	}

	static class InstanceHolder {
		static final TempMessageCache instance = new TempMessageCache();
	}

	public static TempMessageCache getInstance() {
		return InstanceHolder.instance;
	}
}
