/*
 * Bluetooth serial port (btspp://) for the game under MicroEmulator. MicroEmulator's
 * Connector.open("btspp://...") loads this class (org.microemu.cldc.<scheme>.Connection) and
 * calls open(name); it hands the URL to BlueCove, which gives the server notifier or the client
 * stream connection. Run with BlueCove (and bluecove-emu for its emulated stack) on the class
 * path after the MicroEmulator jars.
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ClosedConnection {

	public javax.microedition.io.Connection open(String name) throws IOException {
		return MicroeditionConnector.open(name);
	}
}
