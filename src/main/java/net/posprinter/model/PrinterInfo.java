/*
 * Holds a printer's connection type, fixed at construction, and identity strings that stay null
 * until set.
 */
package net.posprinter.model;

public class PrinterInfo {
    public final int connectType;
    public String modelId;
    public String firmwareVersion;
    public String markerName;
    public String serialNumber;
    public String printerUniqueId;
    public String modelName;

    public PrinterInfo(int connectType) {
        this.connectType = connectType;
    }
}
