package app.bluetooth;

public interface Link {
    void send(byte[] data);

    void startThread();

    void stop();
}
