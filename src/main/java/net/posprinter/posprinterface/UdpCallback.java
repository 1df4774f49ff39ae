/*
 * PosUdpNet.searchNetDevice calls it on the main thread, once per 19 byte answer.
 */
package net.posprinter.posprinterface;

/**
 * Hears one printer that answered a network search, with its settings in the form that
 * POSPrinter.udpNetConfig takes.
 */
public interface UdpCallback {
    void receive(byte[] mac, byte[] ip, byte[] mask, byte[] gateway, boolean isDhcpEnable);
}
