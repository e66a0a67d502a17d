/*
 * Turns every TcpListener and RtuListener callback into one text line and puts it, prefixed with
 * name, on a blocking queue, so a test can wait for the next event with a timeout and compare
 * plain strings. Two instances can share one queue under different prefixes to show the order in
 * which listeners were called.
 */
package boi.mbus;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records each listener event as a line, such as "ReadComplete flag [1, 0]", for tests and the example. */
class Events implements TcpListener, RtuListener {
    final BlockingQueue<String> queue;
    final String name;
    /**
     * The thread that ran the latest callback. It is volatile because worker threads set it while
     * the test thread reads it.
     */
    volatile Thread thread;

    Events() {
        this(new LinkedBlockingQueue<>(), "");
    }

    Events(BlockingQueue<String> queue, String name) {
        this.queue = queue;
        this.name = name;
    }

    private void add(String event) {
        thread = Thread.currentThread();
        queue.add(name + event);
    }

    /** The next event, or null when none comes within the given milliseconds. */
    String next(long millis) throws InterruptedException {
        return queue.poll(millis, TimeUnit.MILLISECONDS);
    }

    public void ReadComplete(int[] data, String flag) {
        add("ReadComplete " + flag + " " + Arrays.toString(data));
    }

    public void ReadFail(int errorCode, String flag) {
        add("ReadFail " + errorCode + " " + flag);
    }

    public void WriteComplete(int[] data, String flag) {
        // The written values are left out of the line. Tests check them in the PLC image instead.
        add("WriteComplete " + flag);
    }

    public void WriteFail(int errorCode, String flag) {
        add("WriteFail " + errorCode + " " + flag);
    }

    public void ConnectComplete() {
        add("ConnectComplete");
    }

    public void ConnectFail() {
        add("ConnectFail");
    }
}
