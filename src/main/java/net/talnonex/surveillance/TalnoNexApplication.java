/*
 * Holds session state shared across activities for the life of the process: the login's user id
 * and token, the group tree, the flat subgroup list and an event array. It has only plain getters
 * and setters, and nothing here persists the values.
 */
package net.talnonex.surveillance;

import android.app.Application;

import java.util.ArrayList;

import net.talnonex.surveillance.data.Group;
import net.talnonex.surveillance.data.SubGroup;
import net.talnonex.surveillance.data.TalnoNexEvent;

public class TalnoNexApplication extends Application{

	private String user_id, token;
	private Group[] grpsArr;
	/**
	 * Holds the list reference SplashScreen builds, placeholders included; the setter stores it
	 * without copying.
	 */
	private ArrayList<SubGroup> sub_grpsArr;
	private TalnoNexEvent[] event_arr; 

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Group[] getGrpsArr() {
		return grpsArr;
	}

	public void setGrpsArr(Group[] grpsArr) {
		this.grpsArr = grpsArr;
	}

	public ArrayList<SubGroup> getSub_grpsArr() {
		return sub_grpsArr;
	}

	public void setSub_grpsArr(ArrayList<SubGroup> sub_grpsArr) {
		this.sub_grpsArr = sub_grpsArr;
	}

	public TalnoNexEvent[] getEvent_arr() {
		return event_arr;
	}

	public void setEvent_arr(TalnoNexEvent[] event_arr) {
		this.event_arr = event_arr;
	}

}
