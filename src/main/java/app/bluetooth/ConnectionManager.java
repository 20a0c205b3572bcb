package app.bluetooth;

import javax.bluetooth.UUID;

public final class ConnectionManager {
    private static ConnectionManager instance = null;
    private RfcommServer server = null;
    private RfcommClient client = null;
    public static synchronized ConnectionManager getInstance(){
        if(instance == null){
            instance = new ConnectionManager();
        }
        return instance;
    }

    public final void startServer(String id,DataListener l,ErrorListener el){
        if(server != null){
            server.stop();
            server = null;
        }

        server = new RfcommServer(id,l,el);
    }

    public final void startClient(UUID[] u, DataListener l,ErrorListener el,
							DeviceListener dl){
        if(client != null){
            client.stop();
            client = null;
        }
        client = new RfcommClient(null, l, el, dl);
    }

    public final Link getServer(){
        return server;
    }

    public final Link getClient(){
        return client;
    }
}
