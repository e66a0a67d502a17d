/*
 * Checks Rtu end to end against Plc.bluetooth, a j2mod RTU slave for unit SLAVE bridged behind
 * Robolectric's shared Bluetooth socket, so the PLC is built before Rtu connects. Tests set or
 * inspect values directly in plc.image and compare them with the lines Events records. Synchronous
 * Read and Write are expected to have delivered their event before returning, hence
 * events.next(0). The async forms need a wait, and connect events also need the main looper idled,
 * which next does. Each test closes Rtu and the PLC afterwards.
 */
package boi.mbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RtuTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final int SLAVE = 7;
    private Plc plc;
    /**
     * The constructor takes the title "KOYSystem.". anotherTitleLeavesConnectDoingNothing shows
     * that the constructor without it leaves Connect inert.
     */
    private final Rtu rtu = new Rtu(RuntimeEnvironment.getApplication(), "KOYSystem.");
    private final Events events = new Events();

    @After
    public void stop() throws Exception {
        rtu.close();
        // plc stays null in tests that never build one, hence the check.
        if (plc != null) plc.close();
    }

    /** The next event, idling the main looper, where connect events arrive, while it waits. */
    private String next(long millis) throws InterruptedException {
        // Polls in 10 ms slices and idles the looper each round until an event comes or the time
        // is up. With 500 ms and nothing posted, it returns null.
        long end = System.currentTimeMillis() + millis;
        String event;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            event = events.next(10);
        } while (event == null && System.currentTimeMillis() < end);
        return event;
    }

    private void connectToPlc() throws Exception {
        // The PLC must exist before Connect, because it takes hold of the same socket Rtu will
        // open.
        plc = Plc.bluetooth(MAC, SLAVE);
        rtu.addRtuListener(events);
        rtu.Connect(MAC);
        // ConnectComplete comes through the main looper, so the looper-idling next is used here
        // rather than events.next.
        assertEquals("ConnectComplete", next(10000));
    }

    private boolean coil(int offset) {
        // Offsets are zero-based: coil number n is offset n - 1.
        return plc.image.getDigitalOut(offset).isSet();
    }

    private int register(int offset) {
        return plc.image.getRegister(offset).getValue();
    }

    private BluetoothSocket socket() throws IOException {
        // Robolectric hands out the same socket for this device and UUID, so this is the one Rtu
        // uses, and tests can script its streams.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Test
    public void connectStateAndClose() throws Exception {
        // State is 0 before any connect, 1 once connected, and 0 again after close.
        assertEquals(0, rtu.State());
        connectToPlc();
        assertEquals(1, rtu.State());
        rtu.close();
        assertEquals(0, rtu.State());
    }

    @Test
    public void readsCoils() throws Exception {
        connectToPlc();
        plc.image.getDigitalOut(0).set(true);
        plc.image.getDigitalOut(2).set(true);
        plc.image.getDigitalOut(9).set(true);
        // Coils 1..10 are offsets 0..9, so offsets 0, 2 and 9 show as the 1s at positions 1, 3 and
        // 10.
        assertTrue(rtu.Read(1, 10, "coils", SLAVE));
        assertEquals("ReadComplete coils [1, 0, 1, 0, 0, 0, 0, 0, 0, 1]", events.next(0));
    }

    @Test
    public void readsDiscreteInputs() throws Exception {
        connectToPlc();
        plc.image.setDigitalIn(1, new SimpleDigitalIn(true));
        assertTrue(rtu.Read(10001, 3, "inputs", SLAVE));
        // Discrete input 10001 is offset 0, so offset 1 is the middle value.
        assertEquals("ReadComplete inputs [0, 1, 0]", events.next(0));
    }

    @Test
    public void readsHoldingRegisters() throws Exception {
        connectToPlc();
        plc.image.getRegister(9).setValue(300);
        plc.image.getRegister(10).setValue(65535);
        assertTrue(rtu.Read(40010, 3, "holding", SLAVE));
        // 65535 must come back unsigned, not as -1.
        assertEquals("ReadComplete holding [300, 65535, 0]", events.next(0));
    }

    @Test
    public void readsInputRegisters() throws Exception {
        connectToPlc();
        plc.image.setInputRegister(0, new SimpleInputRegister(7));
        plc.image.setInputRegister(1, new SimpleInputRegister(4660));
        assertTrue(rtu.Read(30001, 2, "input registers", SLAVE));
        assertEquals("ReadComplete input registers [7, 4660]", events.next(0));
    }

    @Test
    public void readsWithAByteCountAbove127() throws Exception {
        connectToPlc();
        int[] registers = new int[100];
        registers[99] = 99;
        plc.image.getRegister(99).setValue(99);
        assertTrue(rtu.Read(40001, 100, "holding", SLAVE));
        assertEquals("ReadComplete holding " + Arrays.toString(registers), events.next(0));
        plc.image.setInputRegister(99, new SimpleInputRegister(99));
        assertTrue(rtu.Read(30001, 100, "input registers", SLAVE));
        assertEquals("ReadComplete input registers " + Arrays.toString(registers), events.next(0));
        int[] bits = new int[2000];
        bits[1999] = 1;
        plc.image.getDigitalOut(1999).set(true);
        assertTrue(rtu.Read(1, 2000, "coils", SLAVE));
        assertEquals("ReadComplete coils " + Arrays.toString(bits), events.next(0));
        plc.image.setDigitalIn(1999, new SimpleDigitalIn(true));
        assertTrue(rtu.Read(10001, 2000, "inputs", SLAVE));
        assertEquals("ReadComplete inputs " + Arrays.toString(bits), events.next(0));
    }

    @Test
    public void writesCoilsAndReadsThemBack() throws Exception {
        connectToPlc();
        // Coil 5 is offset 4, so value i lands on offset 4 + i. Nine values fill one packed byte
        // and spill into a second.
        int[] values = {1, 0, 1, 1, 0, 0, 0, 0, 1};
        assertTrue(rtu.Write(5, values, "w", SLAVE));
        assertEquals("WriteComplete w", events.next(0));
        for (int i = 0; i < values.length; i++) assertEquals(values[i] == 1, coil(4 + i));
        assertTrue(rtu.Read(5, 9, "r", SLAVE));
        assertEquals("ReadComplete r [1, 0, 1, 1, 0, 0, 0, 0, 1]", events.next(0));
    }

    @Test
    public void writesHoldingRegistersAndReadsThemBack() throws Exception {
        connectToPlc();
        // 40101 is holding offset 100, and 65535 is the top of the unsigned range.
        assertTrue(rtu.Write(40101, new int[] {11, 300, 65535}, "w", SLAVE));
        assertEquals("WriteComplete w", events.next(0));
        assertEquals(11, register(100));
        assertEquals(300, register(101));
        assertEquals(65535, register(102));
        assertTrue(rtu.Read(40101, 3, "r", SLAVE));
        assertEquals("ReadComplete r [11, 300, 65535]", events.next(0));
    }

    @Test
    public void readsAndWritesByFBsName() throws Exception {
        connectToPlc();
        String[] coils = {"Y0", "X1", "M2", "S3", "T4", "C255"};
        // The pairs give the name bases: Y at 0, X at 1000, M at 2000, S at 6000, T at 9000 and C
        // at 9500, so C255 is 9755.
        int[] coilOffsets = {0, 1001, 2002, 6003, 9004, 9755};
        for (int i = 0; i < coils.length; i++) {
            assertTrue(rtu.Write(coils[i], new int[] {1}, coils[i], SLAVE));
            assertEquals("WriteComplete " + coils[i], events.next(0));
            assertTrue(coils[i], coil(coilOffsets[i]));
        }
        String[] registers = {"R100", "R5000", "D2998"};
        // R names map to the offset equal to their number, while D2998 lands 6000 higher, at 8998,
        // the PLC's last register.
        int[] registerOffsets = {100, 5000, 8998};
        for (int i = 0; i < registers.length; i++) {
            assertTrue(rtu.Write(registers[i], new int[] {i + 10}, registers[i], SLAVE));
            assertEquals("WriteComplete " + registers[i], events.next(0));
            assertEquals(registers[i], i + 10, register(registerOffsets[i]));
        }
        assertTrue(rtu.Read("R5000", 1, "r", SLAVE));
        // R5000 was written with 11 in the loop above (i = 1).
        assertEquals("ReadComplete r [11]", events.next(0));
        // Lower-case x1 is accepted and reads coil offset 1001, which the X1 write set.
        assertTrue(rtu.Read("x1", 1, "x", SLAVE));
        assertEquals("ReadComplete x [1]", events.next(0));
    }

    @Test
    public void asyncFormsDeliverFromAWorkerThread() throws Exception {
        connectToPlc();
        plc.image.getRegister(0).setValue(42);
        assertTrue(rtu.Read_Async(40001, 1, "a", SLAVE));
        assertEquals("ReadComplete a [42]", events.next(5000));
        // events.thread is the thread that ran the callback, so this shows delivery came from
        // another thread.
        assertNotSame(Thread.currentThread(), events.thread);
        // Y7 is coil offset 7.
        assertTrue(rtu.Write_Async("Y7", new int[] {1}, "w", SLAVE));
        assertEquals("WriteComplete w", events.next(5000));
        assertTrue(coil(7));
    }

    @Test
    public void asyncRequestsOnTheSharedLinkEachGetTheirOwnReply() throws Exception {
        connectToPlc();
        Set<String> expected = new HashSet<>();
        Set<String> got = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            plc.image.getRegister(i).setValue(i);
            expected.add("ReadComplete " + i + " [" + i + "]");
        }
        // All ten requests are in flight on one link at once. Sets are compared because the reply
        // order is not fixed, but each label must carry its own register's value.
        for (int i = 0; i < 10; i++) assertTrue(rtu.Read_Async(40001 + i, 1, "" + i, SLAVE));
        for (int i = 0; i < 10; i++) got.add(events.next(10000));
        assertEquals(expected, got);
    }

    @Test
    public void listenersAreCalledInOrderUntilRemoved() throws Exception {
        connectToPlc();
        LinkedBlockingQueue<String> log = new LinkedBlockingQueue<>();
        Events a = new Events(log, "a ");
        Events b = new Events(log, "b ");
        rtu.addRtuListener(a);
        rtu.addRtuListener(b);
        // These are synchronous reads, so both callbacks have run before removal. a and b share
        // log, which records the order.
        rtu.Read(1, 1, "1", SLAVE);
        rtu.removeRtuListener(a);
        rtu.Read(1, 1, "2", SLAVE);
        assertEquals("[a ReadComplete 1 [0], b ReadComplete 1 [0], b ReadComplete 2 [0]]", log.toString());
    }

    @Test
    public void noReplyFromAnotherSlaveAddressFailsAfterTheTimeout() throws Exception {
        connectToPlc();
        // By the timing assert below, a timeout of 1 means at least 1000 ms.
        rtu.setTimeout(1);
        long start = System.currentTimeMillis();
        // The PLC serves only SLAVE, so SLAVE + 1 gets no reply. Read still returns true and
        // reports failure code 1.
        assertTrue(rtu.Read(40001, 1, "none", SLAVE + 1));
        assertEquals("ReadFail 1 none", events.next(0));
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void aFailedConnectEndsInConnectFail() throws Exception {
        BluetoothSocket socket = socket();
        // Rtu obtains this same socket, so the exception set here makes its connect throw.
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        rtu.addRtuListener(events);
        rtu.Connect(MAC);
        assertEquals("ConnectFail", next(10000));
        assertEquals(0, rtu.State());
    }

    @Test
    public void anotherTitleLeavesConnectDoingNothing() throws Exception {
        // With no title, Connect posts nothing within 500 ms and State stays 0.
        Rtu other = new Rtu(RuntimeEnvironment.getApplication());
        other.addRtuListener(events);
        other.Connect(MAC);
        assertNull(next(500));
        assertEquals(0, other.State());
    }

    @Test
    public void readWhileNotConnectedFailsWith3() throws Exception {
        rtu.addRtuListener(events);
        // Read returns true even when it then reports failure. Code 3 is used both here and for a
        // bad CRC.
        assertTrue(rtu.Read(40001, 1, "early", SLAVE));
        assertEquals("ReadFail 3 early", events.next(0));
    }

    @Test
    public void replyWithABadCrcFailsWith3() throws Exception {
        rtu.addRtuListener(events);
        // There is no PLC here: the test plays the device itself through the socket's streams.
        rtu.Connect(MAC);
        assertEquals("ConnectComplete", next(10000));
        assertTrue(rtu.Read_Async(40001, 1, "crc", SLAVE));
        while (shadowOf(socket()).getOutputStreamSink().available() < 8) Thread.sleep(1);
        OutputStream device = shadowOf(socket()).getInputStreamFeeder();
        // A reply for one register holding 42, ended by two bytes the test expects Rtu to reject
        // as the CRC.
        device.write(new byte[] {SLAVE, 3, 2, 0, 42, 0x12, 0x34});
        device.flush();
        assertEquals("ReadFail 3 crc", events.next(5000));
    }

    @Test
    public void numbersOutsideTheTablesAndBadFBsNamesAreRefused() {
        // 0 lies below coil 1, and 20001 and 50001 fall outside every table. Discrete inputs are
        // refused for writing. Refused calls return false and post no event.
        assertFalse(rtu.Read(0, 1, "f", SLAVE));
        assertFalse(rtu.Read(20001, 1, "f", SLAVE));
        assertFalse(rtu.Read_Async(50001, 1, "f", SLAVE));
        assertFalse(rtu.Write(10001, new int[] {1}, "f", SLAVE));
        // Names with no number, an unknown letter, trailing letters or the number first are
        // refused. Y256, R4168 and R5999 are refused even though Y7, R100 and R5000 are accepted.
        for (String name : new String[] {"Y", "Q1", "Y2A", "Y256", "R4168", "R5999", "1Y"}) {
            assertFalse(name, rtu.Read(name, 1, "f", SLAVE));
            assertFalse(name, rtu.Write(name, new int[] {1}, "f", SLAVE));
        }
    }
}
