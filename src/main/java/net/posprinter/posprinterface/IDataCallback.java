/*
 * Receives readData's bytes: empty when nothing came, null when closed.
 */
package net.posprinter.posprinterface;

public interface IDataCallback {
    void receive(byte[] data);
}
