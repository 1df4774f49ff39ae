/*
 * print turns each row into one fixed-width line and sends it in the given charset, one sendData a
 * row.
 */
package net.posprinter.model;

import java.io.UnsupportedEncodingException;
import java.util.List;

import net.posprinter.IDeviceConnection;

/**
 * A table of text rows, printed one line a row, each cell cut or padded to its column's width
 * in characters.
 */
public class PTable {
    private final List<String[]> rows;
    private final int[] widths;

    public PTable(List<String[]> rows, int[] widths) {
        this.rows = rows;
        this.widths = widths;
    }

    public void print(IDeviceConnection connection, String charset) throws UnsupportedEncodingException {
        for (String[] row : rows) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < widths.length; i++) {
                // Missing cells print as blanks, and cells beyond widths are ignored.
                String cell = i < row.length ? row[i] : "";
                // Longer cells are cut and shorter ones padded with spaces: at width 4, "Coffee"
                // gives "Coff" and "Tea" gives "Tea ".
                line.append(cell, 0, Math.min(cell.length(), widths[i]));
                for (int pad = cell.length(); pad < widths[i]; pad++) {
                    line.append(' ');
                }
            }
            connection.sendData((line + "\n").getBytes(charset));
        }
    }
}
