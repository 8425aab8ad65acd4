/*
 * Runs one low-priority background thread that checks every registered SecureConnection once a
 * second and calls retry() on each one whose session is active and whose expiry time has passed.
 * Connections add and remove themselves through register and unregister, so the map is shared
 * between the monitor thread and the connection threads. getInstance creates and starts the thread
 * on first use.
 */
package net.welrania.protoconfid.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionMonitor extends Thread {

    /**
     * Keyed by hashCode(), so two connections with equal hash codes share one entry.
     */
    private ConcurrentHashMap<Integer, SecureConnection> connections = new ConcurrentHashMap<Integer, SecureConnection>();

    private boolean running = true;

    private static ConnectionMonitor instance;

    public static synchronized ConnectionMonitor getInstance(){
        if(instance == null){
            instance = new ConnectionMonitor();
            instance.start();
        }
        return instance;
    }

    public synchronized void register(SecureConnection connection){
        if(connection == null){
            return;
        }
        connections.put(connection.hashCode(), connection);
    }

    public synchronized void unregister(SecureConnection connection){
        if(connection == null){
            return;
        }
        connections.remove(connection.hashCode());
    }

    @Override
    public void run() {
        super.run();

        this.setPriority(Thread.MIN_PRIORITY);

        while(running) {
            checkExpiry();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        connections.clear();
        instance = null;
    }

    private void checkExpiry(){
        for(Map.Entry<Integer, SecureConnection> entry : connections.entrySet()){
            SecureConnection connection = entry.getValue();
            if(connection == null) {
                continue;
            }
            if(!connection.isSessionActive()){
                continue;
            }
            long sessionExpiry = connection.getSessionExpiry();
            if(sessionExpiry <= 0){
                continue;
            }
            // Integer division truncates toward zero, so an expiry 999 ms ahead gives 0 and
            // already triggers retry().
            long diff = (sessionExpiry - System.currentTimeMillis()) / 1000;
            if(diff <= 0){
                connection.retry();
            }
        }
    }
}
