/*
 * Callbacks that report read and write results, as int data or an error code, each with a string
 * flag, plus connection success or failure.
 */
package boi.mbus;

import java.util.EventListener;

public interface RtuListener extends EventListener {

    public void ReadComplete(int[] data, String flag);

    public void ReadFail(int errorCode, String flag);

    public void WriteComplete(int[] data, String flag);

    public void WriteFail(int errorCode, String flag);

    public void ConnectComplete();

    public void ConnectFail();
}
