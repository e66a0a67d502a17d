/*
 * Stand-in for the PLC, a device: a j2mod Modbus slave whose process image covers every FBs range
 * (coils to 9755, holding registers to 8998, some discrete inputs and input registers) and is open
 * to the caller to set and check values. j2mod does all the Modbus work.
 * - tcp(): a Modbus TCP slave, unit 1, on a free loopback port, for Tcp.
 * - bluetooth(mac, slaveAddress): a Modbus RTU-over-TCP slave whose unit is the slave address,
 *   bridged to the device side of Robolectric's Bluetooth socket, for Rtu.
 */
package boi.mbus;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class Plc implements AutoCloseable {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final SimpleProcessImage image = new SimpleProcessImage();
    public final int port;
    private final ModbusSlave slave;
    private volatile boolean running = true;
    private Socket link;

    private Plc(int unit, boolean rtuOverTcp) throws Exception {
        for (int i = 0; i <= 9755; i++) image.addDigitalOut(new SimpleDigitalOut());
        for (int i = 0; i < 2000; i++) image.addDigitalIn(new SimpleDigitalIn());
        for (int i = 0; i <= 8998; i++) image.addRegister(new SimpleRegister(0));
        for (int i = 0; i < 100; i++) image.addInputRegister(new SimpleInputRegister(0));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket free = new ServerSocket(0, 1, loopback)) {
            port = free.getLocalPort();
        }
        slave = ModbusSlaveFactory.createTCPSlave(loopback, port, 4, rtuOverTcp);
        slave.addProcessImage(unit, image);
        slave.open();
    }

    public static Plc tcp() throws Exception {
        return new Plc(1, false);
    }

    /** Call it before Rtu connects to mac: it takes the same socket, the one Robolectric shares. */
    public static Plc bluetooth(String mac, int slaveAddress) throws Exception {
        Plc plc = new Plc(slaveAddress, true);
        ShadowBluetoothSocket device = shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT));
        plc.link = new Socket(InetAddress.getLoopbackAddress(), plc.port);
        PipedInputStream sink = device.getOutputStreamSink();
        PipedOutputStream feeder = device.getInputStreamFeeder();
        OutputStream toSlave = plc.link.getOutputStream();
        InputStream fromSlave = plc.link.getInputStream();
        // The sink is polled: a blocking read throws once the thread that last wrote has ended.
        plc.start(() -> {
            while (plc.running) {
                int n = sink.available();
                if (n > 0) {
                    byte[] b = new byte[n];
                    toSlave.write(b, 0, sink.read(b));
                } else {
                    Thread.sleep(1);
                }
            }
        });
        plc.start(() -> {
            byte[] b = new byte[256];
            for (int n; (n = fromSlave.read(b)) > 0; ) {
                feeder.write(b, 0, n);
                feeder.flush();
            }
        });
        return plc;
    }

    private interface Loop {
        void run() throws Exception;
    }

    private void start(Loop loop) {
        Thread t = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception ex) {
                // the link was closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws Exception {
        running = false;
        if (link != null) link.close();
        slave.close();
    }
}
