/*
 * Checks Tcp against Plc.tcp(), a j2mod Modbus TCP slave for unit 1 on a free loopback port. Each
 * test starts with a fresh PLC and a connected Tcp, and closes both afterwards. It runs on the
 * plain JUnit runner, and ConnectComplete arrives without any looper idling. Synchronous calls are
 * expected to deliver their event before returning, and the async forms are awaited. Every Tcp
 * failure shown uses code 4: not connected, an exception reply and a short reply.
 */
package boi.mbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TcpTest {
    private Plc plc;
    private final Tcp tcp = new Tcp("KOYSystem.");
    private final Events events = new Events();

    @Before
    public void connect() throws Exception {
        plc = Plc.tcp();
        tcp.addTcpListener(events);
        tcp.Connect("127.0.0.1", plc.port);
        // A plain blocking poll is enough, since Tcp's connect event needs no main looper.
        assertEquals("ConnectComplete", events.next(10000));
    }

    @After
    public void stop() throws Exception {
        // connectStateAndClose already closes tcp itself, so there this is a second close.
        tcp.close();
        plc.close();
    }

    private boolean coil(int offset) {
        return plc.image.getDigitalOut(offset).isSet();
    }

    private int register(int offset) {
        return plc.image.getRegister(offset).getValue();
    }

    @Test
    public void connectStateAndClose() {
        assertEquals(1, tcp.State());
        tcp.close();
        assertEquals(0, tcp.State());
    }

    @Test
    public void readsCoils() throws Exception {
        plc.image.getDigitalOut(0).set(true);
        plc.image.getDigitalOut(2).set(true);
        plc.image.getDigitalOut(9).set(true);
        assertTrue(tcp.Read(1, 10, "coils"));
        // Coils 1..10 are offsets 0..9, so offsets 0, 2 and 9 give the 1s at positions 1, 3 and
        // 10.
        assertEquals("ReadComplete coils [1, 0, 1, 0, 0, 0, 0, 0, 0, 1]", events.next(0));
    }

    @Test
    public void readsDiscreteInputs() throws Exception {
        plc.image.setDigitalIn(1, new SimpleDigitalIn(true));
        assertTrue(tcp.Read(10001, 3, "inputs"));
        assertEquals("ReadComplete inputs [0, 1, 0]", events.next(0));
    }

    @Test
    public void readsHoldingRegisters() throws Exception {
        plc.image.getRegister(9).setValue(300);
        plc.image.getRegister(10).setValue(65535);
        assertTrue(tcp.Read(40010, 3, "holding"));
        assertEquals("ReadComplete holding [300, 65535, 0]", events.next(0));
    }

    @Test
    public void readsInputRegisters() throws Exception {
        plc.image.setInputRegister(0, new SimpleInputRegister(7));
        plc.image.setInputRegister(1, new SimpleInputRegister(4660));
        assertTrue(tcp.Read(30001, 2, "input registers"));
        assertEquals("ReadComplete input registers [7, 4660]", events.next(0));
    }

    @Test
    public void readsWithAByteCountAbove127() throws Exception {
        int[] registers = new int[100];
        registers[99] = 99;
        plc.image.getRegister(99).setValue(99);
        assertTrue(tcp.Read(40001, 100, "registers"));
        assertEquals("ReadComplete registers " + Arrays.toString(registers), events.next(0));
        int[] coils = new int[2000];
        coils[1999] = 1;
        plc.image.getDigitalOut(1999).set(true);
        assertTrue(tcp.Read(1, 2000, "coils"));
        assertEquals("ReadComplete coils " + Arrays.toString(coils), events.next(0));
    }

    @Test
    public void writesCoilsAndReadsThemBack() throws Exception {
        int[] values = {1, 0, 1, 1, 0, 0, 0, 0, 1};
        assertTrue(tcp.Write(5, values, "w"));
        assertEquals("WriteComplete w", events.next(0));
        // Coil 5 is offset 4, so value i lands on offset 4 + i.
        for (int i = 0; i < values.length; i++) assertEquals(values[i] == 1, coil(4 + i));
        assertTrue(tcp.Read(5, 9, "r"));
        assertEquals("ReadComplete r [1, 0, 1, 1, 0, 0, 0, 0, 1]", events.next(0));
    }

    @Test
    public void writesHoldingRegistersAndReadsThemBack() throws Exception {
        assertTrue(tcp.Write(40101, new int[] {11, 300, 65535}, "w"));
        assertEquals("WriteComplete w", events.next(0));
        assertEquals(11, register(100));
        assertEquals(300, register(101));
        assertEquals(65535, register(102));
        assertTrue(tcp.Read(40101, 3, "r"));
        assertEquals("ReadComplete r [11, 300, 65535]", events.next(0));
    }

    @Test
    public void readsAndWritesByFBsName() throws Exception {
        String[] coils = {"Y0", "X1", "M2", "S3", "T4", "C255"};
        // Same mapping as RtuTest: the X, M, S, T and C bases are 1000, 2000, 6000, 9000 and 9500.
        int[] coilOffsets = {0, 1001, 2002, 6003, 9004, 9755};
        for (int i = 0; i < coils.length; i++) {
            assertTrue(tcp.Write(coils[i], new int[] {1}, coils[i]));
            assertEquals("WriteComplete " + coils[i], events.next(0));
            assertTrue(coils[i], coil(coilOffsets[i]));
        }
        String[] registers = {"R100", "R5000", "D2998"};
        int[] registerOffsets = {100, 5000, 8998};
        for (int i = 0; i < registers.length; i++) {
            assertTrue(tcp.Write(registers[i], new int[] {i + 10}, registers[i]));
            assertEquals("WriteComplete " + registers[i], events.next(0));
            assertEquals(registers[i], i + 10, register(registerOffsets[i]));
        }
        assertTrue(tcp.Read("R5000", 1, "r"));
        // R5000 got 11 in the loop above (i = 1).
        assertEquals("ReadComplete r [11]", events.next(0));
        // Lower-case x1 is accepted and reads coil offset 1001, set by the X1 write.
        assertTrue(tcp.Read("x1", 1, "x"));
        assertEquals("ReadComplete x [1]", events.next(0));
    }

    @Test
    public void asyncFormsDeliverFromAWorkerThread() throws Exception {
        plc.image.getRegister(0).setValue(42);
        assertTrue(tcp.Read_Async(40001, 1, "a"));
        assertEquals("ReadComplete a [42]", events.next(5000));
        // events.thread is the callback's thread, which must differ from the test thread.
        assertNotSame(Thread.currentThread(), events.thread);
        assertTrue(tcp.Write_Async("Y7", new int[] {1}, "w"));
        assertEquals("WriteComplete w", events.next(5000));
        assertTrue(coil(7));
    }

    @Test
    public void asyncRequestsOnTheSharedSocketEachGetTheirOwnReply() throws Exception {
        Set<String> expected = new HashSet<>();
        Set<String> got = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            plc.image.getRegister(i).setValue(i);
            expected.add("ReadComplete " + i + " [" + i + "]");
        }
        // Twenty requests share one socket at once. A set is compared because the reply order is
        // not fixed, but each label must get its own register's value.
        for (int i = 0; i < 20; i++) assertTrue(tcp.Read_Async(40001 + i, 1, "" + i));
        for (int i = 0; i < 20; i++) got.add(events.next(10000));
        assertEquals(expected, got);
    }

    @Test
    public void listenersAreCalledInOrderUntilRemoved() throws Exception {
        LinkedBlockingQueue<String> log = new LinkedBlockingQueue<>();
        Events a = new Events(log, "a ");
        Events b = new Events(log, "b ");
        // Not connected, so no connect thread may still be notifying when a and b are added
        Tcp other = new Tcp();
        other.addTcpListener(a);
        other.addTcpListener(b);
        other.Read(1, 1, "1");
        other.removeTcpListener(a);
        other.Read(1, 1, "2");
        // Unconnected, each Read fails with code 4 and reaches a and then b in the order they were
        // added, and only b after removal.
        assertEquals("[a ReadFail 4 1, b ReadFail 4 1, b ReadFail 4 2]", log.toString());
    }

    @Test
    public void connectToAPortNobodyListensOnFails() throws Exception {
        int port;
        // The port is bound and then released, so a connect to it is expected to be refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Tcp other = new Tcp();
        // Setting the title afterwards works like passing it to the constructor, since Connect
        // then acts and ends in ConnectFail.
        other.setTitleName("KOYSystem.");
        other.addTcpListener(events);
        other.Connect("127.0.0.1", port);
        assertEquals("ConnectFail", events.next(10000));
        assertEquals(0, other.State());
    }

    @Test
    public void anotherTitleLeavesConnectDoingNothing() throws Exception {
        Tcp other = new Tcp("another");
        other.addTcpListener(events);
        other.Connect("127.0.0.1", plc.port);
        // State is checked right away, and the 500 ms poll shows no event at all, not even
        // ConnectFail.
        assertEquals(0, other.State());
        assertNull(events.next(500));
    }

    @Test
    public void readBeforeConnectFailsWithErr() throws Exception {
        Tcp other = new Tcp("KOYSystem.");
        other.addTcpListener(events);
        assertTrue(other.Read(40001, 1, "early"));
        assertEquals("ReadFail 4 early", events.next(0));
    }

    @Test
    public void exceptionRepliesFailWithErr() throws Exception {
        // Holding offset 9000 is past the PLC's last register, 8998.
        assertTrue(tcp.Read(49001, 1, "read"));
        assertEquals("ReadFail 4 read", events.next(0));
        // Writing past the last register fails the same way.
        assertTrue(tcp.Write(49001, new int[] {1}, "write"));
        assertEquals("WriteFail 4 write", events.next(0));
    }

    @Test
    public void aShortReplyFailsWithErr() throws Exception {
        // The test plays the device here with a raw server socket.
        try (ServerSocket device = new ServerSocket(0)) {
            Tcp other = new Tcp("KOYSystem.");
            other.addTcpListener(events);
            other.Connect("127.0.0.1", device.getLocalPort());
            try (Socket link = device.accept()) {
                assertEquals("ConnectComplete", events.next(10000));
                assertTrue(other.Read_Async(40001, 1, "short"));
                // Consumes the 12-byte request: the 7-byte MBAP header, then function, two bytes
                // of start and two of count.
                link.getInputStream().read(new byte[12]);
                // The header, function code and a byte count of 2, but no data
                link.getOutputStream().write(new byte[] {0, 0, 0, 0, 0, 5, 1, 3, 2});
                // The length field promises 5 bytes but only 3 follow. The test expects Tcp to
                // report this as failure code 4 within 10 seconds.
                assertEquals("ReadFail 4 short", events.next(10000));
            }
        }
    }

    @Test
    public void numbersOutsideTheTablesAndBadFBsNamesAreRefused() {
        assertFalse(tcp.Read(0, 1, "f"));
        assertFalse(tcp.Read(20001, 1, "f"));
        assertFalse(tcp.Read_Async(50001, 1, "f"));
        assertFalse(tcp.Write(10001, new int[] {1}, "f"));
        // Tcp also refuses writes to input registers.
        assertFalse(tcp.Write(30001, new int[] {1}, "f"));
        for (String name : new String[] {"Y", "Q1", "Y2A", "Y256", "R4168", "R5999", "1Y"}) {
            assertFalse(name, tcp.Read(name, 1, "f"));
            assertFalse(name, tcp.Write(name, new int[] {1}, "f"));
        }
    }
}
