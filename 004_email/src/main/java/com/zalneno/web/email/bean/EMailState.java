/*
 * Records every value passed to setState, in call order, and keeps the latest in state; getStates
 * returns null until the first call.
 */
package com.zalneno.web.email.bean;

import java.util.ArrayList;
import java.util.List;

public class EMailState {

	private String state;
	private List<String> states;

	public List<String> getStates() {
		return states;
	}
	public void setState(String _state){
		this.state = _state;
		if(this.states == null) this.states = new ArrayList<String>();
		this.states.add(this.state);
	}

}
