package app.bluetooth;

import javax.bluetooth.RemoteDevice;

public interface DeviceListener {
    void onDeviceFound(RemoteDevice device);
}
