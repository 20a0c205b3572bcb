/*
 * Stand-in for the phone's SMS service. MicroEmulator's Connector.open("sms://...") loads this
 * class (org.microemu.cldc.<scheme>.Connection) and calls open(name). The connection it returns
 * "sends" a text message by appending its address and text, in UTF-8, to the file named by the
 * system property sms.outbox (for example -Dsms.outbox=/tmp/sms-outbox.txt), so that a person
 * can read what the game sent. send throws IOException when the property is not set or the file
 * cannot be written, as a phone does when a message cannot go out.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	/** The system property that names the outbox file. */
	public static final String OUTBOX_PROPERTY = "sms.outbox";

	private String url;

	private boolean closed;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.url = name;
		return connection;
	}

	public Message newMessage(String type) {
		if (!"text".equals(type)) {
			throw new IllegalArgumentException("only text messages are supported: " + type);
		}
		Text message = new Text();
		message.address = url;
		return message;
	}

	public void send(Message message) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		Text text = (Text) message;
		String outbox = System.getProperty(OUTBOX_PROPERTY);
		if (outbox == null || outbox.length() == 0) {
			throw new IOException("no outbox: set -D" + OUTBOX_PROPERTY + "=<file>");
		}
		synchronized (Connection.class) {
			Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
			try {
				out.write("to: " + text.address + "\n");
				out.write(text.payload + "\n");
				out.write("\n");
			} finally {
				out.close();
			}
		}
	}

	public void close() throws IOException {
		closed = true;
	}

	/** The text message newMessage("text") gives. */
	static final class Text implements TextMessage {

		String address;

		String payload;

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
