package app.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class RfcommClient implements Link, Runnable, DiscoveryListener {
    private DiscoveryAgent agent;
    private static UUID[] uuids = null;
    private Vector services = new Vector();
    private StreamConnection connection = null;
    private DataInputStream input;
    private DataOutputStream output;
    private int errorCount = 0;
    private Object lock = new Object();
    private boolean running = true;
    private DataListener listener=null;
    private ErrorListener errorHandler;
    private DeviceListener deviceListener;
    private Thread thread ;
    private LocalDevice localDevice;
    private Object writeLock;


    public RfcommClient(UUID [] u , DataListener l,ErrorListener el,DeviceListener dl){
        errorHandler = el;
        deviceListener = dl;
        thread = null;
        localDevice = null;
        writeLock = new Object();
        if(u == null){
            uuids = new UUID[2];
            uuids[0] = new UUID(0x1101);//寻找"Serial Port"服务的SPP UUID
            uuids[1] = new UUID(0x03);//RFCOMM
        }else{
            uuids = u;
        }

        listener = l;
    }

    public final void send(byte data[]){
        try {
            try {
                synchronized (writeLock) {
                    byte [] h = new byte[2];

                    h[0] = (byte)(data.length>>8);
                    h[1] = (byte)(data.length);

                    output.write(h);
                    output.write(data);
                    output.flush();
                }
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
        running = true;
        (new Thread(this)).start();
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

            running = false;
            if (connection != null){
                connection.close();
                connection = null;
            }

            System.gc();
        } catch (Exception e) {
        }
        thread = null;
    }

    public final void run(){
        try {
            Class.forName("javax.bluetooth.RemoteDevice");
        } catch (ClassNotFoundException e) {
            errorHandler.onError(2);
            e.printStackTrace();
            return;
        }
        localDevice = null;
        try {
            localDevice = LocalDevice.getLocalDevice();
        } catch (BluetoothStateException e) {
            errorHandler.onError(0);
            e.printStackTrace();
            return;
        }

        agent = localDevice.getDiscoveryAgent();
        try {
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (BluetoothStateException e) {
            errorHandler.onError(11);
            return;
        }
        synchronized (this) {
            try {
                this.wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void cancelInquiry(){
        agent.cancelInquiry(this);
    }

    public final void connectTo(RemoteDevice rd){
        try
        {
            agent.searchServices(null,uuids,rd,this);
        }catch (BluetoothStateException e)
        {
            e.printStackTrace();
            errorHandler.onError(10);
            return;
        }catch (RuntimeException e)
        {
            e.printStackTrace();
            errorHandler.onError(10);
            return;
        }
        synchronized (lock)
        {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        String address = null;
        if (services.size() <=0)
        {
            errorHandler.onError(5);
            return;
        }
        int i=0;
        for( ; i< services.size(); i++)
        {
            ServiceRecord s = (ServiceRecord)services.elementAt(i);
            if(s!= null)
            {
                address = s.getConnectionURL(0,false);
                if(address != null)
                {
                    break;
                }
            }

        }
        if(i== services.size())
        {
            errorHandler.onError(7);
            return;
        }
        try {
            connection = (StreamConnection) Connector.open(address);
            //获取输入输出流
            input = connection.openDataInputStream();
            output = connection.openDataOutputStream();
        }catch (Exception e){
            e.printStackTrace();
            stop();
            errorHandler.onError(11);
            return;
        }
	    listener.onStatus(1);
        byte [] cmd = new byte[2];
        for(i = 0 ; i< cmd.length;++i){
            cmd[i] = 0;
        }
        try {
            send(cmd);
        }catch (Exception e){
            // send passes an IOException on undeclared
            e.printStackTrace();
        } 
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
        }
    }

    public final void deviceDiscovered(RemoteDevice remoDev, DeviceClass arg1)
    {
        deviceListener.onDeviceFound(remoDev);
    }

    public final void inquiryCompleted(int errorType)
    {
    	System.out.println("start inquiry completed");
        System.out.println("complete inquary ");
        synchronized (this)
        {
            this.notify();
        }
        errorHandler.onError(9);

    }

    public final void serviceSearchCompleted(int transID, int respCode){
        System.out.println("complete service Search");
        synchronized (lock)
        {
            lock.notifyAll();
            System.out.println("共发现" + services.size() + "个服务\n");
        }
    }

    public final void servicesDiscovered(int transbID,  ServiceRecord[] servRecord)
    {
        //这个服务地址，就是搜索到的服务对应的连接地址。
        System.out.println("get server");
        for (int i=0; i<servRecord.length; i++)
        {
            services.addElement(servRecord[i]);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
