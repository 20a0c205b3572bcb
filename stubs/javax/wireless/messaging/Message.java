/*
 * Stand-in for the phone's SMS service (javax.wireless.messaging, which this host does not have).
 * Only what the game calls: a message carries the address it is sent to.
 * Delivery is done by org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {

	void setAddress(String address);
}
