/*
 * Callback that receives a single integer status code.
 */
package net.posprinter.posprinterface;

public interface IStatusCallback {
    void receive(int code);
}
