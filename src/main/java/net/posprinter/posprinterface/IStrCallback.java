/*
 * Callback that receives a single string result.
 */
package net.posprinter.posprinterface;

public interface IStrCallback {
    void receive(String str);
}
