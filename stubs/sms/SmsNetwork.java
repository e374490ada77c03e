package sms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Stand-in for the SMS billing network, which is not rebuilt here. MicroEmulator loads it with
 * "--impl sms.SmsNetwork" and it then serves every sms:// connection the MIDlet opens. It builds
 * text messages and records each one sent; it answers unpaid: every send fails unless a test has
 * called accept(true). An accepted send is confirmed by a reply to the next connection that listens.
 */
public final class SmsNetwork implements ImplementationInitialization, ConnectorDelegate
{
	/** Every message given to send, as "address|text". */
	public static final Vector sent = new Vector();
	private static final Vector replies = new Vector();
	private static boolean accepting;

	/** Only a test's own call lets purchases through. */
	public static void accept(boolean yes)
	{
		accepting = yes;
	}

	public void registerImplementation(Map parameters)
	{
		ImplFactory.registerGCF("sms", this);
	}

	public void notifyMIDletStart()
	{
	}

	public void notifyMIDletDestroyed()
	{
	}

	public Connection open(String name)
	{
		return new Link(name);
	}

	public Connection open(String name, int mode)
	{
		return open(name);
	}

	public Connection open(String name, int mode, boolean timeouts)
	{
		return open(name);
	}

	public DataInputStream openDataInputStream(String name) throws IOException
	{
		throw new IOException("sms carries messages, not streams");
	}

	public DataOutputStream openDataOutputStream(String name) throws IOException
	{
		throw new IOException("sms carries messages, not streams");
	}

	public InputStream openInputStream(String name) throws IOException
	{
		throw new IOException("sms carries messages, not streams");
	}

	public OutputStream openOutputStream(String name) throws IOException
	{
		throw new IOException("sms carries messages, not streams");
	}

	private static final class Link implements MessageConnection
	{
		private final String url;

		Link(String url)
		{
			this.url = url;
		}

		public Message newMessage(String type)
		{
			return newMessage(type, url);
		}

		public Message newMessage(String type, String address)
		{
			// Any type gives a text message here, addressed to the link's URL and with no payload.
			// The WMA connection gives a binary or multipart message for those types.
			return new Text(address, null);
		}

		public int numberOfSegments(Message message)
		{
			// Always 1 here, whatever the text's length; the WMA connection counts the segments
			// the message needs.
			return 1;
		}

		public void send(Message message) throws IOException
		{
			sent.addElement(message.getAddress() + "|" + ((TextMessage) message).getPayloadText());
			if (!accepting)
			{
				throw new IOException("unpaid");
			}
			replies.addElement(new Text(message.getAddress(), "confirmed"));
		}

		public Message receive() throws IOException
		{
			if (replies.isEmpty())
			{
				throw new IOException("no message");
			}
			Message reply = (Message) replies.firstElement();
			replies.removeElementAt(0);
			return reply;
		}

		public void setMessageListener(MessageListener listener)
		{
			// The listener is told only during this call, and only if a reply is already waiting.
			// The WMA connection calls it whenever a message arrives later.
			if (listener != null && !replies.isEmpty())
			{
				listener.notifyIncomingMessage(this);
			}
		}

		public void close()
		{
		}
	}

	private static final class Text implements TextMessage
	{
		private String address;
		private String payload;
		private final Date timestamp = new Date();

		Text(String address, String payload)
		{
			this.address = address;
			this.payload = payload;
		}

		public String getAddress()
		{
			return address;
		}

		public void setAddress(String address)
		{
			this.address = address;
		}

		public Date getTimestamp()
		{
			return timestamp;
		}

		public String getPayloadText()
		{
			return payload;
		}

		public void setPayloadText(String text)
		{
			payload = text;
		}
	}
}
