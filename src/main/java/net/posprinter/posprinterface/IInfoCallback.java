/*
 * Callback for one PrinterInfo, whose strings may still be null.
 */
package net.posprinter.posprinterface;

import net.posprinter.model.PrinterInfo;

public interface IInfoCallback {
    void receive(PrinterInfo info);
}
