/*
 * Sends Modbus RTU requests over a BoiBluetooth serial link and hands the decoded replies to
 * registered RtuListener objects. The public Read and Write methods take either 1-based
 * Modbus-style addresses or FBs-style names such as R100, which ConvertFBsToModbus turns into the
 * numeric form. They then pick a worker by address range and either run it on the caller's thread
 * or start it as a new thread. Each worker builds a frame with a CRC, holds the shared
 * BoiBluetooth object as a lock while it writes and polls for a fixed-length reply, and then
 * reports through the notify methods. Connection progress arrives separately as Handler messages
 * that become notifyConnectComplete or notifyConnectFail.
 */
package boi.mbus;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.syterex.bt.api.BoiBluetooth;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

public class Rtu
{

    /**
     * Vector synchronizes each add, remove and enumeration, so workers on other threads can notify
     * while the list changes. Listeners are called in the order they were registered. addElement
     * does not check for duplicates, so a listener added twice is called twice per event.
     */
    private Vector<RtuListener> repository = new Vector<RtuListener>();

    public void addRtuListener(RtuListener l)
    {
        repository.addElement(l);
    }

    /**
     * Runs on whatever thread executes the worker: the caller's thread for the plain methods, a
     * new thread for the Async ones. Listeners that touch UI must hand the work off themselves.
     * flag is passed back unchanged so a listener can tell concurrent requests apart.
     */
    public void notifyReadComplete(int[] Value, String flag)
    {
        Enumeration<RtuListener> enm = repository.elements();

        while (enm.hasMoreElements())
        {
            RtuListener dl = enm.nextElement();
            dl.ReadComplete(Value, flag);
        }
    }

    /**
     * ErrorCode is the worker's RetVal: 1 when the full reply did not arrive within the timeout,
     * ReadFail (3) when the CRC does not match or the link state is not 4, and Err (4) when an
     * exception was caught.
     */
    public void notifyReadFail(int ErrorCode, String flag)
    {
        Enumeration<RtuListener> enm = repository.elements();

        while (enm.hasMoreElements())
        {
            RtuListener dl = enm.nextElement();
            dl.ReadFail(ErrorCode, flag);
        }
    }

    /**
     * For writes, Value holds the eight reply bytes as unsigned ints. There is no decoded result.
     */
    public void notifyWriteComplete(int[] Value, String flag)
    {
        Enumeration<RtuListener> enm = repository.elements();
        while (enm.hasMoreElements())
        {
            RtuListener dl = enm.nextElement();
            dl.WriteComplete(Value, flag);
        }
    }

    /**
     * Uses the same failure codes as reads, including ReadFail when the link state is not 4.
     */
    public void notifyWriteFail(int ErrorCode, String flag)
    {
        Enumeration<RtuListener> enm = repository.elements();

        while (enm.hasMoreElements())
        {
            RtuListener dl = enm.nextElement();
            dl.WriteFail(ErrorCode, flag);
        }
    }

    /**
     * Called only from RtuHandler, so it runs on the Looper thread that handler is bound to.
     */
    public void notifyConnectComplete()
    {
        Enumeration<RtuListener> enm = repository.elements();

        while (enm.hasMoreElements())
        {
            RtuListener dl = enm.nextElement();
            dl.ConnectComplete();
        }
    }

    /**
     * Also called from RtuHandler. Listeners get no detail about why the connection failed.
     */
    public void notifyConnectFail()
    {
        Enumeration<RtuListener> enm = repository.elements();

        while (enm.hasMoreElements())
        {
            RtuListener dl = enm.nextElement();
            dl.ConnectFail();
        }
    }

    /**
     * Vector.remove drops only the first matching entry and does nothing if the listener is
     * absent.
     */
    public void removeRtuListener(RtuListener l)
    {
        repository.remove(l);
    }


    /**
     * Holds the last result of State(). A getState value outside 1 to 4 leaves it unchanged, so
     * State() then repeats its previous answer. It starts at 0.
     */
    private int iv_State = 0;

    /**
     * This same object is given to every worker and serves as their lock, so requests from all
     * threads are serialized through it.
     */
    public BoiBluetooth Bluetooth;

    /**
     * Java runs field initializers before the constructor body, so RtuHandler already exists when
     * it is passed here. The Handler is created with no Looper argument, so Rtu must be built on a
     * thread that has one, such as the main thread. With this constructor the title is empty and
     * Connect does nothing until setTitleName supplies the expected value.
     */
    public Rtu(Context context)
    {
        Bluetooth = new BoiBluetooth(context, RtuHandler);
        if (!Bluetooth.isEnabled()) {
            Bluetooth.setBluetoothOn();
        }
    }

    /**
     * The m_strTitle initializer runs before this body, so the Title passed in is the value that
     * stays.
     */
    public Rtu(Context context, String Title)
    {
        this.m_strTitle = Title;
        Bluetooth = new BoiBluetooth(context, RtuHandler);
        if (!Bluetooth.isEnabled()) {
            Bluetooth.setBluetoothOn();
        }
    }


    /**
     * The workers report the int constants declared below, not this enum.
     */
    public enum ErrorCode
    {
        Action, ReadFail, Err
    }


    public static final int Action = 0;
    /**
     * These are the codes passed to notifyReadFail and notifyWriteFail. The workers use 1
     * (timeout) and 2 (success) as bare literals.
     */
    public static final int ReadFail = 3;
    public static final int Err = 4;

    /**
     * Connect compares the title to this constant with String.equals, so the match is exact and
     * case-sensitive.
     */
    private static final String ckTitle = "KOYSystem.";
    private String m_strTitle = "";

    public final String getTitleName()
    {
        return m_strTitle;
    }

    public final void setTitleName(String Value)
    {
        m_strTitle = Value;
    }

    /**
     * A title mismatch returns silently without calling any listener. Otherwise the outcome comes
     * back through RtuHandler messages, not through a return value.
     */
    public final void Connect(String sMAC)
    {
        if (!this.m_strTitle.equals(ckTitle))
            return;
        Bluetooth.connect(sMAC);
    }

    /**
     * Maps BoiBluetooth states 1 and 3 to 0, 2 to 2, and 4 to 1. Any other value falls through the
     * switch and returns the cached iv_State.
     */
    public final int State()
    {
        switch (Bluetooth.getState())
        {
            case 1:
                iv_State = 0;
                break;
            case 2:
                iv_State = 2;
                break;
            case 3:
                iv_State = 0;
                break;
            case 4:
                iv_State = 1;
                break;
        }

        return iv_State;
    }

