/*
 * Switches the implementing system to a new action chosen by id; setup may throw JSON or I/O
 * errors.
 */
package data.scripts.impl;

import java.io.IOException;

import org.json.JSONException;

public interface CTBDanmakuSys {
	
	public void setNewAction(String id) throws JSONException, IOException;

}
