package app.bluetooth;

public interface DataListener {
    void onData(byte[] b);
    /**
     * 状态
     * @param status
     *	1 连接成功
     *	4 断开连接
     */
    void onStatus(int status);
}
