/*
 * Builds the asynchronous half of IDeviceConnection on the subclass's connectSync, closeSync,
 * sendSync and readSync. connect, close and readData run them on the single background thread, so
 * they keep submission order, and results and statuses are posted to the main thread. sendData
 * writes at once, or appends to the held buffer while a transaction is on; transactionPrint sends
 * that buffer as one write.
 */
package net.posprinter.connection;

import java.io.ByteArrayOutputStream;

import net.posprinter.IConnectListener;
import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.posprinterface.IDataCallback;

/**
 * A connection whose reads are synchronous; the asynchronous calls run them on
 * POSConnect.backgroundThreadExecutor and answer on the main thread.
 */
public abstract class SyncConnection implements IDeviceConnection {
    protected IConnectListener listener;
    protected String connectInfo = "";
    private boolean transaction;
    private final ByteArrayOutputStream held = new ByteArrayOutputStream();

    /** Drops what was received and not yet read, so that the next readSync answers the next command. */
    public void prepareRead() {
        // Each read waits up to 50 ms. Draining stops at the first empty answer, or at null when
        // the connection is closed, so with nothing pending it costs one 50 ms wait.
        byte[] stale = readSync(50);
        while (stale != null && stale.length > 0) {
            stale = readSync(50);
        }
    }

    @Override
    public void connect(String info, IConnectListener listener) {
        POSConnect.backgroundThreadExecutor.execute(() -> connectSync(info, listener));
    }

    @Override
    public void close() {
        POSConnect.backgroundThreadExecutor.execute(this::closeSync);
    }

    @Override
    public synchronized void sendData(byte[] data) {
        if (transaction) {
            held.write(data, 0, data.length);
        } else {
            sendSync(data);
        }
    }

    @Override
    public void readData(IDataCallback callback) {
        readData(5000, callback);
    }

    @Override
    public void readData(int timeoutMs, IDataCallback callback) {
        POSConnect.backgroundThreadExecutor.execute(() -> {
            byte[] data = readSync(timeoutMs);
            POSConnect.mainThreadExecutor.execute(() -> callback.receive(data));
        });
    }

    @Override
    public String getConnectInfo() {
        return connectInfo;
    }

    @Override
    public synchronized void setTransaction(boolean enable) {
        transaction = enable;
    }

    @Override
    public synchronized void clearTransaction() {
        held.reset();
    }

    @Override
    public synchronized void transactionPrint() {
        sendSync(held.toByteArray());
    }

    protected void notifyStatus(int code, String msg) {
        // Listener and connectInfo are copied before posting, so a later connectSync that replaces
        // them does not change what this status reports.
        IConnectListener current = listener;
        if (current != null) {
            String info = connectInfo;
            POSConnect.mainThreadExecutor.execute(() -> current.onStatus(code, info, msg));
        }
    }
}
