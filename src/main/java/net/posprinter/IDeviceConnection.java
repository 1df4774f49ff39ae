/*
 * The contract every printer connection keeps. It connects and closes, directly or on the
 * background thread, and sends directly or in order through sendData, which a transaction holds
 * until transactionPrint. It reads synchronously or through a callback. SyncConnection builds the
 * asynchronous calls on connectSync, sendSync and readSync.
 */
package net.posprinter;

import net.posprinter.posprinterface.IDataCallback;

public interface IDeviceConnection {

    /** Connects off the caller's thread; the listener hears the result on the main thread. */
    void connect(String info, IConnectListener listener);

    /** Connects on the caller's thread; the listener may be null. */
    boolean connectSync(String info, IConnectListener listener);

    void close();

    void closeSync();

    /** Sends at once, in a transaction too; gives the bytes written, or less than 1. */
    int sendSync(byte[] data);

    /** Sends in order; while a transaction is on, the connection holds the data instead. */
    void sendData(byte[] data);

    /**
     * Gives what came within the timeout: an empty array when nothing came, null when the
     * connection is closed or broken.
     */
    byte[] readSync(int timeoutMs);

    /**
     * SyncConnection gives this form a 5000 ms timeout.
     */
    void readData(IDataCallback callback);

    /** Reads off the caller's thread and answers on the main thread. */
    void readData(int timeoutMs, IDataCallback callback);

    int getConnectType();

    String getConnectInfo();

    void setTransaction(boolean enable);

    void clearTransaction();

    /** Sends what the transaction holds. */
    void transactionPrint();
}
