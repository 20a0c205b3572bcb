package game;

import app.bluetooth.RfcommClient;
import javax.bluetooth.RemoteDevice;

/**
 * Background task that starts the service search on the selected Bluetooth device.
 */
final class DeviceSearchTask implements Runnable {
    private final Dialog dialog;

    DeviceSearchTask(Dialog dialog) {
        this.dialog = dialog;
    }

    public final void run() {
        // Sets the dialog's search phase to 2 and shows one status line before the blocking connect
        // call.
        Dialog.setSearchPhase(dialog, 2);
        Dialog.setLines(dialog, new String[1]);
        Dialog.getLines(dialog)[0] = "\u6b63\u5728\u67e5\u627e\u670d\u52a1...";
        ((RfcommClient) Dialog.getClient(dialog)).connectTo((RemoteDevice) Dialog.getDevices(dialog).elementAt(Dialog.getDeviceIndex(dialog)));
    }
}
