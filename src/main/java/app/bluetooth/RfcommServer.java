package app.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class  RfcommServer implements Link, Runnable  {
    private StreamConnection connection = null;
    private LocalDevice localDevice=null;
    private DataOutputStream output;
    private DataInputStream input;
    private boolean closed=false;
    private StreamConnectionNotifier notifier;
    private String url;
    private int errorCount = 0;
    private boolean running = true;
    private DataListener listener=null;
    private ErrorListener errorHandler;
    private Thread thread = null;

    public RfcommServer(String id,DataListener l,ErrorListener el){
        listener = l;
        errorHandler = el;
        url = "btspp://localhost:" + id +
                ";authenticate=false;encrypt=false;name=RFCOMM Server";
    }

    public final void send(byte data[]){
        try {
            try {
                byte [] h = new byte[2];
                
                h[0] = (byte)(data.length>>8);
                h[1] = (byte)(data.length);

                output.write(h);
                output.write(data);
                output.flush();
            } catch (IOException e) {
                throw e;
            } catch (RuntimeException re){
                re.printStackTrace();
            }

        } catch (Throwable t) {
            // passes the IOException on without declaring it
            throw rethrow(t);
        }
    }

    public final void startThread(){
        if(thread != null){
            stop();
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie){
                ie.printStackTrace();
            }
        }
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public final void stop(){
        running = false;
        try {
            if (output != null) {
                output.close();
                output = null;
            }

            if(input != null){
                input.close();
                input = null;
            }

            closed = true;
            running = false;
            if (connection != null){
                connection.close();
                connection = null;
            }
            if(notifier != null){
                notifier.close();
                notifier = null;
            }

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        thread = null;
    }

    public final void run(){
        try {
            Class.forName("javax.bluetooth.LocalDevice");
        } catch (ClassNotFoundException e) {
            errorHandler.onError(2);
            e.printStackTrace();
            return;
        }

        try {
            localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        } catch (Exception e) {
            errorHandler.onError(0);
            return;
        }

        try {
            notifier = (StreamConnectionNotifier)Connector.open(this.url);
        } catch (Exception e) {
            e.printStackTrace();
            errorHandler.onError(10);
            return;
        }

        while (true) {
            if (closed)
                return;
            try {
                localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                connection = notifier.acceptAndOpen();
                output = connection.openDataOutputStream();
                input = connection.openDataInputStream();
            } catch (IOException e) {
                stop();
                errorHandler.onError(11);
                return;
            }
            break;
        }

        try {
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        } catch (BluetoothStateException e) {
            e.printStackTrace();
        }
        listener.onStatus(1);
        while(running){
            try {
                byte [] b = new byte[2];
                int l = input.read(b);
                int length = b[0];
                if(length<0){
                    length = 256+length;
                }
                int length2 = b[1];
                if(length2<0){
                    length2 = 256+length2;
                }
                int len = (length<<8)+(length2);
                byte [] data = new byte[len];
                int l2 = input.read(data);
                l += l2;
                if(l >0){
                    errorCount = 0;
                    listener.onData(data);
                }else{
                    ++errorCount;
                    if(errorCount > 5){
                        listener.onStatus(4);
                        stop();
                    }
                }
            }catch (IOException e){
                ++errorCount;
                if(errorCount > 5){
                    listener.onStatus(4);
                    stop();
                }
            }catch (RuntimeException re){
                re.printStackTrace();
            }
            try {
                Thread.sleep(100);
            }catch (InterruptedException ie){
                ie.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
