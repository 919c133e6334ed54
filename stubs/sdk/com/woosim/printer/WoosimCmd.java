// Stand-in for the Woosim printer SDK's com.woosim.printer.WoosimCmd (vendor jar "WoosimLib",
// served by no registry). Only the member the app calls: the printer-initialise command.
package com.woosim.printer;

public class WoosimCmd {
    /** ESC @: resets the printer to its power-on state. */
    public static byte[] initPrinter() {
        return new byte[]{0x1B, 0x40};
    }
}
