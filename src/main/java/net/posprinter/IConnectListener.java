/*
 * Defines the codes that connections pass to onStatus, along with their info and a message.
 */
package net.posprinter;

/**
 * Hears the state of a connection, on the main thread.
 */
public interface IConnectListener {
    int CONNECT_SUCCESS = 0;
    int CONNECT_FAIL = -1;
    int SEND_FAIL = 3;
    int USB_ATTACHED = 5;
    int USB_DETACHED = 6;

    void onStatus(int code, String connInfo, String msg);
}
