package boi.mbus;

import java.util.EventListener;

/**
 * Extending EventListener lets implementations be kept in standard EventListenerList registries.
 */
public interface RtuListener extends EventListener {

    public void ReadComplete(int[] data, String writeOption);

    public void ReadFail(int errCnt, String failMsg);

    public void WriteComplete(int[] data, String writeOption);

    public void WriteFail(int errCnt, String failMsg);

    public void ConnectComplete();

    public void ConnectFail();
}
