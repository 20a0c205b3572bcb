package app.bluetooth;

public interface ErrorListener {
    void onError(int code);
}
