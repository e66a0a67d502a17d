/*
 * Stand-in for the maker's Bluetooth library, which is not to be had. Written from its one caller,
 * boi.mbus.Rtu, with only the members Rtu calls. It does the real work over Android's own Bluetooth
 * API: a serial-port (RFCOMM) socket to the device, whose received bytes are kept in a buffer.
 */
package com.syterex.bt.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class BoiBluetooth
{
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // States, as sent to the handler (what 1, arg1 the state) and returned by getState.
    private static final int STATE_NONE = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECT_FAILED = 3;
    private static final int STATE_CONNECTED = 4;

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile BluetoothSocket socket;
    private volatile int state = STATE_NONE;

    public BoiBluetooth(Context context, Handler handler)
    {
        this.adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        this.handler = handler;
    }

    public boolean isEnabled()
    {
        return adapter.isEnabled();
    }

    public void setBluetoothOn()
    {
        adapter.enable();
    }

    public int getState()
    {
        return state;
    }

    private void setState(int value)
    {
        state = value;
        handler.obtainMessage(1, value, 0).sendToTarget();
    }

    /**
     * Connects on a thread of its own, which then keeps appending what the device sends to the
     * buffer until the link ends.
     */
    public void connect(final String mac)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                setState(STATE_CONNECTING);
                BluetoothSocket s;
                InputStream in;
                try
                {
                    s = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT);
                    s.connect();
                    in = s.getInputStream();
                }
                catch (IOException ex)
                {
                    setState(STATE_CONNECT_FAILED);
                    return;
                }
                socket = s;
                setState(STATE_CONNECTED);
                byte[] chunk = new byte[256];
                try
                {
                    for (int n; (n = in.read(chunk)) > 0; )
                    {
                        synchronized (received)
                        {
                            received.write(chunk, 0, n);
                        }
                    }
                }
                catch (IOException ex)
                {
                }
                if (socket == s)
                {
                    disconnect();
                }
            }
        }).start();
    }

    public void disconnect()
    {
        BluetoothSocket s = socket;
        socket = null;
        try
        {
            if (s != null)
            {
                s.close();
            }
        }
        catch (IOException ex)
        {
        }
        setState(STATE_NONE);
    }

    public void purgeData()
    {
        synchronized (received)
        {
            received.reset();
        }
    }

    public void bt_write(byte[] data) throws IOException
    {
        OutputStream out = socket.getOutputStream();
        out.write(data);
        out.flush();
    }

    public int getDataLength()
    {
        synchronized (received)
        {
            return received.size();
        }
    }

    /**
     * Returns the received bytes start..end, both included; remove drops them from the buffer.
     */
    public byte[] bt_read(boolean remove, int start, int end)
    {
        synchronized (received)
        {
            byte[] all = received.toByteArray();
            if (remove)
            {
                received.reset();
                received.write(all, 0, start);
                received.write(all, end + 1, all.length - end - 1);
            }
            return Arrays.copyOfRange(all, start, end + 1);
        }
    }
}
