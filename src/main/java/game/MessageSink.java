package game;

public interface MessageSink {

    /**
     * level and duration are passed to the sink as given.
     */
    void showMessage(String message, int level, int duration);

    void showTitle(String message);

    void showHint(String message);

    void setState(int state);

    void showMenu(String title, String[] items, int selectedIndex, int param1, int param2);
}
