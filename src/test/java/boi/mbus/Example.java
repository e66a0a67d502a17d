/*
 * Runs one fixed script twice: first through Tcp against Plc.tcp() on a loopback port, then
 * through Rtu against Plc.bluetooth, with the same sample values filled into the PLC image each
 * time. After every request, show waits for and prints the single event that request produced, so
 * the printed lines follow the order of the requests. The Rtu half ends by shortening the timeout
 * and asking a slave address the PLC does not serve, which prints a failure.
 */
package boi.mbus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: Tcp, then Rtu, each against the PLC stand-in, printing every listener
 * event. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Events events = new Events();

    /** Prints the next event; idling the main looper stands for the app's own main loop. */
    private void show(String what) throws InterruptedException {
        String event = null;
        // There are at most 1000 rounds of idling plus a 10 ms poll, so about ten seconds. If
        // nothing arrives, "null" is printed.
        for (int i = 0; event == null && i < 1000; i++) {
            // RtuTest shows that Rtu's connect events arrive through the main looper. Tcp's arrive
            // without it, so idling does nothing for them.
            shadowOf(Looper.getMainLooper()).idle();
            event = events.next(10);
        }
        System.out.println(what + ": " + event);
    }

    /**
     * Image offsets are zero-based, while request numbers count from 1 within each table. Coil
     * offsets 0 and 2 are coils 1 and 3, so Read(1, 4) reports [1, 0, 1, 0]. Holding offsets 9 and
     * 10 are 40010 and 40011, and input register offset 0 is 30001.
     */
    private static void fill(Plc plc) {
        plc.image.getDigitalOut(0).set(true);
        plc.image.getDigitalOut(2).set(true);
        plc.image.setDigitalIn(1, new SimpleDigitalIn(true));
        plc.image.getRegister(9).setValue(300);
        plc.image.getRegister(10).setValue(301);
        plc.image.setInputRegister(0, new SimpleInputRegister(7));
    }

    @Test
    public void run() throws Exception {
        try (Plc plc = Plc.tcp()) {
            fill(plc);
            // TcpTest shows that a Tcp with any other title does nothing on Connect.
            Tcp tcp = new Tcp("KOYSystem.");
            tcp.addTcpListener(events);
            tcp.Connect("127.0.0.1", plc.port);
            show("Tcp Connect");
            tcp.Read(1, 4, "coils 1..4");
            show("Tcp");
            tcp.Read(10001, 3, "discrete inputs 10001..10003");
            show("Tcp");
            tcp.Read(40010, 3, "holding registers 40010..40012");
            show("Tcp");
            tcp.Read(30001, 2, "input registers 30001..30002");
            show("Tcp");
            // Coils 5..8 are offsets 4..7, so the read back should report [1, 1, 0, 1].
            tcp.Write(5, new int[] {1, 1, 0, 1}, "coils 5..8");
            show("Tcp");
            tcp.Read(5, 4, "coils 5..8 read back");
            show("Tcp");
            // Holding register 40101 is image offset 100.
            tcp.Write(40101, new int[] {11, 22, 33}, "holding registers 40101..40103");
            show("Tcp");
            tcp.Read(40101, 3, "holding registers 40101..40103 read back");
            show("Tcp");
            // R names map to the holding offset equal to their number. R10 is offset 10, which
            // fill set to 301, and this write replaces that value with 1234.
            tcp.Write("R10", new int[] {1234}, "R10");
            show("Tcp");
            tcp.Read("R10", 1, "R10 read back");
            show("Tcp");
            // Y0 is coil offset 0, which fill set, so writing 0 clears it and the read back shows
            // [0].
            tcp.Write("Y0", new int[] {0}, "Y0");
            show("Tcp");
            tcp.Read("Y0", 1, "Y0 read back");
            show("Tcp");
            // The async form answers from a worker thread, and show's poll picks it up the same
            // way.
            tcp.Read_Async(40010, 2, "holding registers 40010..40011, async");
            show("Tcp");
            tcp.close();
            System.out.println("Tcp closed, State " + tcp.State());
        }

        String mac = "00:11:22:33:44:55";
        int slave = 7;
        // Plc.bluetooth has to come before rtu.Connect, because it takes the same shared
        // Robolectric socket that the connection will use.
        try (Plc plc = Plc.bluetooth(mac, slave)) {
            fill(plc);
            Rtu rtu = new Rtu(RuntimeEnvironment.getApplication(), "KOYSystem.");
            rtu.addRtuListener(events);
            rtu.Connect(mac);
            show("Rtu Connect");
            rtu.Read(1, 4, "coils 1..4", slave);
            show("Rtu");
            rtu.Read(10001, 3, "discrete inputs 10001..10003", slave);
            show("Rtu");
            rtu.Read(40010, 3, "holding registers 40010..40012", slave);
            show("Rtu");
            rtu.Read(30001, 2, "input registers 30001..30002", slave);
            show("Rtu");
            rtu.Write(5, new int[] {1, 1, 0, 1}, "coils 5..8", slave);
            show("Rtu");
            rtu.Read(5, 4, "coils 5..8 read back", slave);
            show("Rtu");
            rtu.Write(40101, new int[] {11, 22, 33}, "holding registers 40101..40103", slave);
            show("Rtu");
            rtu.Read(40101, 3, "holding registers 40101..40103 read back", slave);
            show("Rtu");
            rtu.Write("R10", new int[] {1234}, "R10", slave);
            show("Rtu");
            rtu.Read("R10", 1, "R10 read back", slave);
            show("Rtu");
            rtu.Write("Y0", new int[] {0}, "Y0", slave);
            show("Rtu");
            rtu.Read("Y0", 1, "Y0 read back", slave);
            show("Rtu");
            rtu.Read_Async(40010, 2, "holding registers 40010..40011, async", slave);
            show("Rtu");
            // RtuTest checks that a timeout of 1 fails no sooner than 1000 ms, so this waits about
            // one second.
            rtu.setTimeout(1);
            // The PLC registered its image only under unit 7, so address 8 gets no reply and
            // ReadFail 1 is printed once the timeout runs out.
            rtu.Read(40001, 1, "slave address 8, which nobody answers", 8);
            show("Rtu");
            rtu.close();
            System.out.println("Rtu closed, State " + rtu.State());
        }
    }
}
