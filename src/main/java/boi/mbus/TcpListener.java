/*
 * Same read, write and connect callbacks as RtuListener, with identical signatures, so one class
 * can implement both with a single set of methods.
 */
package boi.mbus;

import java.util.EventListener;

public interface TcpListener extends EventListener {

    public void ReadComplete(int[] data, String flag);

    public void ReadFail(int errorCode, String flag);

    public void WriteComplete(int[] data, String flag);

    public void WriteFail(int errorCode, String flag);

    public void ConnectComplete();

    public void ConnectFail();
}
