/*
 * Posts a form of name=value pairs to an order server on a worker thread and turns the reply into
 * a user-facing message and a paid flag. Callers call clearParams, add pairs with addParam, then
 * execute. When run ends it calls the canvas's showLoading, and by then getResponse and isPaid
 * hold the outcome. run reads the body only on HTTP 200, uses "1" for other HTTP statuses and "2"
 * when an exception escapes, then maps the text after "status=" to a message. run is synchronized,
 * so overlapping execute calls on one instance run one after another.
 */
package app.host;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import game.GameCanvas;

public final class OrderClient implements Runnable {

    /**
     * Raw reply, or the "1"/"2" marker, saved before response is replaced by a message; the
     * fallback failure text quotes it.
     */
    private String lastResult;

    /**
     * HTTP status of the last request, or -1 when the request threw.
     */
    private int responseCode;

    private String response;

    /**
     * Form body as pairs joined by '&'. It starts null, so clearParams must run before the first
     * addParam or execute.
     */
    private String params;

    /**
     * True only when the last status was 1300 or 1301; cleared at the start of each run.
     */
    private boolean paid;

    private GameCanvas game;

    public OrderClient(GameCanvas game) {
        this.game = game;
    }

    /**
     * Opens an HTTP POST request in a new thread and stores the response string.
     */
    public final void execute() {
        new Thread(this).start();
    }

    /**
     * Parses an integer from its string representation.
     *
     * @param value integer in its string representation
     * @return int value of the specified string
     */
    private static int parseStatus(String value) throws NumberFormatException {
        // Text such as "abc" throws NumberFormatException, which run's catch turns into the
        // fallback failure message.
        return Integer.valueOf(value).intValue();
    }

    /**
     * Returns last response.
     */
    public final String getResponse() {
        return this.response;
    }

    /**
     * Returns whether the last response was paid (status 1300 or 1301).
     */
    public final boolean isPaid() {
        return this.paid;
    }

    /**
     * Adds name=value parameter to the form be sent.
     */
    public final void addParam(String name, String value) {
        // A separator is added only when pairs already exist: addParam("a","1") then
        // addParam("b","2") gives "a=1&b=2". Values are appended as given, with no URL encoding.
        if (!this.params.equals("")) {
            this.params = new StringBuffer().append(this.params).append("&").toString();
        }

        this.params = new StringBuffer()
                .append(this.params)
                .append(name)
                .append("=")
                .append(value)
                .toString();
    }

    /**
     * Clears parameters of the form.
     */
    public final void clearParams() {
        this.params = "";
    }

