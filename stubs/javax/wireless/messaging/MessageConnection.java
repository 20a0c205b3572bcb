/*
 * Stand-in for the phone's SMS service (javax.wireless.messaging, which this host does not have).
 * Only what the game calls: Connector.open("sms://...") gives one of these, newMessage("text")
 * makes a TextMessage, and send delivers it. org.microemu.cldc.sms.Connection is the one
 * implementation; it appends each sent message to the file named by -Dsms.outbox.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
