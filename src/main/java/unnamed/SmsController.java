/*
 * Runs an SMS exchange for the midlet. It shows prompt, error and notice forms, hands confirmed
 * sends to SendThread, and listens on a fixed port for a reply. Only one MessageConnection is held
 * at a time: open replaces it and close2 releases it. A message arriving on that connection is
 * read on a new thread, and the outcome goes back to the midlet as a result code or an error code.
 */
package unnamed;

import com.cv.sms.SmsApiMIDlet;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsController implements CommandListener, Runnable, MessageListener
{
	public SmsApiMIDlet midlet;
	private Display display;
	public Displayable previous;
	private MessageConnection connection;
	private Message message;
	private Form promptForm;
	private Form retryForm;
	private Form noticeForm;
	private Form errorForm;
	private Command okCommand;
	private Command cancelCommand;
	public String[] addresses;
	public String port;
	public String url;
	public String text;
	public int firstCount;
	public int secondCount;

	public SmsController(SmsApiMIDlet midlet)
	{
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		this.init();
	}

	private void init()
	{
		this.port = ":5000";
		this.url = new StringBuffer("sms://").append(this.port).toString();
		this.addresses = new String[2];
		this.okCommand = new Command("\u786e\u5b9a", 4, 1);
		this.cancelCommand = new Command("\u53d6\u6d88", 2, 1);
	}

	public final void open()
	{
		try
		{
			// Any earlier connection is closed first, so only one is held at a time.
			if (this.connection != null)
				this.close2();
			this.connection = (MessageConnection) Connector.open(this.url);
			// Registers this object so that notifyIncomingMessage fires when a message arrives on
			// the port.
			this.connection.setMessageListener(this);
		}
		catch (Exception e)
		{
			// Open failures are only printed. The connection can then stay null, and no reply will
			// arrive.
			Exception ex = e;
			e.printStackTrace();
		}
	}

	public final void close2()
	{
		if (this.connection != null)
		{
			try
			{
				((Connection) this.connection).close();
			}
			catch (Exception e)
			{
				Exception ex = e;
				e.printStackTrace();
			}
			this.connection = null;
		}
	}

	private void reset()
	{
		// Marks the midlet busy and drops every form so it can be collected. The show methods
		// build a form again when it is needed.
		this.midlet.busy = true;
		this.errorForm = null;
		this.noticeForm = null;
		this.retryForm = null;
		this.promptForm = null;
		System.gc();
	}

	public final void showPrompt(String s)
	{
		// Each call builds a new form. commandAction compares by identity, so only the latest
		// instance is recognised.
		if (this.promptForm != null)
		{
			this.promptForm = null;
			System.gc();
		}
		this.promptForm = new Form("\u63d0\u793a");
		this.promptForm.append(s);
		((Displayable) this.promptForm).addCommand(this.okCommand);
		((Displayable) this.promptForm).addCommand(this.cancelCommand);
		((Displayable) this.promptForm).setCommandListener(this);
		this.display.setCurrent(this.promptForm);
	}

	public final void showError(String s)
	{
		if (this.errorForm != null)
		{
			this.errorForm = null;
			System.gc();
		}
		this.errorForm = new Form("\u9519\u8bef");
		this.errorForm.append(s);
		((Displayable) this.errorForm).addCommand(this.cancelCommand);
		((Displayable) this.errorForm).setCommandListener(this);
		this.display.setCurrent(this.errorForm);
	}

	public final void showNotice(String s)
	{
		if (this.noticeForm != null)
		{
			this.noticeForm = null;
			System.gc();
		}
		this.noticeForm = new Form("\u63d0\u793a");
		this.noticeForm.append(s);
		((Displayable) this.noticeForm).addCommand(this.cancelCommand);
		((Displayable) this.noticeForm).setCommandListener(this);
		this.display.setCurrent(this.noticeForm);
	}

	public final void returnToMain(boolean z)
	{
		if (z)
			this.close2();
		this.display.setCurrent(this.previous);
		this.reset();
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// On the prompt, OK starts sending on a new thread, and any other command returns control
		// to the midlet through onSmsConfirm.
		if (((Object) displayable).equals(this.promptForm))
		{
			if (((Object) command).equals(this.okCommand))
				new SendThread(this).start();
			else
				this.midlet.onSmsConfirm();
		}
		else if (((Object) displayable).equals(this.errorForm))
		{
			// Cancelling an error opens a new prompt, and OK on that prompt sends again.
			if (((Object) command).equals(this.cancelCommand))
				this.showPrompt("\u662f\u5426\u91cd\u8bd5\u4e00\u6b21\uff1f");
		}
		else if (((Object) displayable).equals(this.retryForm))
		{
			if (((Object) command).equals(this.cancelCommand))
				this.midlet.retry();
		}
		else if (((Object) displayable).equals(this.noticeForm))
		{
			if (((Object) command).equals(this.cancelCommand))
				this.returnToMain(true);
		}
	}

	public final void notifyIncomingMessage(MessageConnection connection)
	{
		// Callbacks for other connections are ignored. receive blocks, so it runs on its own
		// thread instead of inside the callback.
		if (connection == this.connection)
		{
			System.out.println("Get Receive Msg!");
			new Thread(this).start();
		}
	}

	public final void run()
	{
		try
		{
			this.message = connection.receive();
			// A null or non-text message ends the run without reporting anything to the midlet.
			if (this.message == null || !(this.message instanceof TextMessage))
				return;
			((TextMessage) this.message).getPayloadText();
			// SmsApiMIDlet.isSupported() decides the outcome: true reports result 1, and false
			// shows error 4.
			if (SmsApiMIDlet.isSupported())
			{
				System.out.println("Right ValidateCode!");
				this.midlet.onSmsResult(1);
			}
			else
			{
				System.out.println("Wrong ValidateCode!");
				this.midlet.showError(4);
			}
		}
		catch (Exception e)
		{
			Exception ex = e;
			e.printStackTrace();
			// Any exception from receive, or from the midlet calls above, shows error 3.
			this.midlet.showError(3);
		}
	}
}
