/*
 * A MIDlet base that owns one SmsController and passes SMS settings and requests to it. The
 * constructor reads the ApplicationID property and builds the controller. setAddress and
 * setRecipients fill the controller's port, url and addresses, and sendSms hands it a screen, text
 * and counts before asking it to prompt. busy starts true and sendSms clears it, so only the first
 * sendSms call reaches the controller; nothing here sets it back.
 */
package com.cv.sms;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.SmsController;

public class SmsApiMIDlet extends MIDlet 
{
	private SmsController sender;
	public boolean busy;
	public boolean retryEnabled;
	public String appId;
	
	public final void setRecipients(String docNumber, String orgNumber) 
	{
		// The array is made once with two slots. Later calls overwrite both entries, so passing
		// null for orgNumber clears slot 1.
		if (sender.addresses == null) 
		{
			sender.addresses = new String[2];
		}
		sender.addresses[0] = docNumber;
		sender.addresses[1] = orgNumber;
	}
	
	public final void setAddress(String port) 
	{
		sender.port = port;
		sender.url = new StringBuffer("sms://").append(port).toString();
	}

	public static boolean isSupported() 
	{
		return true;
	}

	public SmsApiMIDlet() 
	{
		retryEnabled = true;
		busy = true;
		init();
	}

	private void init() 
	{
		// A missing ApplicationID leaves appId as the empty string, never null.
		this.appId = ((appId = this.getAppProperty("ApplicationID")) == null) ? "" : appId;
		sender = new SmsController(this);
	}
	
	public void startApp() 
	{
	}
	
	public void pauseApp() 
	{
	}

	public void destroyApp(boolean unconditional) 
	{
		if (sender != null) 
		{
			sender.close2();
		}
	}
	
	public final void sendSms(String text, Displayable screen, String positiveMessage, int negativeMessage, int timeout) 
	{
		if (busy) 
		{
			busy = false;
			sender.previous = screen;
			sender.text = positiveMessage;
			sender.firstCount = negativeMessage;
			sender.secondCount = timeout;
			sender.showPrompt(text);
		}
	}

	public final void showError(int message) 
	{
		// Codes other than 2, 3 and 4 show nothing.
		if (message == 2) 
		{
			sender.showError("\u53d1\u9001\u5931\u8d25");
		}
		if (message == 3) 
		{
			sender.showError("\u63a5\u6536\u5931\u8d25");
		}
		if (message == 4) 
		{
			sender.showError("\u9a8c\u8bc1\u7801\u9519\u8bef");
		}
	}

	public void onSmsResult(int event) 
	{
		// Events other than 0 and 1 are ignored.
		if (event == 0) 
		{
			sender.showNotice("\u53d1\u9001\u6210\u529f");
		}
		if (event == 1) 
		{
			sender.showNotice("\u6536\u5230\u786e\u8ba4\u4fe1\u606f");
		}
	}

	public final void retry() 
	{
		if (retryEnabled) 
		{
			sender.returnToMain(false);
		}
	}
	
	public void onSmsConfirm() 
	{
		sender.returnToMain(true);
	}
}
