// Stand-in for the JPD printer service's interface, which is the device maker's and is not
// published: only the method that JpdPrinter calls, written from that caller. Debian's aidl
// turns it into Java at build time.
package com.iposprinter.iposprinterservice;

interface IPrinterService {
    void printRawData(in byte[] data);
}
