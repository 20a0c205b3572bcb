/*
 * Callbacks for showing messages, hints and menus, receiving text and reporting a link state.
 */
package game;

public interface MessageSink {

    void showMessage(String message, int level, int duration);

    void receiveMessage(String message);

    void showHint(String message);

    void setLinkState(int state);

    void showMenu(String title, String[] items, int selectedIndex, int param1, int param2);
}
