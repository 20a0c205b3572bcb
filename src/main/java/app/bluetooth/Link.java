package app.bluetooth;

public interface Link {
    void send(byte[] data);

    void start2();

    void stop();
}