    /**
     * Runs the HTTP POST operation and populates the
     * response string with the result.
     */
    public final synchronized void run() {
        // Reset first so a failed run never reports the previous reply or paid state.
        this.response = "";
        this.paid = false;
        HttpConnection httpConn = null;
        DataOutputStream os = null;
        InputStream is = null;

        try {
            // The setting order.url names the order server; a phone without it uses the gateway.
            String Url = System.getProperty("order.url");
            if (Url == null) {
                Url = "http://10.0.0.172:80/bizcontrol/OrderSingleGame";
            }

            httpConn = (HttpConnection) Connector.open(Url);
            httpConn.setRequestMethod(HttpConnection.POST);
            // X-Online-Host tells a WAP gateway proxy which host the request is meant for.
            httpConn.setRequestProperty("X-Online-Host", "wap.shouji.com.cn");
            httpConn.setRequestProperty("Accept", "*/*");
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // write form to connection stream
            byte[] msg = this.params.toString().getBytes();
            // Counts encoded bytes, not characters, so non-ASCII values get the right length.
            httpConn.setRequestProperty("Content-Length", Integer.toString(msg.length));
            os = httpConn.openDataOutputStream();
            os.write(msg);
            os.close();

            // get response code
            this.responseCode = httpConn.getResponseCode();

            // was response ok?
            if (this.responseCode == HttpConnection.HTTP_OK) {
                // read response
                is = httpConn.openInputStream();
                // getLength gives -1 when the server sends no length; nothing is then read, and
                // the empty response later fails status parsing.
                int responseLength = (int) httpConn.getLength();
                if (responseLength > 0) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] chunk = new byte[512];
                    int remaining = responseLength;
                    int n;
                    // Reads at most the declared length in 512-byte chunks: 1200 bytes arrive as
                    // 512, 512, then 176. An early end of stream keeps what arrived.
                    while (remaining > 0
                            && (n = is.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
                        body.write(chunk, 0, n);
                        remaining -= n;
                    }
                    this.response = new String(body.toByteArray());
                }
            } else {
                // check HTTP response error
                this.response = "1";
            }
        } catch (Exception e) {
            // check for HTTP connection error
            System.out.println(new StringBuffer().append("error")
                    .append(e.getMessage())
                    .toString());
            this.responseCode = -1;
            this.response = "2";
        } finally {
            // All closes share one try, so an exception from one skips those after it.
            try {
                // close connection
                if (httpConn != null) {
                    httpConn.close();
                }
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }

            } catch (Exception e) {
            }
        }
        // Saved here because response is overwritten with a message below.
        this.lastResult = this.response;
        try {
            this.response.substring(this.response.indexOf("hRet=") + 5);
            // For a reply ending in status=1300 and a CR LF, this keeps 1300 plus the line end,
            // which the next line cuts off.
            String sStatus = this.response.substring(this.response.indexOf("status=") + 7);

            // A carriage return must follow the status; without one substring throws and the catch
            // below reports the raw reply.
            sStatus = sStatus.substring(0, sStatus.indexOf("\r")).trim();
            this.paid = sStatus.equals("1300") || sStatus.equals("1301");
            // Known codes map to fixed messages; codes of 9000 or more get a busy message with the
            // number, and other numeric codes a generic failure quoting it.
            if (sStatus.trim().equals("1300"))
                this.response = "您已购买成功，本次激活扣费12元,请继续游戏。（状态码：1300）";
            else if (sStatus.trim().equals("1301"))
                this.response = "激活成功，本次激活不扣费，请继续游戏。（状态码：1301）";
            else if (sStatus.trim().equals("1312"))
                this.response = "用户请求消费业务所属的套餐不存在订购关系（状态码：1312）";
            else if (sStatus.trim().equals("1316"))
                this.response = "用户不存在该套餐订购关系（状态码：1316）";
            else if (sStatus.trim().equals("115"))
                this.response = "您还没有订购本业务，请先订购（状态码：115）";
            else if (sStatus.trim().equals("118"))
                this.response = "您已经订购本业务（状态码：118）";
            else if (sStatus.trim().equals("139"))
                this.response = "您的手机号码无法使用本业务（状态码：139）";
            else if (sStatus.trim().equals("140"))
                this.response = "您没有点播本业务（状态码：140）";
            else if (sStatus.trim().equals("141"))
                this.response = "您的手机号码无法使用本业务（状态码：141）";
            else if (sStatus.trim().equals("1832"))
                this.response = "此业务未上线，敬请期待（状态码：1832）"; // 此业务未上线    
            else if (sStatus.trim().equals("1836"))
                this.response = "此业务代测试（状态码：1836）"; // 此业务代测试    
            else if (sStatus.trim().equals("1874"))
                this.response = "您的手机号码无法使用本业务（状态码：1874）";
            else if (sStatus.trim().equals("1875"))
                this.response = "无法获取您的手机号，请稍候再试（状态码：1875）";
            else if (sStatus.trim().equals("1877"))
                this.response = "请使用手机访问（状态码：1877）"; // 请使用手机访问    
            else if (parseStatus(sStatus) >= 9000)
                this.response = new StringBuffer().append("系统繁忙,现在无法使用,请您稍后再试（状态码：")
                        .append(parseStatus(sStatus))
                        .append("）").toString();
            else
                this.response = new StringBuffer().append("激活失败（状态码：")
                        .append(sStatus)
                        .append("），请返回重试")
                        .toString();
        } catch (Exception e) {
            // Reached when no status can be parsed; for the one-character marker "2" the substring
            // calls above throw, so the message quotes "2".
            this.response = "激活失败（状态码：" + this.lastResult + "），请返回重试";
        }
        // Runs after every outcome, on the worker thread; getResponse and isPaid are final by this
        // point.
        game.showLoading();
    }
}
