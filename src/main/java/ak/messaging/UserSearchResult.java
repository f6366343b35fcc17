/*
 * Holds user search results. Each instance pairs a User with the asimIdSearch flag and the num
 * string, and a shared instance returned by getInstance holds the current list of results. The
 * no-argument constructor is private, so the shared instance is the only one created without those
 * fields.
 */
package ak.messaging;

import app.im.module.User;

import java.util.ArrayList;
import java.util.List;

public class UserSearchResult {
	private static UserSearchResult instance = new UserSearchResult();
	private User user;
	private boolean asimIdSearch;
	private String num;
	/**
	 * Every instance starts with an empty list, and setList replaces the reference with the
	 * caller's list without copying it.
	 */
	private List<UserSearchResult> list = new ArrayList<UserSearchResult>();

	private UserSearchResult() {
	}

	public UserSearchResult(User user, boolean asimIdSearch, String num) {
		this.user = user;
		this.asimIdSearch = asimIdSearch;
		this.num = num;
	}

	public List<UserSearchResult> getList() {
		return list;
	}

	public void setList(List<UserSearchResult> list) {
		this.list = list;
	}

	/**
	 * Returns the same instance on every call; it is created when the class loads.
	 */
	public static UserSearchResult getInstance() {
		return instance;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isAsimIdSearch() {
		return asimIdSearch;
	}

	public void setAsimIdSearch(boolean asimIdSearch) {
		this.asimIdSearch = asimIdSearch;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

}