    /**
     * Disconnects only when getState() is 4. Any Throwable is swallowed, so close never throws and
     * the caller gets no failure signal.
     */
    public final void close()
    {
        try
        {
            if (Bluetooth.getState() == 4)
            {
                Bluetooth.disconnect();
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Measured in whole seconds, because workers compare it with differences of vbNowTimer. The
     * check uses a strict >, so the default of 5 ends a wait somewhere between just over 5 and 6
     * seconds of real time, depending on where in a second the wait began.
     */
    private int m_intTimeout = 5;

    public final int getTimeout()
    {
        return m_intTimeout;
    }

    /**
     * Each worker copies the value when it is created, so a change here does not affect requests
     * already dispatched. With 0, a wait ends at the next second tick. With a negative value it
     * ends on the first poll that finds too little data.
     */
    public final void setTimeout(int Value)
    {
        m_intTimeout = Value;
    }


    /**
     * Turns a 1-based address into a 0-based offset and picks the function by range. For example,
     * 40011 calls Read_Holding_Registers(10, ...), and 5 calls Read_CoilStatus_Registers(4, ...).
     * Addresses from 20001 to 30000, or outside all ranges, return false and no listener is
     * called. A true result only means the request ran; success or failure is reported to the
     * listeners.
     */
    public final boolean Read(int iStart, int iLength, String Flag, int iSlaveAddress)
    {
        try
        {
            if (iStart >= 1 && iStart <= 10000)
            {
                Read_CoilStatus_Registers(iStart - 1, iLength, Flag, iSlaveAddress);
                return true;
            }
            if (iStart >= 10001 && iStart <= 20000)
            {
                Read_InputStatus_Registers(iStart - 10001, iLength, Flag, iSlaveAddress);
                return true;
            }
            if (iStart >= 30001 && iStart <= 40000)
            {
                Read_Input_Registers(iStart - 30001, iLength, Flag, iSlaveAddress);
                return true;
            }
            if (iStart >= 40001 && iStart <= 50000)
            {
                Read_Holding_Registers(iStart - 40001, iLength, Flag, iSlaveAddress);
                return true;
            }
            return false;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }


    /**
     * Dispatches the same way as Read, but the worker runs on a new thread, so true comes back
     * before any reply arrives.
     */
    public final boolean Read_Async(int iStart, int iLength, String Flag, int iSlaveAddress)
    {
        try
        {
            if (iStart >= 1 && iStart <= 10000)
            {
                Read_CoilStatus_Registers_Async(iStart - 1, iLength, Flag, iSlaveAddress);
                return true;
            }
            if (iStart >= 10001 && iStart <= 20000)
            {
                Read_InputStatus_Registers_Async(iStart - 10001, iLength, Flag, iSlaveAddress);
                return true;
            }
            if (iStart >= 30001 && iStart <= 40000)
            {
                Read_Input_Registers_Async(iStart - 30001, iLength, Flag, iSlaveAddress);
                return true;
            }
            if (iStart >= 40001 && iStart <= 50000)
            {
                Read_Holding_Registers_Async(iStart - 40001, iLength, Flag, iSlaveAddress);
                return true;
            }
            return false;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * Defaults the PLC type to FBs.
     */
    public final boolean Read(String AddrName, int iLength, String Flag, int iSlaveAddress)
    {
        return Read(AddrName, iLength, Flag, iSlaveAddress, PLCType.FBs);
    }

    /**
     * Has a single value. A null PLC skips the conversion, leaving iStart at 0, which matches no
     * range, so the call returns false.
     */
    enum PLCType
    {
        FBs
    }

    /**
     * A name that cannot be converted gives -1, which is outside every range, so Read returns
     * false without notifying anyone. For example, "R100" becomes 40101, which reads holding
     * register offset 100.
     */
    public final boolean Read(String AddrName, int iLength, String Flag, int iSlaveAddress, PLCType PLC)
    {
        try
        {
            int iStart = 0;
            if (PLC == PLCType.FBs)
            {
                iStart = ConvertFBsToModbus(AddrName);
            }

            return Read(iStart, iLength, Flag, iSlaveAddress);
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * Same defaulting as the synchronous overload.
     */
    public final boolean Read_Async(String AddrName, int iLength, String Flag, int iSlaveAddress)
    {
        return Read_Async(AddrName, iLength, Flag, iSlaveAddress, PLCType.FBs);
    }

    /**
     * The name is converted on the caller's thread. Only the transaction itself runs on the new
     * thread.
     */
    public final boolean Read_Async(String AddrName, int iLength, String Flag, int iSlaveAddress, PLCType PLC)
    {
        try
        {
            int iStart = 0;
            if (PLC == PLCType.FBs)
            {
                iStart = ConvertFBsToModbus(AddrName);
            }

            return Read_Async(iStart, iLength, Flag, iSlaveAddress);
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * Only coils (1 to 10000) and holding registers (40001 to 50000) can be written; any other
     * address returns false. For example, Write(40101, {7}, ...) writes holding offset 100.
     */
    public final boolean Write(int iStart, int[] iVAL, String Flag, int iSlaveAddress)
    {
        try
        {
            if (iStart >= 1 && iStart <= 10000)
            {

                // Each int is narrowed to its low 8 bits. BinaryArrayToBytes then treats each
                // entry as one coil value, so callers pass 0 or 1.
                byte[] bVAL = new byte[iVAL.length];
                for (short i = 0; i < bVAL.length; ++i)
                {
                    bVAL[i] = (byte) iVAL[i];
                }

                Write_Coli_Registers(iStart - 1, bVAL, Flag, iSlaveAddress);
                return true;
            }
            if (iStart >= 40001 && iStart <= 50000)
            {
                // The int values go through unchanged; Back_Holding_Write keeps only the low 16
                // bits of each.
                Write_Holding_Registers(iStart - 40001, iVAL, Flag, iSlaveAddress);
                return true;
            }
            return false;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * Same range rules as Write, but the worker thread is started rather than run inline.
     */
    public final boolean Write_Async(int iStart, int[] iVAL, String Flag, int iSlaveAddress)
    {
        try
        {
            if (iStart >= 1 && iStart <= 10000)
            {

                byte[] bVAL = new byte[iVAL.length];
                for (short i = 0; i < bVAL.length; ++i)
                {
                    bVAL[i] = (byte) iVAL[i];
                }

                // The narrowed copy is made before the thread starts, so later changes to iVAL do
                // not reach coil writes.
                Write_Coli_Registers_Async(iStart - 1, bVAL, Flag, iSlaveAddress);
                return true;
            }
            if (iStart >= 40001 && iStart <= 50000)
            {
                // The worker receives the caller's array itself, so the caller should not change
                // it until WriteComplete or WriteFail fires.
                Write_Holding_Registers_Async(iStart - 40001, iVAL, Flag, iSlaveAddress);
                return true;
            }
            return false;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    public final boolean Write(String AddrName, int[] iVAL, String Flag, int iSlaveAddress)
    {
        return Write(AddrName, iVAL, Flag, iSlaveAddress, PLCType.FBs);
    }

    /**
     * For example, "D10" becomes 46011, which writes holding offset 6010, and "Y3" becomes 4,
     * which writes coil offset 3.
     */
    public final boolean Write(String AddrName, int[] iVAL, String Flag, int iSlaveAddress, PLCType PLC)
    {
        try
        {
            int iStart = 0;
            if (PLC == PLCType.FBs)
            {
                iStart = ConvertFBsToModbus(AddrName);
            }

            return Write(iStart, iVAL, Flag, iSlaveAddress);
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    public final boolean Write_Async(String AddrName, int[] iVAL, String Flag, int iSlaveAddress)
    {
        return Write_Async(AddrName, iVAL, Flag, iSlaveAddress, PLCType.FBs);
    }

    /**
     * Converts the name synchronously, then defers to the numeric Write_Async.
     */
    public final boolean Write_Async(String AddrName, int[] iVAL, String Flag, int iSlaveAddress, PLCType PLC)
    {
        try
        {
            int iStart = 0;
            if (PLC == PLCType.FBs)
            {
                iStart = ConvertFBsToModbus(AddrName);
            }

            return Write_Async(iStart, iVAL, Flag, iSlaveAddress);
        }
        catch (Throwable ex)
        {
            return false;
        }
    }


    /**
     * Calls run() directly, so the caller's thread blocks for up to the timeout, waiting on the
     * lock first if another transaction holds it. It returns true even when the read fails,
     * because run catches its own exceptions and reports through the listeners.
     */
    public final boolean Read_Holding_Registers(int iStart, int iLength, String flag, int iSlaveAddress)
    {
        try
        {
            Back_Holding_Read Thread_Holding_Read = new Back_Holding_Read();
            Thread_Holding_Read.client = Bluetooth;
            Thread_Holding_Read.iStart = iStart;
            Thread_Holding_Read.iLength = iLength;
            Thread_Holding_Read.iSlaveAddress = iSlaveAddress;
            Thread_Holding_Read.iTimeout = m_intTimeout;
            Thread_Holding_Read.flag = flag;
            Thread_Holding_Read.run();
            return true;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * Each call creates and starts a new thread. Concurrent calls queue on the shared lock, in
     * whatever order the threads reach it.
     */
    public final boolean Read_Holding_Registers_Async(int iStart, int iLength, String flag, int iSlaveAddress)
    {
        try
        {
            Back_Holding_Read Thread_Holding_Read = new Back_Holding_Read();
            Thread_Holding_Read.client = Bluetooth;
            Thread_Holding_Read.iStart = iStart;
            Thread_Holding_Read.iLength = iLength;
            Thread_Holding_Read.iSlaveAddress = iSlaveAddress;
            Thread_Holding_Read.iTimeout = m_intTimeout;
            Thread_Holding_Read.flag = flag;
            Thread_Holding_Read.start();
            return true;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * A synchronous function-16 write. It blocks like Read_Holding_Registers, and its result comes
     * through notifyWriteComplete or notifyWriteFail.
     */
    public final boolean Write_Holding_Registers(int iStart, int[] iVAL, String flag, int iSlaveAddress)
    {
        try
        {
            Back_Holding_Write Thread_Holding_Write = new Back_Holding_Write();
            Thread_Holding_Write.client = Bluetooth;
            Thread_Holding_Write.iStart = iStart;
            Thread_Holding_Write.iSlaveAddress = iSlaveAddress;
            Thread_Holding_Write.iTimeout = m_intTimeout;
            Thread_Holding_Write.iVAL = iVAL;
            Thread_Holding_Write.flag = flag;

            Thread_Holding_Write.run();
            return true;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * Starts a new thread for the function-16 write.
     */
    public final boolean Write_Holding_Registers_Async(int iStart, int[] iVAL, String flag, int iSlaveAddress)
    {
        try
        {
            Back_Holding_Write Thread_Holding_Write = new Back_Holding_Write();
            Thread_Holding_Write.client = Bluetooth;
            Thread_Holding_Write.iStart = iStart;
            Thread_Holding_Write.iSlaveAddress = iSlaveAddress;
            Thread_Holding_Write.iTimeout = m_intTimeout;
            Thread_Holding_Write.iVAL = iVAL;
            Thread_Holding_Write.flag = flag;

            Thread_Holding_Write.start();
            return true;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * A synchronous function-1 read. The listener gets one int (0 or 1) per requested coil.
     */
    public final boolean Read_CoilStatus_Registers(int iStart, int iLength, String flag, int iSlaveAddress)
    {
        try
        {
            Back_CoilStatus_Read Thread_CoilStatus_Read = new Back_CoilStatus_Read();
            Thread_CoilStatus_Read.client = Bluetooth;
            Thread_CoilStatus_Read.iStart = iStart;
            Thread_CoilStatus_Read.iLength = iLength;
            Thread_CoilStatus_Read.iSlaveAddress = iSlaveAddress;
            Thread_CoilStatus_Read.iTimeout = m_intTimeout;
            Thread_CoilStatus_Read.flag = flag;
            Thread_CoilStatus_Read.run();
            return true;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * Starts a new thread for the function-1 read.
     */
    public final boolean Read_CoilStatus_Registers_Async(int iStart, int iLength, String flag, int iSlaveAddress)
    {
        try
        {
            Back_CoilStatus_Read Thread_CoilStatus_Read = new Back_CoilStatus_Read();
            Thread_CoilStatus_Read.client = Bluetooth;
            Thread_CoilStatus_Read.iStart = iStart;
            Thread_CoilStatus_Read.iLength = iLength;
            Thread_CoilStatus_Read.iSlaveAddress = iSlaveAddress;
            Thread_CoilStatus_Read.iTimeout = m_intTimeout;
            Thread_CoilStatus_Read.flag = flag;
            Thread_CoilStatus_Read.start();
            return true;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * A synchronous function-2 read that decodes its reply the same way as coil status.
     */
    public final boolean Read_InputStatus_Registers(int iStart, int iLength, String flag, int iSlaveAddress)
    {
        try
        {
            Back_InputStatus_Read Thread_InputStatus_Read = new Back_InputStatus_Read();
            Thread_InputStatus_Read.client = Bluetooth;
            Thread_InputStatus_Read.iStart = iStart;
            Thread_InputStatus_Read.iLength = iLength;
            Thread_InputStatus_Read.iSlaveAddress = iSlaveAddress;
            Thread_InputStatus_Read.iTimeout = m_intTimeout;
            Thread_InputStatus_Read.flag = flag;
            Thread_InputStatus_Read.run();
            return true;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * Starts a new thread for the function-2 read.
     */
    public final boolean Read_InputStatus_Registers_Async(int iStart, int iLength, String flag, int iSlaveAddress)
    {
        try
        {
            Back_InputStatus_Read Thread_InputStatus_Read = new Back_InputStatus_Read();
            Thread_InputStatus_Read.client = Bluetooth;
            Thread_InputStatus_Read.iStart = iStart;
            Thread_InputStatus_Read.iLength = iLength;
            Thread_InputStatus_Read.iSlaveAddress = iSlaveAddress;
            Thread_InputStatus_Read.iTimeout = m_intTimeout;
            Thread_InputStatus_Read.flag = flag;
            Thread_InputStatus_Read.start();
            return true;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * A synchronous function-4 read. The listener gets one unsigned 16-bit value per register.
     */
    public final boolean Read_Input_Registers(int iStart, int iLength, String flag, int iSlaveAddress)
    {
        try
        {
            Back_Input_Read Thread_Input_Read = new Back_Input_Read();
            Thread_Input_Read.client = Bluetooth;
            Thread_Input_Read.iStart = iStart;
            Thread_Input_Read.iLength = iLength;
            Thread_Input_Read.iSlaveAddress = iSlaveAddress;
            Thread_Input_Read.iTimeout = m_intTimeout;
            Thread_Input_Read.flag = flag;
            Thread_Input_Read.run();
            return true;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * Starts a new thread for the function-4 read.
     */
    public final boolean Read_Input_Registers_Async(int iStart, int iLength, String flag, int iSlaveAddress)
    {
        try
        {
            Back_Input_Read Thread_Input_Read = new Back_Input_Read();
            Thread_Input_Read.client = Bluetooth;
            Thread_Input_Read.iStart = iStart;
            Thread_Input_Read.iLength = iLength;
            Thread_Input_Read.iSlaveAddress = iSlaveAddress;
            Thread_Input_Read.iTimeout = m_intTimeout;
            Thread_Input_Read.flag = flag;
            Thread_Input_Read.start();
            return true;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * A synchronous function-15 write. iVAL holds one byte per coil, each 0 or 1.
     */
    public final boolean Write_Coli_Registers(int iStart, byte[] iVAL, String flag, int iSlaveAddress)
    {
        try
        {
            Back_Coli_Write Thread_Coli_Write = new Back_Coli_Write();
            Thread_Coli_Write.client = Bluetooth;
            Thread_Coli_Write.iStart = iStart;
            Thread_Coli_Write.iSlaveAddress = iSlaveAddress;
            Thread_Coli_Write.iTimeout = m_intTimeout;
            Thread_Coli_Write.iVAL = iVAL;
            Thread_Coli_Write.flag = flag;
            Thread_Coli_Write.run();
            return true;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * Starts a new thread for the function-15 write.
     */
    public final boolean Write_Coli_Registers_Async(int iStart, byte[] iVAL, String flag, int iSlaveAddress)
    {
        try
        {
            Back_Coli_Write Thread_Coli_Write = new Back_Coli_Write();
            Thread_Coli_Write.client = Bluetooth;
            Thread_Coli_Write.iStart = iStart;
            Thread_Coli_Write.iSlaveAddress = iSlaveAddress;
            Thread_Coli_Write.iTimeout = m_intTimeout;
            Thread_Coli_Write.iVAL = iVAL;
            Thread_Coli_Write.flag = flag;
            Thread_Coli_Write.start();
            return true;
        }
        catch (Throwable ex)
        {
            return false;
        }
    }

    /**
     * A function-3 read of holding registers. The dispatcher sets the package fields before
     * calling run() or start(). Thread.start makes those writes visible to the new thread.
     */
    class Back_Holding_Read extends Thread
    {

        BoiBluetooth client;
        int iStart;
        int iLength;
        int iSlaveAddress;
        int FC = 3;
        int iTimeout;
        String flag;
        private int[] Value;
        private int RetVal;

        public final void run()
        {
            // RetVal starts as the timeout code, and Value as a one-element array, so listeners
            // never receive null.
            RetVal = 1;
            Value = new int[1];

            try
            {
                // Request layout: slave address, function code, start offset high/low, quantity
                // high/low. The two CRC bytes are added after this.
                byte[] MbusQuery = new byte[6];

                if (client.getState() == 4)
                {
                    MbusQuery[0] = (byte) iSlaveAddress;
                    MbusQuery[1] = (byte) FC;
                    // int2bytes returns big-endian bytes, as the frame needs. For example, start
                    // offset 300 gives 0x01, 0x2C.
                    byte[] Bt = int2bytes(iStart, 2);
                    MbusQuery[2] = Bt[0];
                    MbusQuery[3] = Bt[1];
                    Bt = int2bytes(iLength, 2);
                    MbusQuery[4] = Bt[0];
                    MbusQuery[5] = Bt[1];

                    // The CRC covers the six header bytes. ReDim with 7 gives an 8-byte array, so
                    // the CRC goes into indices 6 and 7, low byte first.
                    byte[] CRC = CRC16.getCRC16(MbusQuery);
                    MbusQuery = ReDim(MbusQuery, 7);
                    MbusQuery[6] = CRC[0];
                    MbusQuery[7] = CRC[1];

                    // Each transaction holds the shared link from its request until its reply is in.
                    synchronized (client)
                    {
                    client.purgeData();
                    client.bt_write(MbusQuery);

                    // Expected reply: address, function, byte count, two bytes per register, and
                    // two CRC bytes. For example, iLength 10 gives 5 + 20 = 25.
                    short retLen = (short) (5 + iLength * 2);
                    // T is in seconds since local midnight, as returned by vbNowTimer.
                    int T = vbNowTimer();

                    byte[] bytes = new byte[0];
                    while (true)
                    {
                        // Busy-polls with yield and no sleep, so a waiting worker keeps a core
                        // busy until data arrives or the timeout ends.
                        Thread.yield();
                        if (client.getDataLength() >= retLen)
                        {
                            bytes = client.bt_read(true, 0, retLen - 1);
                            break;
                        }

                        // Handles midnight. For example, if T was 86398 and the clock now reads 1,
                        // T becomes -2 and the elapsed time is 3. T is then negative, so this
                        // branch does not fire again.
                        if (T > vbNowTimer())
                        {
                            T -= 86400;
                        }

                        if ((vbNowTimer() - T) > iTimeout)
                            break;
                    }

                    // A short reply means the loop timed out, and code 1 is reported.
                    if (bytes.length < retLen)
                    {
                        RetVal = 1;
                    }
                    else
                    {
                        int j = 0;
                        // bytes[2] is the data byte count. Register values are read as big-endian
                        // pairs from index 3, and Value grows by one each time. For example, a
                        // count of 4 reads indices 3–4 and 5–6 into Value[0] and Value[1].
                        for (int i = 3; i <= (byte2int(bytes[2]) + 2); i += 2)
                        {
                            Value = ReDim(Value, j);
                            Value[j] = byte2int(bytes[i]) * 256 + byte2int(bytes[i + 1]);
                            j++;
                        }

                        // Covers the address, function, count and data, that is count + 3 bytes.
                        // The reply's CRC is in the two bytes right after them.
                        byte[] ckBytes = new byte[byte2int(bytes[2]) + 2 + 1];
                        System.arraycopy(bytes, 0, ckBytes, 0, ckBytes.length);

                        CRC = CRC16.getCRC16(ckBytes);
                        // Compares low byte, then high byte, the same order getCRC16 returns. On a
                        // mismatch the decoded Value is discarded and only the code is reported.
                        if (CRC[0] == bytes[(ckBytes.length - 1) + 1] && CRC[1] == bytes[(ckBytes.length - 1) + 2])
                        {
                            RetVal = 2;
                        }
                        else
                        {
                            RetVal = ReadFail;
                        }
                    }
                    }
                }
                else
                {
                    // When the link state is not 4, nothing is sent and ReadFail is reported at
                    // once.
                    RetVal = ReadFail;
                }
            }
            catch (Throwable ex)
            {
                // A byte count that points past the received bytes throws an index exception,
                // which ends up here as Err.
                RetVal = Err;
            }

            // Listeners are notified after the synchronized block ends, so a queued transaction on
            // another thread can take the link while listeners run.
            if (RetVal == 2)
            {
                notifyReadComplete(Value, flag);
            }
            else
            {
                notifyReadFail(RetVal, flag);
            }
        }


    }

    /**
     * A function-4 read of input registers. It builds its frame, waits, decodes and checks the CRC
     * exactly as Back_Holding_Read does.
     */
    class Back_Input_Read extends Thread
    {

        BoiBluetooth client;
        int iStart;
        int iLength;
        int iSlaveAddress;
        int FC = 4;
        int iTimeout;
        String flag;
        private int[] Value;
        private int RetVal;

        public final void run()
        {
            RetVal = 1;
            Value = new int[1];

            try
            {
                byte[] MbusQuery = new byte[6];

                // The request is built only when the link state is 4; otherwise ReadFail is
                // reported without sending anything.
                if (client.getState() == 4)
                {
                    MbusQuery[0] = (byte) iSlaveAddress;
                    MbusQuery[1] = (byte) FC;
                    byte[] Bt = int2bytes(iStart, 2);
                    MbusQuery[2] = Bt[0];
                    MbusQuery[3] = Bt[1];
                    Bt = int2bytes(iLength, 2);
                    MbusQuery[4] = Bt[0];
                    MbusQuery[5] = Bt[1];

                    byte[] CRC = CRC16.getCRC16(MbusQuery);
                    MbusQuery = ReDim(MbusQuery, 7);
                    MbusQuery[6] = CRC[0];
                    MbusQuery[7] = CRC[1];

                    // Each transaction holds the shared link from its request until its reply is in.
                    synchronized (client)
                    {
                    client.purgeData();
                    client.bt_write(MbusQuery);

                    // Two data bytes per register plus five framing bytes. For example, iLength 1
                    // expects 7 bytes.
                    short retLen = (short) (5 + iLength * 2);
                    int T = vbNowTimer();

                    byte[] bytes = new byte[0];
                    while (true)
                    {
                        Thread.yield();
                        if (client.getDataLength() >= retLen)
                        {
                            bytes = client.bt_read(true, 0, retLen - 1);
                            break;
                        }

                        // Adjusts for midnight the same way as the holding read.
                        if (T > vbNowTimer())
                        {
                            T -= 86400;
                        }

                        if ((vbNowTimer() - T) > iTimeout)
                            break;
                    }

                    if (bytes.length < retLen)
                    {
                        RetVal = 1;
                    }
                    else
                    {
                        int j = 0;
                        // Unpacks big-endian register pairs starting after the byte count.
                        for (int i = 3; i <= byte2int(bytes[2]) + 2; i += 2)
                        {
                            Value = ReDim(Value, j);
                            Value[j] = byte2int(bytes[i]) * 256 + byte2int(bytes[i + 1]);
                            j++;
                        }

                        byte[] ckBytes = new byte[byte2int(bytes[2]) + 2 + 1];
                        System.arraycopy(bytes, 0, ckBytes, 0, ckBytes.length);

                        CRC = CRC16.getCRC16(ckBytes);
                        // The CRC check decides between success (2) and ReadFail.
                        if (CRC[0] == bytes[(ckBytes.length - 1) + 1] && CRC[1] == bytes[(ckBytes.length - 1) + 2])
                        {
                            RetVal = 2;
                        }
                        else
                        {
                            RetVal = ReadFail;
                        }
                    }
                    }
                }
                else
                {
                    RetVal = ReadFail;
                }
            }
            catch (Throwable ex)
            {
                RetVal = Err;
            }

            // Notifies outside the lock, as the holding read does.
            if (RetVal == 2)
            {
                notifyReadComplete(Value, flag);
            }
            else
            {
                notifyReadFail(RetVal, flag);
            }
        }
    }

    /**
     * A function-16 write of holding registers. The quantity written is the number of entries in
     * iVAL.
     */
    class Back_Holding_Write extends Thread
    {


        BoiBluetooth client;
        int iStart;
        int[] iVAL;
        int iSlaveAddress;
        int FC = 16;
        int iBytes;
        int iTimeout;
        String flag = "";
        private int[] Value;
        private int RetVal;

        public final void run()
        {
            RetVal = 1;
            try
            {
                // A null iVAL throws here, and the write is reported as Err.
                iBytes = iVAL.length;

                // Seven header bytes (address, function, start, quantity, byte count) plus two per
                // value. The CRC is appended later.
                byte[] MbusQuery = new byte[iBytes * 2 + 6 + 1];

                Value = new int[1];

                if (client.getState() == 4)
                {
                    byte[] Bt;
                    MbusQuery[0] = (byte) iSlaveAddress;
                    MbusQuery[1] = (byte) FC;
                    Bt = int2bytes(iStart, 2);
                    MbusQuery[2] = Bt[0];
                    MbusQuery[3] = Bt[1];
                    // The quantity field counts registers, not bytes.
                    Bt = int2bytes(iBytes, 2);
                    MbusQuery[4] = Bt[0];
                    MbusQuery[5] = Bt[1];
                    // The byte count is the low quantity byte doubled. For example, 3 values give
                    // 6.
                    MbusQuery[6] = (byte) (byte2int(Bt[1]) * 2);

                    int j = 0;
                    // translate integer values to binary values
                    for (int i = 7; i <= (iBytes * 2 + 6); i += 2)
                    {
                        // Only the low 16 bits of each value are sent, big-endian. For example, -1
                        // is sent as 0xFF 0xFF.
                        Bt = int2bytes(iVAL[j], 2);
                        MbusQuery[i] = Bt[0];
                        MbusQuery[i + 1] = Bt[1];

                        j++;
                    }

                    // The CRC covers the whole frame so far. The ReDim argument is length + 1,
                    // which grows the array by exactly two bytes for the CRC. For example, two
                    // values give an 11-byte frame and 13 bytes with the CRC.
                    byte[] CRC = CRC16.getCRC16(MbusQuery);
                    MbusQuery = ReDim(MbusQuery, (MbusQuery.length - 1) + 2);
                    MbusQuery[MbusQuery.length - 2] = CRC[0];
                    MbusQuery[MbusQuery.length - 1] = CRC[1];

                    // Each transaction holds the shared link from its request until its reply is in.
                    synchronized (client)
                    {
                    client.purgeData();
                    client.bt_write(MbusQuery);

                    // The reply to this function is a fixed 8 bytes: address, function, start,
                    // quantity and CRC.
                    short retLen = 8;
                    int T = vbNowTimer();
                    byte[] bytes = new byte[0];
                    while (true)
                    {
                        Thread.yield();
                        if (client.getDataLength() >= retLen)
                        {
                            bytes = client.bt_read(true, 0, retLen - 1);
                            break;
                        }

                        if (T > vbNowTimer())
                        {
                            T -= 86400;
                        }

                        if ((vbNowTimer() - T) > iTimeout)
                            break;
                    }

                    if (bytes.length < retLen)
                    {
                        RetVal = 1;
                    }
                    else
                    {
                        // Copies the eight reply bytes into Value, growing it to eight entries.
                        for (int i = 0; i <= 7; i++)
                        {
                            Value = ReDim(Value, i);
                            Value[i] = byte2int(bytes[i]);
                        }

                        // Success here rests on eight bytes having arrived; the reply is not
                        // decoded further.
                        RetVal = 2;
                    }
                    }
                }
                else
                {
                    // Writes also report ReadFail (3) when the link state is not 4.
                    RetVal = ReadFail;
                }
            }
            catch (Throwable ex)
            {
                RetVal = Err;
            }

            if (RetVal == 2)
            {
                notifyWriteComplete(Value, flag);
            }
            else
            {
                notifyWriteFail(RetVal, flag);
            }
        }
    }

    /**
     * A function-15 write of coils. The quantity is the number of coil entries, and the data is
     * packed eight coils per byte.
     */
    class Back_Coli_Write extends Thread
    {


        BoiBluetooth client;
        int iStart;
        byte[] iVAL;
        int iSlaveAddress;
        int FC = 15;
        int iBytes;
        int iTimeout;
        String flag = "";
        private int[] Value;
        private int RetVal;

        public final void run()
        {
            RetVal = 1;
            try
            {
                // Packs the bits first coil first. For example, {1,0,1,1} becomes one byte of
                // value 13.
                byte[] b = BinaryArrayToBytes(iVAL);

                // The quantity counts coils, not packed bytes. For example, 10 coils give quantity
                // 10 and two data bytes.
                iBytes = iVAL.length;

                // Seven header bytes plus the packed data. The CRC is appended after the data is
                // filled in.
                byte[] MbusQuery = new byte[b.length + 6 + 1];

                Value = new int[1];

                if (client.getState() == 4)
                {
                    byte[] Bt;
                    MbusQuery[0] = (byte) iSlaveAddress;
                    MbusQuery[1] = (byte) FC;
                    Bt = int2bytes(iStart, 2);
                    MbusQuery[2] = Bt[0];
                    MbusQuery[3] = Bt[1];
                    Bt = int2bytes(iBytes, 2);
                    MbusQuery[4] = Bt[0];
                    MbusQuery[5] = Bt[1];
                    // The byte count is the number of packed bytes.
                    MbusQuery[6] = (byte) b.length;

                    int j = 0;
                    // copy the packed coil bytes into the query
                    for (int i = 7; i <= (b.length + 6); i++)
                    {
                        MbusQuery[i] = b[j];
                        j++;
                    }

                    // The CRC covers the whole frame, and the array grows by two to hold it.
                    byte[] CRC = CRC16.getCRC16(MbusQuery);
                    MbusQuery = ReDim(MbusQuery, (MbusQuery.length - 1) + 2);
                    MbusQuery[MbusQuery.length - 2] = CRC[0];
                    MbusQuery[MbusQuery.length - 1] = CRC[1];

                    // Each transaction holds the shared link from its request until its reply is in.
                    synchronized (client)
                    {
                    client.purgeData();
                    client.bt_write(MbusQuery);

                    // The reply is a fixed 8-byte echo, as with the register write.
                    int retLen = 8;
                    int T = vbNowTimer();
                    byte[] bytes = new byte[0];
                    while (true)
                    {
                        Thread.yield();
                        if (client.getDataLength() >= retLen)
                        {
                            bytes = client.bt_read(true, 0, retLen - 1);
                            break;
                        }

                        if (T > vbNowTimer())
                        {
                            T -= 86400;
                        }

                        if ((vbNowTimer() - T) > iTimeout)
                            break;
                    }

                    if (bytes.length < retLen)
                    {
                        RetVal = 1;
                    }
                    else
                    {
                        // Passes the raw reply bytes to the listener as unsigned ints.
                        for (int i = 0; i <= 7; i++)
                        {
                            Value = ReDim(Value, i);
                            Value[i] = byte2int(bytes[i]);
                        }

                        RetVal = 2;
                    }
                    }
                }
                else
                {
                    RetVal = ReadFail;
                }
            }
            catch (Throwable ex)
            {
                RetVal = Err;
            }

            if (RetVal == 2)
            {
                notifyWriteComplete(Value, flag);
            }
            else
            {
                notifyWriteFail(RetVal, flag);
            }
        }
    }

    /**
     * A function-1 read of coil status. Each reply data byte is unpacked into eight 0/1 values,
     * and the list is trimmed to the requested count.
     */
    class Back_CoilStatus_Read extends Thread
    {
        BoiBluetooth client;
        int iStart;
        int iLength;
        int iSlaveAddress;
        int FC = 1;
        int iTimeout;
        String flag;
        private int[] Value;
        private int RetVal;

        public final void run()
        {
            RetVal = 1;
            Value = new int[1];

            try
            {
                byte[] MbusQuery = new byte[6];

                if (client.getState() == 4)
                {
                    byte[] Bt;
                    MbusQuery[0] = (byte) iSlaveAddress;
                    MbusQuery[1] = (byte) FC;
                    Bt = int2bytes(iStart, 2);
                    MbusQuery[2] = Bt[0];
                    MbusQuery[3] = Bt[1];
                    Bt = int2bytes(iLength, 2);
                    MbusQuery[4] = Bt[0];
                    MbusQuery[5] = Bt[1];

                    byte[] CRC = CRC16.getCRC16(MbusQuery);
                    MbusQuery = ReDim(MbusQuery, 7);
                    MbusQuery[6] = CRC[0];
                    MbusQuery[7] = CRC[1];

                    // Each transaction holds the shared link from its request until its reply is in.
                    synchronized (client)
                    {
                    client.purgeData();
                    client.bt_write(MbusQuery);

                    // This is the ceiling of iLength/8 plus five framing bytes. For example,
                    // iLength 10 gives ceil(1.25) = 2, so 7 bytes are expected.
                    int retLen = -(int) Math.floor(-((double) iLength / 8)) + 5;

                    int T = vbNowTimer();

                    byte[] bytes = new byte[0];
                    while (true)
                    {
                        Thread.yield();
                        if (client.getDataLength() >= retLen)
                        {
                            bytes = client.bt_read(true, 0, retLen - 1);
                            break;
                        }

                        if (T > vbNowTimer())
                        {
                            T -= 86400;
                        }

                        if ((vbNowTimer() - T) > iTimeout)
                            break;
                    }

                    if (bytes.length < retLen)
                    {
                        RetVal = 1;
                    }
                    else
                    {
                        int j = 0;
                        // Loops over each data byte after the byte count. Each one adds eight
                        // entries to Value.
                        for (int i = 3; i <= byte2int(bytes[2]) + 2; i++)
                        {
                            // Zero-pads the binary string to eight digits by parsing it as a
                            // decimal number and reformatting it. For example, byte 5 becomes
                            // "101", then 101, then "00000101". The longest string, "11111111",
                            // fits in an int.
                            String binString = Integer.toBinaryString(byte2int(bytes[i]));
                            DecimalFormat format2 = new DecimalFormat("00000000");
                            int ibinString = Integer.valueOf(binString);
                            binString = format2.format(ibinString);

                            // BinaryToBytes reverses the characters, so the lowest bit of each
                            // byte comes first. Value[0] is therefore the first requested coil.
                            byte[] b = BinaryToBytes(binString);
                            for (short k = 0; k < b.length; k++)
                            {
                                Value = ReDim(Value, j);
                                Value[j] = byte2int(b[k]);
                                j++;
                            }
                        }
                        // Trims the eight-per-byte expansion to iLength entries. For example, 10
                        // coils come from 16 bits. With iLength 0 this leaves an empty array.
                        Value = ReDim(Value, iLength - 1);

                        // The CRC is checked over the header and data, as in the register reads.
                        byte[] ckBytes = new byte[byte2int(bytes[2]) + 2 + 1];
                        System.arraycopy(bytes, 0, ckBytes, 0, ckBytes.length);

                        CRC = CRC16.getCRC16(ckBytes);
                        if (CRC[0] == bytes[(ckBytes.length - 1) + 1] && CRC[1] == bytes[(ckBytes.length - 1) + 2])
                        {
                            RetVal = 2;
                        }
                        else
                        {
                            RetVal = ReadFail;
                        }
                    }
                    }
                }
                else
                {
                    RetVal = ReadFail;
                }
            }
            catch (Throwable ex)
            {
                RetVal = Err;
            }

            if (RetVal == 2)
            {
                notifyReadComplete(Value, flag);
            }
            else
            {
                notifyReadFail(RetVal, flag);
            }

        }

    }

    /**
     * A function-2 read of discrete inputs. The reply length, bit unpacking, trimming and CRC
     * check match Back_CoilStatus_Read.
     */
    class Back_InputStatus_Read extends Thread
    {

        BoiBluetooth client;
        int iStart;
        int iLength;
        int iSlaveAddress;
        int FC = 2;
        int iTimeout;
        String flag;
        private int[] Value;
        private int RetVal;

        public final void run()
        {
            RetVal = 1;
            Value = new int[1];
            try
            {
                byte[] MbusQuery = new byte[6];

                // Frames are sent only when the link state is 4.
                if (client.getState() == 4)
                {
                    byte[] Bt;
                    MbusQuery[0] = (byte) iSlaveAddress;
                    MbusQuery[1] = (byte) FC;
                    Bt = int2bytes(iStart, 2);
                    MbusQuery[2] = Bt[0];
                    MbusQuery[3] = Bt[1];
                    Bt = int2bytes(iLength, 2);
                    MbusQuery[4] = Bt[0];
                    MbusQuery[5] = Bt[1];

                    byte[] CRC = CRC16.getCRC16(MbusQuery);
                    MbusQuery = ReDim(MbusQuery, 7);
                    MbusQuery[6] = CRC[0];
                    MbusQuery[7] = CRC[1];

                    // Each transaction holds the shared link from its request until its reply is in.
                    synchronized (client)
                    {
                    client.purgeData();
                    client.bt_write(MbusQuery);

                    // Expects one data byte per eight inputs, rounded up, plus five framing bytes.
                    int retLen = -(int) Math.floor(-((double) iLength / 8)) + 5;

                    int T = vbNowTimer();

                    byte[] bytes = new byte[0];
                    while (true)
                    {
                        Thread.yield();
                        if (client.getDataLength() >= retLen)
                        {
                            bytes = client.bt_read(true, 0, retLen - 1);
                            break;
                        }

                        // Adjusts for the midnight wrap in the timeout check.
                        if (T > vbNowTimer())
                        {
                            T -= 86400;
                        }

                        if ((vbNowTimer() - T) > iTimeout)
                            break;
                    }

                    if (bytes.length < retLen)
                    {
                        RetVal = 1;
                    }
                    else
                    {
                        int j = 0;
                        for (int i = 3; i <= byte2int(bytes[2]) + 2; i++)
                        {
                            // Pads to eight binary digits using the same decimal-reformat trick as
                            // the coil read.
                            String binString = Integer.toBinaryString(byte2int(bytes[i]));
                            DecimalFormat format2 = new DecimalFormat("00000000");
                            int ibinString = Integer.valueOf(binString);
                            binString = format2.format(ibinString);

                            byte[] b = BinaryToBytes(binString);
                            for (short k = 0; k < b.length; k++)
                            {
                                Value = ReDim(Value, j);
                                Value[j] = byte2int(b[k]);
                                j++;
                            }
                        }
                        // Cuts Value down to exactly iLength entries.
                        Value = ReDim(Value, iLength - 1);

                        byte[] ckBytes = new byte[byte2int(bytes[2]) + 2 + 1];
                        System.arraycopy(bytes, 0, ckBytes, 0, ckBytes.length);

                        CRC = CRC16.getCRC16(ckBytes);
                        // The CRC result chooses between notifyReadComplete and notifyReadFail.
                        if (CRC[0] == bytes[(ckBytes.length - 1) + 1] && CRC[1] == bytes[(ckBytes.length - 1) + 2])
                        {
                            RetVal = 2;
                        }
                        else
                        {
                            RetVal = ReadFail;
                        }
                    }
                    }
                }
                else
                {
                    RetVal = ReadFail;
                }
            }
            catch (Throwable ex)
            {
                RetVal = Err;
            }

            if (RetVal == 2)
            {
                notifyReadComplete(Value, flag);
            }
            else
            {
                notifyReadFail(RetVal, flag);
            }
        }

    }

    // bit string ("0"/"1" characters) to one byte per bit, last character first
    static byte[] BinaryToBytes(String Value)
    {
        byte[] b = null;
        int j = 0;

        // Walks the string from its last character to its first, growing b by one entry each step.
        // For example, "00000101" gives {1,0,1,0,0,0,0,0}.
        for (int i = Value.length(); i >= 1; i--)
        {
            byte[] temp = new byte[j + 1];
            if (b != null)
                System.arraycopy(b, 0, temp, 0, Math.min(b.length, temp.length));
            b = temp;

            // Byte.valueOf throws NumberFormatException on any character that is not a digit. An
            // empty string returns null.
            b[j] = Byte.valueOf(Value.substring(i - 1, i));
            j++;
        }

        return b;
    }

    /**
     * Works like a VB upper-bound resize: the result has i + 1 elements, existing values are kept
     * up to that size, and any new slots are zero. For example, ReDim(a, 7) gives length 8. A null
     * array gives a new zeroed one, and i = -1 gives an empty array.
     */
    private int[] ReDim(int[] myArray, int i)
    {
        int[] temp = new int[i + 1];
        if (myArray != null)
            System.arraycopy(myArray, 0, temp, 0, Math.min(myArray.length, temp.length));
        myArray = temp;
        return myArray;
    }

    /**
     * The byte version of ReDim, used to make room for the CRC bytes in request frames.
     */
    private byte[] ReDim(byte[] myArray, int i)
    {
        byte[] temp = new byte[i + 1];
        if (myArray != null)
            System.arraycopy(myArray, 0, temp, 0, Math.min(myArray.length, temp.length));
        myArray = temp;
        return myArray;
    }


    // parameters X bit value (X is a bit status(Value: 0 or 1))
    // return values: binary value(byte)

    static byte[] BinaryArrayToBytes(byte[] value)
    {
        // One byte per eight entries, rounded up. For example, 10 entries give (9/8) + 1 = 2. An
        // empty input still gives one zero byte.
        byte[] b = new byte[((value.length - 1) / 8) + 1];
        short j = 0;

        short i;
        for (i = 0; i < b.length; i++)
        {
            byte sum = 0;
            for (j = 0; j <= 7; j++)
            {
                short idx = (short) (i * 8 + j);
                if (idx <= (value.length - 1))
                {
                    // Entry idx adds 2^j, where j is its position within its byte. The double
                    // result is narrowed back to byte by the compound assignment, so bit 7 adds
                    // -128 but still sets the right bit pattern.
                    sum += (Math.pow(2, j) * value[idx]);
                }
            }
            b[i] = sum;
        }

        return b;
    }


    /**
     * Returns the low len bytes of integer, most significant first. For example, (300, 2) gives
     * {0x01, 0x2C}.
     */
    public byte[] int2bytes(int integer, int len)
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int i = 0; i < len; i++)
        {
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each pass emits the
            // next byte up.
            bo.write(integer);
            integer = integer >> 8;
        }
        byte[] res = reversEndian(bo.toByteArray(), len);
        return res;
    }

    /**
     * Copies the first len bytes in reverse order. str must hold at least len bytes.
     */
    private byte[] reversEndian(byte[] str, int len)
    {
        byte[] res = new byte[len];
        for (int i = 0; i < len; i++)
        {
            byte b = str[i];
            res[len - i - 1] = b;
        }
        return res;
    }


    /**
     * Reads the byte as unsigned, 0 to 255. For example, (byte) -1 gives 255 and (byte) 0x2C gives
     * 44.
     */
    public int byte2int(byte b)
    {
        int l = b & 0x7f;
        if (b < 0)
        {
            l |= 0x80;
        }
        return l;
    }

    /**
     * Returns seconds since local midnight, from 0 to 86399, with one-second resolution. The
     * workers' timeout math depends on this range when they handle the wrap.
     */
    static int vbNowTimer()
    {
        long time = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);

        return (h * 3600 + m * 60 + s);
    }

    static int ConvertFBsToModbus(String address)
    {
        try
        {
            int ret = -1;
            int tmp = 0;
            String FName = address.substring(0, 1); //取出FB地址的前一字元做判斷
            //取出FB地址的後幾字元，並扣除第一字元，例: 
            //FB地址為Y20，則LName等於20，FB地址為M100，則LName等於100
            String LName = address.substring(1);

            // An empty address makes substring(0, 1) throw, which gives -1. A one-character
            // address leaves LName empty, and a first character that is a digit is also rejected.
            if (isNumeric(FName) || FName.equals("") || LName.equals(""))
            {
                return -1;
            }
            if (FName.toUpperCase().equals("Y"))
            {
                // Integer.valueOf throws on non-digit text, and that also ends as -1. For example,
                // "Y20" gives 21, which is coil offset 20.
                tmp = Integer.valueOf(LName);
                if (tmp >= 0 && tmp <= 255)
                {
                    ret = tmp + 1;
                }
            }
            else if (FName.toUpperCase().equals("X"))
            {
                // X names fall in the coil range too. For example, "X5" gives 1006, so it is read
                // and written as coil offset 1005.
                tmp = Integer.valueOf(LName);
                if (tmp >= 0 && tmp <= 255)
                {
                    ret = tmp + 1001;
                }
            }
            else if (FName.toUpperCase().equals("M"))
            {
                // M0 to M2001 map to 2001 to 4002. For example, "M100" gives 2101.
                tmp = Integer.valueOf(LName);
                if (tmp >= 0 && tmp <= 2001)
                {
                    ret = tmp + 2001;
                }
            }
            else if (FName.toUpperCase().equals("S"))
            {
                // S0 to S999 map to 6001 to 7000, inside the coil range.
                tmp = Integer.valueOf(LName);
                if (tmp >= 0 && tmp <= 999)
                {
                    ret = tmp + 6001;
                }
            }
            else if (FName.toUpperCase().equals("T"))
            {
                // T0 to T255 map to 9001 to 9256.
                tmp = Integer.valueOf(LName);
                if (tmp >= 0 && tmp <= 255)
                {
                    ret = tmp + 9001;
                }
            }
            else if (FName.toUpperCase().equals("C"))
            {
                // C0 to C255 map to 9501 to 9756, the top of the coil range that Read accepts.
                tmp = Integer.valueOf(LName);
                if (tmp >= 0 && tmp <= 255)
                {
                    ret = tmp + 9501;
                }
            }
            else if (FName.toUpperCase().equals("R"))
            {
                // R has two accepted ranges: 0 to 4167 gives 40001 to 44168, and 5000 to 5998
                // gives 45001 to 45999. Values in between stay -1.
                tmp = Integer.valueOf(LName);
                if (tmp >= 0 && tmp <= 4167)
                {
                    ret = tmp + 40001;
                }
                else if (tmp >= 5000 && tmp <= 5998)
                {
                    ret = tmp + 40001;
                }
            }
            else if (FName.toUpperCase().equals("D"))
            {
                // D0 to D2998 map to 46001 to 48999, still inside the holding range of 40001 to
                // 50000.
                tmp = Integer.valueOf(LName);
                if (tmp >= 0 && tmp <= 2998)
                {
                    ret = tmp + 46001;
                }
            }
            // An unknown prefix or an out-of-range number returns the initial -1, which every Read
            // and Write turns into false.
            return ret;
        }
        catch (Throwable ex)
        {
            return -1;
        }
    }

    /**
     * Accepts an optional leading sign, digits, and at most one '.'. ConvertFBsToModbus calls it
     * on a single character, where only a digit gives true.
     */
    private static boolean isNumeric(String str)
    {
        int begin = 0;
        boolean once = true;
        if (str == null || str.trim().equals(""))
        {
            return false;
        }
        str = str.trim();
        // A sign alone is not numeric. After a sign, checking starts at the next character.
        if (str.startsWith("+") || str.startsWith("-"))
        {
            if (str.length() == 1)
            {
                return false;
            }
            begin = 1;
        }

        for (int i = begin; i < str.length(); i++)
        {
            if (!Character.isDigit(str.charAt(i)))
            {
                // A second '.' or any other non-digit character ends the check with false.
                if (str.charAt(i) != '.' || !once)
                {
                    return false;
                }
                else
                {
                    once = false;
                }
            }
        }

        // Rejects strings made of just a '.' after the optional sign, such as "." or "-.".
        if (str.length() == begin + 1 && !once)
        {
            return false;
        }

        return true;
    }


    /**
     * Set while a connection attempt is in progress, so that a later state-1 message counts as a
     * failure instead of being ignored. Only RtuHandler reads or writes it.
     */
    boolean isConnecting = false;

    // Receives connection state changes from BoiBluetooth
    private final Handler RtuHandler = new Handler()
    {
        // Runs on the Looper thread of whoever built this Rtu. Only what == 1 is handled; any
        // other message is ignored.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    switch (msg.arg1)
                    {
                        // State 1 reports failure only if state 2 was seen before it. Without
                        // that, a state-1 message before any attempt would raise a false
                        // ConnectFail.
                        case 1:
                            if (isConnecting)
                            {
                                isConnecting = false;
                                notifyConnectFail();
                            }
                            break;
                        case 2:
                            // Marks the attempt as in progress; no listener is called yet.
                            isConnecting = true;
                            break;
                        case 3:
                            // State 3 always reports failure and clears the attempt flag.
                            isConnecting = false;
                            notifyConnectFail();
                            break;
                        case 4:
                            // State 4 clears the flag and reports success. State 4 is also the
                            // state the workers require before sending.
                            isConnecting = false;
                            notifyConnectComplete();
                            break;
                    }
                    break;
            }

        }
    };

    /**
     * Table-driven CRC-16 with a 0xFFFF start value and no final XOR. The workers append its
     * result to requests and compare it with the last two bytes of register and bit read replies.
     */
    public static class CRC16
    {
        private static final int TABLE[] = { 0x0000, 0xC0C1, 0xC181, 0x0140,
                0xC301, 0x03C0, 0x0280, 0xC241, 0xC601, 0x06C0, 0x0780, 0xC741,
                0x0500, 0xC5C1, 0xC481, 0x0440, 0xCC01, 0x0CC0, 0x0D80, 0xCD41,
                0x0F00, 0xCFC1, 0xCE81, 0x0E40, 0x0A00, 0xCAC1, 0xCB81, 0x0B40,
                0xC901, 0x09C0, 0x0880, 0xC841, 0xD801, 0x18C0, 0x1980, 0xD941,
                0x1B00, 0xDBC1, 0xDA81, 0x1A40, 0x1E00, 0xDEC1, 0xDF81, 0x1F40,
                0xDD01, 0x1DC0, 0x1C80, 0xDC41, 0x1400, 0xD4C1, 0xD581, 0x1540,
                0xD701, 0x17C0, 0x1680, 0xD641, 0xD201, 0x12C0, 0x1380, 0xD341,
                0x1100, 0xD1C1, 0xD081, 0x1040, 0xF001, 0x30C0, 0x3180, 0xF141,
                0x3300, 0xF3C1, 0xF281, 0x3240, 0x3600, 0xF6C1, 0xF781, 0x3740,
                0xF501, 0x35C0, 0x3480, 0xF441, 0x3C00, 0xFCC1, 0xFD81, 0x3D40,
                0xFF01, 0x3FC0, 0x3E80, 0xFE41, 0xFA01, 0x3AC0, 0x3B80, 0xFB41,
                0x3900, 0xF9C1, 0xF881, 0x3840, 0x2800, 0xE8C1, 0xE981, 0x2940,
                0xEB01, 0x2BC0, 0x2A80, 0xEA41, 0xEE01, 0x2EC0, 0x2F80, 0xEF41,
                0x2D00, 0xEDC1, 0xEC81, 0x2C40, 0xE401, 0x24C0, 0x2580, 0xE541,
                0x2700, 0xE7C1, 0xE681, 0x2640, 0x2200, 0xE2C1, 0xE381, 0x2340,
                0xE101, 0x21C0, 0x2080, 0xE041, 0xA001, 0x60C0, 0x6180, 0xA141,
                0x6300, 0xA3C1, 0xA281, 0x6240, 0x6600, 0xA6C1, 0xA781, 0x6740,
                0xA501, 0x65C0, 0x6480, 0xA441, 0x6C00, 0xACC1, 0xAD81, 0x6D40,
                0xAF01, 0x6FC0, 0x6E80, 0xAE41, 0xAA01, 0x6AC0, 0x6B80, 0xAB41,
                0x6900, 0xA9C1, 0xA881, 0x6840, 0x7800, 0xB8C1, 0xB981, 0x7940,
                0xBB01, 0x7BC0, 0x7A80, 0xBA41, 0xBE01, 0x7EC0, 0x7F80, 0xBF41,
                0x7D00, 0xBDC1, 0xBC81, 0x7C40, 0xB401, 0x74C0, 0x7580, 0xB541,
                0x7700, 0xB7C1, 0xB681, 0x7640, 0x7200, 0xB2C1, 0xB381, 0x7340,
                0xB101, 0x71C0, 0x7080, 0xB041, 0x5000, 0x90C1, 0x9181, 0x5140,
                0x9301, 0x53C0, 0x5280, 0x9241, 0x9601, 0x56C0, 0x5780, 0x9741,
                0x5500, 0x95C1, 0x9481, 0x5440, 0x9C01, 0x5CC0, 0x5D80, 0x9D41,
                0x5F00, 0x9FC1, 0x9E81, 0x5E40, 0x5A00, 0x9AC1, 0x9B81, 0x5B40,
                0x9901, 0x59C0, 0x5880, 0x9841, 0x8801, 0x48C0, 0x4980, 0x8941,
                0x4B00, 0x8BC1, 0x8A81, 0x4A40, 0x4E00, 0x8EC1, 0x8F81, 0x4F40,
                0x8D01, 0x4DC0, 0x4C80, 0x8C41, 0x4400, 0x84C1, 0x8581, 0x4540,
                0x8701, 0x47C0, 0x4680, 0x8641, 0x8201, 0x42C0, 0x4380, 0x8341,
                0x4100, 0x81C1, 0x8081, 0x4040, };

        public static byte[] getCRC16(byte[] bytes)
        {
            int crc = 0x0000ffff;
            for (byte b : bytes)
            {
                // b is sign-extended when widened, but the & 0xff mask keeps the index in 0 to
                // 255. crc stays within 16 bits because it is shifted right and XORed with 16-bit
                // table entries.
                crc = ((crc >>> 8) ^ TABLE[(crc ^ b) & 0xff]);
            }

            byte[] ReturnData = new byte[2];
            // Returns the low byte first, the order the workers use both when appending the CRC
            // and when checking it.
            ReturnData[0] = (byte) (crc);
            ReturnData[1] = (byte) (crc >> 8);
            return ReturnData;
        }
    }
}
