package boi.mbus;

import java.util.EventListener;

/**
 * Same signatures as RtuListener, so one class can implement both interfaces.
 */
public interface TcpListener extends EventListener {

    public void ReadComplete(int[] data, String writeOption);

    public void ReadFail(int errCnt, String failMsg);

    public void WriteComplete(int[] data, String writeOption);

    public void WriteFail(int errCnt, String failMsg);

    public void ConnectComplete();

    public void ConnectFail();
}
