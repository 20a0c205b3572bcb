package app.host;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import game.MainMidlet;

public final class SmsSender
        implements Runnable {
    private String target;
    private String text;
    private int action;
    /**
     * Shared by every sender, so a later send overwrites an earlier outcome.
     */
    public static int result;

    private SmsSender(String target, String text) {
        this.target = target;
        this.text = text;
        this.action = 1;
    }

    public final void run() {
        try {
            result = 0;
            switch (this.action) {
                case 1:
                    MessageConnection connection = (MessageConnection) Connector.open(this.target);
                    TextMessage message = (TextMessage) connection.newMessage("text");
                    message.setAddress(this.target);
                    message.setPayloadText(this.text);
                    connection.send(message);
                    connection.close();
                    break;
                case 2:
                    MainMidlet.instance.platformRequest(this.target);
            }
            result = 1;
        } catch (Exception ex) {
            result = -1;
        }
    }

    public static void sendSms(String target, String content) {
        DisplayHost.setMusicOn(false);
        String buffer = "";
        char[] chars = target.toCharArray();
        if ((chars[0] == '1') && (chars[1] == '0') && (chars[2] == '6')) {
            buffer = new StringBuffer().append("sms://").append(target).toString();
        } else {
            if (chars[0] != '+') {
                buffer = new StringBuffer().append("sms://+").append(target).toString();
            }
            if (chars[0] == '+') {
                buffer = new StringBuffer().append("sms://").append(target).toString();
            }
        }
        SmsSender sender = new SmsSender(buffer, content);
        Thread thread = new Thread(sender);
        thread.start();
    }
}
