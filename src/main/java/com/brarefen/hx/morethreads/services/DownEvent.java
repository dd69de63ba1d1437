/*
 * Exception that carries a download status code and logs its message when constructed.
 */
package com.brarefen.hx.morethreads.services;

import android.util.Log;

public class DownEvent extends Exception {

	public int down_status;
	
	public DownEvent(String msg,int status)
	{
		super(msg);
		Log.e("down",  "downEvent:"+msg);
		down_status = status;
	
	}
}
