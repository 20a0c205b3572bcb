/*
 * Stand-in for the phone's SMS service (javax.wireless.messaging, which this host does not have).
 * Only what the game calls: a message whose body is text.
 * Delivery is done by org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	void setPayloadText(String text);
}
