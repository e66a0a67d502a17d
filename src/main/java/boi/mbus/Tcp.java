/*
 * Acts as a Modbus TCP client that keeps one socket to a device and turns numbered or
 * letter-prefixed addresses into Modbus request frames. Connect starts a background thread that
 * opens the socket and reports the outcome through listener callbacks. Read and Write map an
 * address to a function code and a zero-based offset, then give the job to a small Thread
 * subclass. The plain variants execute that job on the caller's thread with run(), and the _Async
 * variants start a new thread. Either way, decoded values and failures reach the registered
 * TcpListeners instead of the return value, and every worker locks the shared socket for one
 * request and its reply.
 */
package boi.mbus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Vector;

/**
 * The boolean results of the public Read and Write methods only tell whether a request was handed
 * to a worker; data and errors come through the notify methods below.
 */
public class Tcp {
    public enum ErrorCode{
        Action,
        ReadFail,
        Err,
    }
    /**
     * Chooses how a string address is mapped; FBs is the single value and routes to
     * ConvertFBsToModbus, while a null PLC leaves the start at 0, which the numeric Read and Write
     * reject.
     */
    enum PLCType{
       FBs
    }
    /**
     * Listeners that receive every result, kept in a Vector so each add, remove and enumeration
     * locks the list; callbacks run on whichever thread finished the job: the caller for blocking
     * calls, the worker for async calls, the connect thread for connect results.
     */
    private Vector<TcpListener> repository=new Vector<TcpListener>();
    public void addTcpListener(TcpListener dl)
    {
        repository.addElement(dl);
    }
    /**
     * Value is the worker's decoded array, and flag is the caller's tag handed back unchanged so
     * one listener can tell concurrent requests apart; listeners are called in the order they were
     * added.
     */
    public void notifyReadComplete(int []Value,String flag)
    {
        java.util.Enumeration<TcpListener> enm = repository.elements();
        while(enm.hasMoreElements()){
            TcpListener dl=enm.nextElement();
            dl.ReadComplete(Value,flag);
        }
    }
    /**
     * The worker classes in this file only reach this with Err (4), because their RetVal is either
     * 2 for success or Err from their catch.
     */
    public void notifyReadFail(int ErrorCode,String flag)
    {
        java.util.Enumeration<TcpListener> enm = repository.elements();
        while(enm.hasMoreElements()){
            TcpListener dl=enm.nextElement();
            dl.ReadFail(ErrorCode,flag);
        }
    } 
    public void notifyWriteComplete(int []Value,String flag)
    {
        java.util.Enumeration<TcpListener> enm = repository.elements();
        while(enm.hasMoreElements()){
            TcpListener dl=enm.nextElement();
            dl.WriteComplete(Value,flag);
        }
    }
    public void notifyWriteFail(int ErrorCode,String flag)
    {
        java.util.Enumeration<TcpListener> enm = repository.elements();
        while(enm.hasMoreElements()){
            TcpListener dl=enm.nextElement();
            dl.WriteFail(ErrorCode,flag);
        }
    }  
    /**
     * Called from BackConnect_Link after it has cleared isConnecting, so State already reports the
     * new status when listeners run.
     */
    public void notifyConnectComplete()
    {
        java.util.Enumeration<TcpListener> enm = repository.elements();
        while(enm.hasMoreElements()){
            TcpListener dl=enm.nextElement();
            dl.ConnectComplete();
        }
    } 
    public void notifyConnectFail()
    {
        java.util.Enumeration<TcpListener> enm = repository.elements();
        while(enm.hasMoreElements()){
            TcpListener dl=enm.nextElement();
            dl.ConnectFail();
        }
    } 
    /**
     * Vector.remove drops the first equal entry only, so a listener added twice is called twice
     * per event and needs two removals.
     */
    public void removeTcpListener(TcpListener dl)
    {
        repository.remove(dl);
    }
     /**
      * Replaced on each Connect; every worker copies this reference when it is built, so a request
      * created before a reconnect keeps using the socket it was given. It is also the object the
      * workers lock on.
      */
     private Socket mSocket=new Socket();
     /**
      * Last value computed by State(): 0 idle, 1 connected, 2 connect in progress.
      */
     private int  iv_State=0;
     private String iv_IP;
     private int  iv_Port;  
     /**
      * The current connect thread; its isConnecting flag gates Connect and feeds State. The
      * instance made at construction is never started, so its flag starts false.
      */
     private BackConnect_Link Tasks_Link=new BackConnect_Link();
    /**
     * Connect returns at once unless the title equals this constant exactly, with a case-sensitive
     * equals.
     */
    private static final String ckTitle="KOYSystem.";
    /**
     * Error codes passed to the fail callbacks; the worker classes report Err for any exception,
     * timeout or invalid reply.
     */
    public final static int  Action    = 0 ;
    public final static int  ReadFail  = 3 ;
    public final static int  Err       = 4 ;  
    /**
     * Empty by default, so a Tcp made with the no-argument constructor ignores Connect until
     * setTitleName supplies the matching title.
     */
    private  String m_strTitle="";
    public Tcp()
    {
        
    }
    public Tcp(String Title)
    {
        m_strTitle=Title ;
    }
    public final String getTitleName()
    {
        return(m_strTitle);
    }
    public final void setTitleName(String Value)
    {
        m_strTitle=Value ;
    }  
    /**
     * Returns immediately; while an attempt is running the call is dropped without storing the new
     * IP or port. Otherwise the old socket is closed, a new socket and connect thread replace the
     * old ones, and the outcome arrives later through ConnectComplete or ConnectFail.
     */
    public final void Connect(String IP,int Port) {
        if (!m_strTitle.equals(ckTitle)) {
            return ;
        }
        // A fresh BackConnect_Link has isConnecting false, so the first call always goes ahead.
        if (this.Tasks_Link.isConnecting==false) {

                this.iv_IP = IP;
                this.iv_Port = Port;
                try {
                    // Closing first releases the previous connection; a worker still holding that
                    // socket then fails its stream calls and reports Err. A close error is only
                    // printed.
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A java.net.Socket cannot be connected again after close, so each attempt needs a
                // new one, shared with the connect thread and later workers.
                mSocket=new Socket();
                Tasks_Link = new BackConnect_Link();
                Tasks_Link.tcpClient=mSocket;
                Tasks_Link.IP = IP;
                Tasks_Link.Port = Port;
                // Set before start, so a second Connect right after this one does nothing meanwhile.
                Tasks_Link.isConnecting = true;
                Tasks_Link.start();
        }
    }   
    /**
     * Socket.isConnected stays true after close, so isClosed is also checked; after close() with
     * no attempt running this gives 0, and during a new Connect it gives 2.
     */
    public final int State()
    {
        if (mSocket.isConnected() && !mSocket.isClosed()) {
            this.iv_State = 1;
        } else {
            if (Tasks_Link.isConnecting) {
                this.iv_State = 2;
            } else {
                this.iv_State = 0;
            }
        }
        return this.iv_State;
    }
    /**
     * Only a socket that ever connected is closed, and all errors are swallowed; during a connect
     * attempt isConnected is still false, so the running attempt is left alone.
     */
    public final void close() {
        try {
            if (mSocket.isConnected()) {
                mSocket.close();
            }
        } catch (Throwable e) {
        }
    }
    /**
     * Picks the function by range and rebases the offset to zero, e.g. Read(40010, 2, f) asks for
     * two holding registers from offset 9. Numbers 20001–30000, below 1 or above 50000 return
     * false with no callback. The helper's own boolean is ignored, so true only means a range
     * matched.
     */
    public final boolean Read(int iStart,int iLength,String Flag)
    {
        try{
         if(iStart>=1&& iStart<=10000 ) {
            Read_CoilStatus_Registers(iStart - 1, iLength,Flag);
            return(true);
         }    
        else if(iStart>=10001&& iStart<=20000){
            Read_InputStatus_Registers(iStart - 10001, iLength,Flag);
            return(true);
         }
         else if(iStart>=30001&& iStart<=40000 ){
            Read_Input_Registers(iStart - 30001, iLength,Flag); 
            return(true);
         }
         else if(iStart>=40001&& iStart<=50000){
            Read_Holding_Registers(iStart - 40001, iLength,Flag);
            return(true);
         }
         else{
            return(false);
         }        
        }
        catch (Throwable ex){
            return false;
        }
    }
    /**
     * Same ranges as Read, but each job runs on a new thread and this returns before any I/O;
     * several concurrent requests take turns on the socket lock in no fixed order.
     */
    public final boolean Read_Async(int iStart,int iLength,String Flag)
    {
        try{
         if(iStart>=1&& iStart<=10000 ) {
            Read_CoilStatus_Registers_Async(iStart - 1, iLength,Flag);
            return(true);
         }    
        else if(iStart>=10001&& iStart<=20000){
            Read_InputStatus_Registers_Async(iStart - 10001, iLength,Flag);
            return(true);
         }
         else if(iStart>=30001&& iStart<=40000 ){
            Read_Input_Registers_Async(iStart - 30001, iLength,Flag); 
            return(true);
         }
         else if(iStart>=40001&& iStart<=50000){
            Read_Holding_Registers_Async(iStart - 40001, iLength,Flag);
            return(true);
         }
         else{
            return(false);
         }        
        }
        catch (Throwable ex){
            return false;
        }
    }    
    /**
     * Treats the name as an FBs address such as "R10".
     */
    public final boolean Read(String AddrName,int iLength,String Flag)
    {
        return Read( AddrName, iLength,Flag,PLCType.FBs);
    }
    /**
     * "R10" maps to 40011 and becomes a holding read at offset 10; an unknown or out-of-range name
     * maps to -1, which matches no range, so the result is false.
     */
    public final boolean Read(String AddrName,int iLength,String Flag,PLCType PLC)
    {
        try{
            int iStart=0;
            if(PLC==PLCType.FBs)
                iStart=ConvertFBsToModbus(AddrName);
            return Read(iStart,iLength,Flag);
        }
        catch(Throwable ex){
            return false;
        }
    }
    /**
     * Async form of the FBs name lookup.
     */
    public final boolean Read_Async(String AddrName,int iLength,String Flag)
    {
        return Read_Async( AddrName, iLength,Flag,PLCType.FBs);
    }
    /**
     * Same mapping as the blocking version, then dispatches with Read_Async.
     */
    public final boolean Read_Async(String AddrName,int iLength,String Flag,PLCType PLC)
    {
        try{
            int iStart=0;
            if(PLC==PLCType.FBs)
                iStart=ConvertFBsToModbus(AddrName);
            return Read_Async(iStart,iLength,Flag);
        }
        catch(Throwable ex){
            return false;
        }
    }
    /**
     * Only coils 1–10000 and holding registers 40001–50000 are writable; input ranges return
     * false. Coil values are narrowed by a cast that keeps the low 8 bits, so 1 stays 1 and 256
     * becomes 0.
     */
    public final boolean Write(int iStart,int []iVAL,String Flag)
{
        try{
            
            if(iStart>=1&& iStart<=10000 ) {
                // A copy is built here, so later changes to iVAL do not affect a coil write.
                byte []bVAL=new byte[iVAL.length];
                for (short i=0; i<bVAL.length; i++)
                {
                    bVAL[i]=(byte)iVAL[i];
                }
                Write_Coli_Registers(iStart - 1, bVAL,Flag);
                return(true);
            }
            else if(iStart>=40001&& iStart<=50000 ){
            // iVAL is passed on without a copy; each value is sent as its low 16 bits.
            Write_Holding_Registers(iStart -  40001,iVAL,Flag);
            return(true);
            }
            else{
            return(false);
            }
        }
        catch(Throwable ex){
            return false;
        }
    }
    /**
     * Same ranges as Write; for a holding write the worker thread reads iVAL later, so changing
     * that array after this returns can change what is sent.
     */
    public final boolean Write_Async(int iStart,int []iVAL,String Flag)
{
        try{
            
            if(iStart>=1&& iStart<=10000 ) {
                byte []bVAL=new byte[iVAL.length];
                for (short i=0; i<bVAL.length; i++)
                {
                    bVAL[i]=(byte)iVAL[i];
                }
                Write_Coli_Registers_Async(iStart - 1, bVAL,Flag);
                return(true);
            }
            else if(iStart>=40001&& iStart<=50000 ){
            Write_Holding_Registers_Async(iStart -  40001,iVAL,Flag);
            return(true);
            }
            else{
            return(false);
            }
        }
        catch(Throwable ex){
            return false;
        }
    }
    /**
     * Treats the name as an FBs address.
     */
    public final boolean Write(String AddrName,int []iVAL,String Flag)
    {
        return Write( AddrName, iVAL,Flag,PLCType.FBs);
    }
    /**
     * Maps the name, e.g. "D0" to 46001, a holding write at offset 6000, then uses the numeric
     * Write.
     */
    public final boolean Write(String AddrName,int []iVAL,String Flag,PLCType PLC)
    {
        try{
            int iStart=0;
            if(PLC==PLCType.FBs)
            iStart=ConvertFBsToModbus(AddrName);
            return Write(iStart,iVAL,Flag);
        }
        catch(Throwable ex){
            return false;
        }
    }
    /**
     * Async form of the FBs name write.
     */
    public final boolean Write_Async(String AddrName,int []iVAL,String Flag)
    {
        return Write_Async( AddrName, iVAL,Flag,PLCType.FBs);
    }
    /**
     * Same mapping, dispatched through Write_Async.
     */
    public final boolean Write_Async(String AddrName,int []iVAL,String Flag,PLCType PLC)
    {
        try{
            int iStart=0;
            if(PLC==PLCType.FBs)
            iStart=ConvertFBsToModbus(AddrName);
            return Write_Async(iStart,iVAL,Flag);
        }
        catch(Throwable ex){
            return false;
        }
    }    
   /**
    * Runs the FC 3 worker on this thread with run(), so it blocks up to the socket timeout and
    * listeners fire before it returns; an exception thrown by a listener reaches this catch and
    * turns the result false.
    */
   public final boolean Read_Holding_Registers(int iStart, int iLength,String flag)
   {
        try{
            Back_Holding_Read Thread_Holding_Read=new Back_Holding_Read();
            Thread_Holding_Read.tcpClient=mSocket;
            Thread_Holding_Read.iStart=iStart;
            Thread_Holding_Read.iLength=iLength;
            Thread_Holding_Read.flag=flag;
            Thread_Holding_Read.run();
            return(true);
        }
        catch(Throwable ex){
             return(false);
        }
   }
   /**
    * start() puts the FC 3 exchange on its own thread; true means only that the thread started.
    */
   public final boolean Read_Holding_Registers_Async(int iStart, int iLength,String flag)
   {
        try{
            Back_Holding_Read Thread_Holding_Read=new Back_Holding_Read();
            Thread_Holding_Read.tcpClient=mSocket;
            Thread_Holding_Read.iStart=iStart;
            Thread_Holding_Read.iLength=iLength;
            Thread_Holding_Read.flag=flag;
            Thread_Holding_Read.start();
            return(true);
        }
        catch(Throwable ex){
             return(false);
        }
   }  
   /**
    * Blocking FC 16 write; iStart is already zero-based, and the result or Err reaches
    * WriteComplete or WriteFail before this returns.
    */
   public final boolean Write_Holding_Registers(int iStart, int []iVAL,String flag)
   {
              try{
               Back_Holding_Write Thread_Holding_Write=new Back_Holding_Write();
               Thread_Holding_Write.tcpClient=mSocket;
               Thread_Holding_Write.iStart=iStart;
               Thread_Holding_Write.iVAL=iVAL;
               Thread_Holding_Write.flag=flag;
               Thread_Holding_Write.run();
               return(true);
              }
               catch(Throwable ex){
                    return false;
              }
   }
   /**
    * Threaded FC 16 write; iVAL is read when the thread runs, not now.
    */
   public final boolean Write_Holding_Registers_Async(int iStart, int []iVAL,String flag)
   {
              try{
               Back_Holding_Write Thread_Holding_Write=new Back_Holding_Write();
               Thread_Holding_Write.tcpClient=mSocket;
               Thread_Holding_Write.iStart=iStart;
               Thread_Holding_Write.iVAL=iVAL;
               Thread_Holding_Write.flag=flag;
               Thread_Holding_Write.start();
               return(true);
              }
               catch(Throwable ex){
                    return false;
              }
   }  
   /**
    * Blocking FC 1 read; iStart is zero-based and iLength counts coils, not bytes.
    */
   public final boolean Read_CoilStatus_Registers(int iStart, int iLength,String flag)
   { 
        try{
            Back_CoilStatus_Read Thread_CoilStatus_Read=new Back_CoilStatus_Read();
            Thread_CoilStatus_Read.tcpClient=mSocket;
            Thread_CoilStatus_Read.iStart=iStart;
            Thread_CoilStatus_Read.iLength=iLength;
            Thread_CoilStatus_Read.flag=flag;
            Thread_CoilStatus_Read.run();
            return(true);
        }
        catch(Throwable ex){
             return(false);
        }
    }
   /**
    * Threaded FC 1 read.
    */
   public final boolean Read_CoilStatus_Registers_Async(int iStart, int iLength,String flag)
   { 
        try{
            Back_CoilStatus_Read Thread_CoilStatus_Read=new Back_CoilStatus_Read();
            Thread_CoilStatus_Read.tcpClient=mSocket;
            Thread_CoilStatus_Read.iStart=iStart;
            Thread_CoilStatus_Read.iLength=iLength;
            Thread_CoilStatus_Read.flag=flag;
            Thread_CoilStatus_Read.start();
            return(true);
        }
        catch(Throwable ex){
             return(false);
        }
    }    
   /**
    * Blocking FC 2 read, decoded bit by bit like coils.
    */
   public final boolean Read_InputStatus_Registers(int iStart, int iLength,String flag)
   {  
        try{
            Back_InputStatus_Read Thread_InputStatus_Read=new Back_InputStatus_Read();
            Thread_InputStatus_Read.tcpClient=mSocket;
            Thread_InputStatus_Read.iStart=iStart;
            Thread_InputStatus_Read.iLength=iLength;
            Thread_InputStatus_Read.flag=flag;
            Thread_InputStatus_Read.run();
            return(true);
        }
        catch(Throwable ex){
             return(false);
        }
   }   
   /**
    * Threaded FC 2 read.
    */
   public final boolean Read_InputStatus_Registers_Async(int iStart, int iLength,String flag)
   {  
        try{
            Back_InputStatus_Read Thread_InputStatus_Read=new Back_InputStatus_Read();
            Thread_InputStatus_Read.tcpClient=mSocket;
            Thread_InputStatus_Read.iStart=iStart;
            Thread_InputStatus_Read.iLength=iLength;
            Thread_InputStatus_Read.flag=flag;
            Thread_InputStatus_Read.start();
            return(true);
        }
        catch(Throwable ex){
             return(false);
        }
   } 
   /**
    * Blocking FC 4 read, decoded as 16-bit words like holding registers.
    */
   public final boolean Read_Input_Registers(int iStart, int iLength,String flag)
   {  
        try{
            Back_Input_Read Thread_Input_Read=new Back_Input_Read();
            Thread_Input_Read.tcpClient=mSocket;
            Thread_Input_Read.iStart=iStart;
            Thread_Input_Read.iLength=iLength;
            Thread_Input_Read.flag=flag;
            Thread_Input_Read.run();
            return(true);
        }
        catch(Throwable ex){
             return(false);
        }
   }
   /**
    * Threaded FC 4 read.
    */
   public final boolean Read_Input_Registers_Async(int iStart, int iLength,String flag)
   {  
        try{
            Back_Input_Read Thread_Input_Read=new Back_Input_Read();
            Thread_Input_Read.tcpClient=mSocket;
            Thread_Input_Read.iStart=iStart;
            Thread_Input_Read.iLength=iLength;
            Thread_Input_Read.flag=flag;
            Thread_Input_Read.start();
            return(true);
        }
        catch(Throwable ex){
             return(false);
        }
   }  
   /**
    * Blocking FC 15 write; each iVAL entry is one coil, packed eight per byte by the worker.
    */
   public final boolean Write_Coli_Registers(int iStart, byte [] iVAL,String flag)
   {
                try{
                Back_Coli_Write Thread_Coli_Write=new Back_Coli_Write();
                Thread_Coli_Write.tcpClient=mSocket;
                Thread_Coli_Write.iStart=iStart;
                Thread_Coli_Write.iVAL=iVAL;
                Thread_Coli_Write.flag=flag;
                Thread_Coli_Write.run();
                return(true);
                }
                catch(Throwable ex){
                    return false;
                }  
   }
   /**
    * Threaded FC 15 write; bVAL is already a private copy.
    */
   public final boolean Write_Coli_Registers_Async(int iStart, byte [] iVAL,String flag)
   {
                try{
                Back_Coli_Write Thread_Coli_Write=new Back_Coli_Write();
                Thread_Coli_Write.tcpClient=mSocket;
                Thread_Coli_Write.iStart=iStart;
                Thread_Coli_Write.iVAL=iVAL;
                Thread_Coli_Write.flag=flag;
                Thread_Coli_Write.start();
                return(true);
                }
                catch(Throwable ex){
                    return false;
                }  
   }
   
   /**
    * Runs the connect off the caller's thread. isConnecting is true while the attempt is in
    * progress, which Connect and State rely on.
    */
   class BackConnect_Link extends Thread{
        /**
         * Replaced by Connect with the shared socket before start.
         */
        Socket tcpClient=new Socket();
        String IP;
        int  Port;
        /**
         * volatile so Connect and State on other threads see the clear made by run at once.
         */
        volatile boolean isConnecting;
        public final void run(){
            boolean IsConn = false;
                try {
                        // The sizes are hints set before connecting; the workers later size each
                        // reply buffer from getReceiveBufferSize.
                        tcpClient.setReceiveBufferSize(256);
                        tcpClient.setSendBufferSize(256);
                        // Each later read waits at most 5 s; a SocketTimeoutException there is
                        // reported by the worker as Err.
                        tcpClient.setSoTimeout(5000);
                        InetSocketAddress socketAddress = new InetSocketAddress(IP,Port); //建立 sockect物件 取得socketAddress物件
                        // Waits up to 5000 ms; an unresolved host, a refusal or a timeout lands in
                        // the catch and ends in ConnectFail.
                        tcpClient.connect(socketAddress, 5000);
                        IsConn = true;
                        
                    } catch (Throwable ex) { 
                         IsConn = false;
                    }
                    // isConnecting is cleared before the listeners run, so a ConnectFail handler
                    // can call Connect again.
                    isConnecting = false;
                    if (IsConn == true) {
                        notifyConnectComplete();
                    } else {
                        notifyConnectFail();
                    }
                }
    }
   /**
    * Performs one FC 3 exchange; the caller fills tcpClient, iStart, iLength and flag before run
    * or start. Each register is decoded as an unsigned 16-bit value, 0–65535.
    */
   class Back_Holding_Read extends Thread{
        Socket tcpClient=new Socket();
        int iStart;
        int iLength;
        int iID = 0;
        int FC = 3;
        String flag;
        private int []Value;
        private int RetVal;
        public final void run(){
                    RetVal =1;
                    Value = new int[1];
                try {
                    // MBAP header, then PDU: transaction id from iID, protocol 0, length 6
                    // counting unit id, function code and four PDU bytes, unit id 1, then start
                    // and quantity big-endian. iStart 9, iLength 2 give 00 00 00 00 00 06 01 03 00
                    // 09 00 02.
                    byte[] MbusQuery = new byte[12];
                    byte[] Bt = null;

                    Bt = int2bytes(iID,2);
                    MbusQuery[0] = Bt[0]; 
                    MbusQuery[1] = Bt[1];   
                    MbusQuery[2] = 0;
                    MbusQuery[3] = 0; 
                    MbusQuery[4] = 0;
                    MbusQuery[5] = 6;
                    MbusQuery[6] = 1;
                    MbusQuery[7] = (byte)FC;

                    Bt = int2bytes(iStart,2);
                    MbusQuery[8] = Bt[0];
                    MbusQuery[9] = Bt[1];
                    Bt = int2bytes(iLength,2);
                    MbusQuery[10] = Bt[0];
                    MbusQuery[11] = Bt[1];
                    // Each request holds the shared socket from its write until its reply is read.
                    synchronized (tcpClient) {
                    OutputStream os = tcpClient.getOutputStream();
                    os.write(MbusQuery,0,MbusQuery.length);
                    // One read() call fills this buffer, so the checks below apply to whatever
                    // that single call returned.
                    byte[] bytes = new byte[tcpClient.getReceiveBufferSize()]; 
                    InputStream is = tcpClient.getInputStream();
                    int iRead = is.read(bytes,0,tcpClient.getReceiveBufferSize());
                    // An exception reply carries FC + 0x80, and a closed or short reply holds
                    // fewer bytes than its byte count asks for. Both end in ReadFail with Err.
                    if (bytes[7] != FC || iRead < byte2int(bytes[8]) + 9)
                        throw new IOException("no valid reply");
                    // bytes[8] is the byte count and data begins at 9, two bytes per register;
                    // count 4 with 01 2C 00 0A yields [300, 10]. A count of 0 skips the loop and
                    // leaves the initial one-element array.
                    int j = 0;
                    for (int i = 9; i <= byte2int(bytes[8]) + 8; i += 2) {
                        Value =ReDim(Value, j);
                        Value[j] = byte2int(bytes[i]) * 256 + byte2int(bytes[i + 1]);
                        j += 1;
                    }
                    }
                    // The notify calls sit outside the try, so a listener exception goes to the
                    // caller of run in blocking mode or ends the worker thread in async mode.
                    RetVal=2;
                } catch (Throwable ex) { 
                        RetVal = Err;
                }
                if (RetVal==2)
                    {
                        notifyReadComplete(Value,flag);
                    }
                else
                    {
                        notifyReadFail(RetVal,flag);
                    }     
            }
    }   
   /**
    * Performs one FC 4 exchange with the same frame and decoding as Back_Holding_Read; only the
    * function code differs.
    */
   class Back_Input_Read extends Thread{
        Socket tcpClient=new Socket();
        int iStart;
        int iLength;
        int iID = 0;
        int FC = 4;
        String flag;
        private int []Value;
        private int RetVal;
        public final void run(){
                    RetVal =1;
                    Value = new int[1];
                try {
                    byte[] MbusQuery = new byte[12];
                    byte[] Bt = null;

                    Bt = int2bytes(iID,2);
                    MbusQuery[0] = Bt[0]; 
                    MbusQuery[1] = Bt[1];   
                    MbusQuery[2] = 0;
                    MbusQuery[3] = 0; 
                    MbusQuery[4] = 0;
                    MbusQuery[5] = 6;
                    MbusQuery[6] = 1;
                    MbusQuery[7] = (byte)FC;

                    Bt = int2bytes(iStart,2);
                    MbusQuery[8] = Bt[0];
                    MbusQuery[9] = Bt[1];
                    Bt = int2bytes(iLength,2);
                    MbusQuery[10] = Bt[0];
                    MbusQuery[11] = Bt[1];
                    // Each request holds the shared socket from its write until its reply is read.
                    synchronized (tcpClient) {
                    OutputStream os = tcpClient.getOutputStream();
                    os.write(MbusQuery,0,MbusQuery.length);
                    byte[] bytes = new byte[tcpClient.getReceiveBufferSize()];                
                    InputStream is = tcpClient.getInputStream();
                    int iRead = is.read(bytes,0,tcpClient.getReceiveBufferSize());
                    // An exception reply carries FC + 0x80, and a closed or short reply holds
                    // fewer bytes than its byte count asks for. Both end in ReadFail with Err.
                    if (bytes[7] != FC || iRead < byte2int(bytes[8]) + 9)
                        throw new IOException("no valid reply");
                    int j = 0;
                    for (int i = 9; i <= byte2int(bytes[8]) + 8; i += 2) { 
                        Value =ReDim(Value, j);
                        Value[j] = byte2int(bytes[i]) * 256 + byte2int(bytes[i + 1]); 
                        j += 1;
                    }
                    }
                    RetVal=2;
                } catch (Throwable ex) { 
                        RetVal = Err;
                }
                if (RetVal==2)
                    notifyReadComplete(Value,flag);
                else
                    notifyReadFail(RetVal,flag);
            }                             
    }   
   /**
    * Performs one FC 16 exchange; on success the listener receives the first 12 reply bytes, the
    * header plus the echoed function code, start and quantity.
    */
   class Back_Holding_Write extends Thread{
        Socket tcpClient=new Socket();
        int iStart;
        int []iVAL;
        int iID = 0;
        int FC   = 16;
        int iBytes;
        String flag;
        private int []Value;
        private int RetVal;
        public final void run(){
                    RetVal = 1;
                try {
                    
                    // A null iVAL throws here and is reported as Err.
                    iBytes = iVAL.length;
                    // 12 header and PDU bytes, one byte count, then two bytes per value; two
                    // values give 17 bytes.
                    byte[] MbusQuery = new byte[iBytes * 2 + 12 + 1];
                    Value = new int[1];
                    byte[] Bt = null;

                    Bt = int2bytes(iID,2);
                    MbusQuery[0] = Bt[0]; 
                    MbusQuery[1] = Bt[1];   
                    MbusQuery[2] = 0;
                    MbusQuery[3] = 0; 
                    MbusQuery[4] = 0;
                    // Length counts unit id, function code, start, quantity, byte count and data:
                    // 7 + 2n, so 11 for two values. Byte 4 stays zero and byte 5 takes the low
                    // byte of that number.
                    Bt = int2bytes(7 + 2 * iVAL.length,2);
                    MbusQuery[5] = Bt[1]; 
                    MbusQuery[6] = 1;
                    MbusQuery[7] = (byte)FC;

                    Bt = int2bytes(iStart,2);
                    MbusQuery[8] = Bt[0];
                    MbusQuery[9] = Bt[1];
                    Bt = int2bytes(iBytes,2);
                    MbusQuery[10] = Bt[0];
                    MbusQuery[11] = Bt[1];
                    // Byte count is the quantity's low byte times two, 4 for two values.
                    MbusQuery[12] = (byte)(byte2int(Bt[1]) * 2); 

                    int j=0;
                    // Each value is written big-endian from its low 16 bits; 300 becomes 01 2C.
                    for (int i= 13;  i<=iBytes * 2 + 12; i+=2)
                    {
                        Bt = int2bytes(iVAL[j],2);
                        MbusQuery[i] = Bt[0];
                        MbusQuery[i + 1] = Bt[1];
                        j = j + 1;
                    }
                    // Each request holds the shared socket from its write until its reply is read.
                    synchronized (tcpClient) {
                    OutputStream os = tcpClient.getOutputStream();
                    os.write(MbusQuery,0,MbusQuery.length);
                    byte[] bytes = new byte[tcpClient.getReceiveBufferSize()];                
                    InputStream is = tcpClient.getInputStream();
                    int iRead = is.read(bytes,0,tcpClient.getReceiveBufferSize());
                    // An exception reply carries FC + 0x80, and a closed or short reply holds
                    // fewer than 12 bytes. Both end in WriteFail with Err.
                    if (bytes[7] != FC || iRead < 12)
                        throw new IOException("no valid reply");
                    // Each of the first 12 reply bytes is stored as 0–255, growing Value one slot
                    // at a time.
                    j = 0;
                    for (int i=  0 ; i<=11; i++){
                        Value =ReDim(Value, j);
                        Value[j] = byte2int(bytes[i]);
                        j = j + 1;
                    }
                    }
                    RetVal=2;
                } catch (Throwable ex){
                        RetVal = Err;
                }
                if (RetVal==2)
                    notifyWriteComplete(Value,flag);
                else
                    notifyWriteFail(RetVal,flag);
            }                  

    }   
   /**
    * Performs one FC 15 exchange; quantity is the number of coils and the data is the packed bit
    * bytes.
    */
   class Back_Coli_Write extends Thread{
        Socket tcpClient=new Socket();
        int iStart;
        byte []iVAL;
        int iID = 0;
        int FC   = 15;
        int iBytes;
        String flag;
        private int []Value;
        private int RetVal;
        public final void run(){
                    RetVal = 1;
            try {
                    // Packs eight coils per byte, lowest address in bit 0; ten coils need two
                    // bytes.
                    byte[] b= BinaryArrayToBytes(iVAL);
                    iBytes = iVAL.length;
                    byte[] MbusQuery = new byte[b.length + 12 + 1];
                    Value = new int[1];
                        byte[] Bt = null;

                        Bt = int2bytes(iID,2);
                        MbusQuery[0] = Bt[0]; 
                        MbusQuery[1] = Bt[1];   
                        MbusQuery[2] = 0;
                        MbusQuery[3] = 0; 
                        MbusQuery[4] = 0;
                        // 7 + packed byte count, so 9 for ten coils in a 15-byte frame.
                        Bt = int2bytes(7 + b.length,2);
                        MbusQuery[5] = Bt[1]; 
                        MbusQuery[6] = 1;
                        MbusQuery[7] = (byte)FC;

                        Bt = int2bytes(iStart,2);
                        MbusQuery[8] = Bt[0];
                        MbusQuery[9] = Bt[1];
                        Bt = int2bytes(iBytes,2);
                        MbusQuery[10] = Bt[0];
                        MbusQuery[11] = Bt[1];
                        // Byte count of the packed data that follows.
                        MbusQuery[12] = (byte)(b.length); 

                    int j=0;
                    // Copies the packed bytes after the byte count, starting at index 13.
                    for (int i= 13;  i<=b.length + 12; i++)
                    {
                        MbusQuery[i] = b[j];
                        j = j + 1;
                    }
                    // Each request holds the shared socket from its write until its reply is read.
                    synchronized (tcpClient) {
                    OutputStream os = tcpClient.getOutputStream();
                    os.write(MbusQuery,0,MbusQuery.length);
                    byte[] bytes = new byte[tcpClient.getReceiveBufferSize()];                
                    InputStream is = tcpClient.getInputStream();
                    int iRead = is.read(bytes,0,tcpClient.getReceiveBufferSize());
                    // An exception reply carries FC + 0x80, and a closed or short reply holds
                    // fewer than 12 bytes. Both end in WriteFail with Err.
                    if (bytes[7] != FC || iRead < 12)
                        throw new IOException("no valid reply");
                    j = 0;
                    for (int i=  0 ; i<=11; i++){
                        Value =ReDim(Value, j);
                        Value[j] = byte2int(bytes[i]);
                        j = j + 1;
                    }
                    }
                    RetVal=2;

                } catch (Throwable ex) {
                    RetVal = Err;
                }
                if (RetVal==2)
                    notifyWriteComplete(Value,flag);
                else
                    notifyWriteFail(RetVal,flag);
            }                           
    }   
   /**
    * Performs one FC 1 exchange and returns one 0 or 1 per requested coil.
    */
   class Back_CoilStatus_Read extends Thread{
        Socket tcpClient=new Socket();
        int iStart;
        int iLength;
        int iID = 0;
        int FC = 1;
        String flag;
        private int []Value;
        private int RetVal;
        public final void run(){
                    RetVal =1;
                    Value = new int[1];
                try {
                    byte[] MbusQuery = new byte[12];
                        byte[] Bt = null;

                        Bt = int2bytes(iID,2);
                        MbusQuery[0] = Bt[0]; 
                        MbusQuery[1] = Bt[1];   
                        MbusQuery[2] = 0;
                        MbusQuery[3] = 0; 
                        MbusQuery[4] = 0;
                        MbusQuery[5] = 6;
                        MbusQuery[6] = 1;
                        MbusQuery[7] = (byte)FC;

                        Bt = int2bytes(iStart,2);
                        MbusQuery[8] = Bt[0];
                        MbusQuery[9] = Bt[1];
                        Bt = int2bytes(iLength,2);
                        MbusQuery[10] = Bt[0];
                        MbusQuery[11] = Bt[1];
                        // Each request holds the shared socket from its write until its reply is
                        // read.
                        synchronized (tcpClient) {
                        OutputStream os = tcpClient.getOutputStream();
                        os.write(MbusQuery,0,MbusQuery.length);
                        byte[] bytes = new byte[tcpClient.getReceiveBufferSize()];                
                        InputStream is = tcpClient.getInputStream();
                        int iRead = is.read(bytes,0,tcpClient.getReceiveBufferSize());
                        // An exception reply carries FC + 0x80, and a closed or short reply holds
                        // fewer bytes than its byte count asks for. Both end in ReadFail with Err.
                        if (bytes[7] != FC || iRead < byte2int(bytes[8]) + 9)
                            throw new IOException("no valid reply");
                        // Each data byte is turned into eight bits, lowest bit first: 0x05 gives
                        // "101", parsed as decimal 101 and padded to "00000101", then reversed to
                        // 1,0,1,0,0,0,0,0.
                        short j = 0;
                        for (short i = 9; i <= byte2int(bytes[8]) + 8; i++){ 
                            String binString= Integer.toBinaryString(byte2int(bytes[i]));
                            DecimalFormat format2=new DecimalFormat("00000000");
                            int ibinString= Integer.valueOf(binString);
                            binString= format2.format(ibinString);
                            byte b[]= BinaryToBytes(binString);
                            for (short k = 0; k <b.length; k++){ 
                                    Value =ReDim(Value, j);
                                    Value[j] = byte2int(b[k]);
                                    j = (short) (j + 1);
                            }      
                        }
                        // Replies carry whole bytes, so the bit list is cut to iLength entries;
                        // iLength 3 from the byte above gives [1, 0, 1].
                        Value =ReDim(Value, iLength - 1);
                        }
                        RetVal=2;
                } catch (Throwable ex){ 
                        RetVal = Err;
                }
                if (RetVal==2)
                    notifyReadComplete(Value,flag);
                else
                    notifyReadFail(RetVal,flag);
            }                        
    }   
   /**
    * Performs one FC 2 exchange with the same bit decoding and trimming as Back_CoilStatus_Read.
    */
   class Back_InputStatus_Read extends Thread{
        Socket tcpClient=new Socket();
        int iStart;
        int iLength;
        int iID = 0;
        int FC = 2;
        String flag;
        private int []Value;
        private int RetVal;
        public final void run(){
                    RetVal =1;
                    Value = new int[1];
                try {
                    byte[] MbusQuery = new byte[12];
                    byte[] Bt = null;

                    Bt = int2bytes(iID,2);
                    MbusQuery[0] = Bt[0]; 
                    MbusQuery[1] = Bt[1];   
                    MbusQuery[2] = 0;
                    MbusQuery[3] = 0; 
                    MbusQuery[4] = 0;
                    MbusQuery[5] = 6;
                    MbusQuery[6] = 1;
                    MbusQuery[7] = (byte)FC;

                    Bt = int2bytes(iStart,2);
                    MbusQuery[8] = Bt[0];
                    MbusQuery[9] = Bt[1];
                    Bt = int2bytes(iLength,2);
                    MbusQuery[10] = Bt[0];
                    MbusQuery[11] = Bt[1];
                    // Each request holds the shared socket from its write until its reply is read.
                    synchronized (tcpClient) {
                    OutputStream os = tcpClient.getOutputStream();
                    os.write(MbusQuery,0,MbusQuery.length);
                    byte[] bytes = new byte[tcpClient.getReceiveBufferSize()];                
                    InputStream is = tcpClient.getInputStream();
                    int iRead = is.read(bytes,0,tcpClient.getReceiveBufferSize());
                    // An exception reply carries FC + 0x80, and a closed or short reply holds
                    // fewer bytes than its byte count asks for. Both end in ReadFail with Err.
                    if (bytes[7] != FC || iRead < byte2int(bytes[8]) + 9)
                        throw new IOException("no valid reply");
                    short j = 0;
                    for (short i = 9; i <= byte2int(bytes[8]) + 8; i++){ 
                        String binString= Integer.toBinaryString(byte2int(bytes[i])); 
                        DecimalFormat format2=new DecimalFormat("00000000");
                        int ibinString= Integer.valueOf(binString);
                        binString= format2.format(ibinString);
                        byte b[]= BinaryToBytes(binString); 
                        for (short k = 0; k <b.length; k++){ 
                                Value =ReDim(Value, j);
                                Value[j] = byte2int(b[k]);
                                j = (short) (j + 1);
                        }      
                    }                  
                    Value =ReDim(Value, iLength - 1);
                    }
                    RetVal=2;
                } catch (Throwable ex) {
                        RetVal = Err;
                }
                if (RetVal==2)
                    notifyReadComplete(Value,flag);
                else
                    notifyReadFail(RetVal,flag);
            }                               
    }
    /**
     * Reads the string from last to first character, one digit per byte, so "00000101" becomes
     * [1,0,1,0,0,0,0,0]. A non-digit character throws NumberFormatException, and an empty string
     * returns null.
     */
    static byte[] BinaryToBytes(String value)
    {
         byte []b=null;
         int j=0;
         for (int i=value.length(); i>=1; i--)
             {        
                    // grow the byte array by one element, keeping its contents
                    byte[] tempReDim1 = new byte[j+1];
                    if (b != null)
                        System.arraycopy(b, 0, tempReDim1, 0, Math.min(b.length, tempReDim1.length));
                    b = tempReDim1;
                    b[j]=Byte.valueOf(value.substring(i-1,i));
                    j=j+1;
             }
            return b;
    }
    /**
     * Returns a new array of length i+1 holding the old values that fit; used to grow Value by one
     * and, with iLength - 1, to cut it to the requested count.
     */
    public int []ReDim     (int []myArray,int i){  //將int []長度動態增加
        int[] temp = new int[i+1];
        if(myArray != null)
            System.arraycopy(myArray, 0, temp, 0, Math.min(myArray.length,temp.length));
        myArray = temp;
        return myArray;
    }
   /**
    * Builds (n-1)/8+1 bytes, each summing value[idx] * 2^j for its eight entries, bit 0 first;
    * [1,0,1] gives one byte of 5. A 0 or 1 per entry gives a plain bit pattern.
    */
   static byte[] BinaryArrayToBytes(byte[] value)
   {
        byte []b=new byte[(value.length-1)/8+1];
        short j=0;  
        for (short i=0; i<b.length; i++)
        {   
            
            byte sum=0;
             for (j=0; j<=7; j++)
             {
                  short idx=(short) (i*8+j);
                  if (idx<=value.length-1)
                  {
                      sum=(byte) (sum+(Math.pow(2,j)*value[idx]));
                  }      
             }
            b[i]=sum;  
        }
        return b;
   }    
    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so the loop emits bytes least
     * significant first; 300 with len 2 gives [44, 1], reversed to [1, 44], i.e. 01 2C big-endian.
     */
    public byte[] int2bytes( int integer,int len ){ 
        ByteArrayOutputStream bo = new ByteArrayOutputStream(); 
        for (int i = 0; i < len; i++) { 
            bo.write(integer);  //integer 的Byte 存入ByteArrayOutputStream
            integer = integer >> 8; //integer 向右移動8 bit
        } 
        byte[] arr= reversEndian(bo.toByteArray(),len);   //由於上面迴圈將使整數的Endian 反轉，必須再反轉一次 
        return (arr); 
    } 
    /**
     * Reverses the first len bytes into a new array.
     */
    private byte[] reversEndian( byte[] str,int len ){ 
        byte[] res = new byte[len]; 
        for ( int i=0; i<len; i++ ) { 
            byte b = str[i]; 
            res[len-i-1] = b; 
        } 
        return res; 
    }     
    /**
     * Turns a signed byte into its unsigned value: (byte)-56 keeps 0x48 = 72 from the low seven
     * bits, then adds 0x80 for the sign, giving 200.
     */
    public int byte2int(byte b )  
    { 
         int  l = b & 0x7F; 
         if ( b < 0 ) 
         { 
          l |= 0x80; 
        } 
         return l; 
    }  
   /**
    * Maps an FBs name to a number in Read's ranges, prefix case-insensitive: Y0–255 → 1–256,
    * X0–255 → 1001–1256, M0–2001 → 2001–4002, S0–999 → 6001–7000, T0–255 → 9001–9256, C0–255 →
    * 9501–9756, all in the coil range; R and D land in the holding range. Anything else gives -1.
    */
   static int ConvertFBsToModbus(String address)
   {
        try
        {
            int ret = -1;
            int tmp = 0;
            // A null or empty address throws here and the catch returns -1.
            String FName = address.substring(0, 1);
            String LName = address.substring(1);
            // A digit as first character, e.g. "5", or nothing after the prefix, e.g. "R", gives
            // -1.
            if (isNumeric(FName) | (FName.equals("")|(LName.equals(""))))
                return -1;
            else if ((FName.toUpperCase().equals("Y")))
            {
                // Integer.valueOf accepts a sign, so "Y-3" parses but fails the range check;
                // non-numeric text throws and yields -1.
                tmp = Integer.valueOf(LName);
                if ((tmp >= 0 & tmp <= 255))
                {
                    ret = tmp + 1;
                }
            }
            else if ((FName.toUpperCase().equals("X")))
            {
                tmp = Integer.valueOf(LName);
                if ((tmp >= 0 & tmp <= 255))
                {
                    ret = tmp + 1001;
                }
            }
            else if ((FName.toUpperCase().equals("M")))
            {
                tmp = Integer.valueOf(LName);
                if ((tmp >= 0 & tmp <= 2001))
                {
                    ret = tmp + 2001;
                }
            }
            else if ((FName.toUpperCase().equals("S")))
            {
                tmp = Integer.valueOf(LName);
                if ((tmp >= 0 & tmp <= 999))
                {
                    ret = tmp + 6001;
                }
            }
            else if ((FName.toUpperCase().equals("T")))
            {
                tmp = Integer.valueOf(LName);
                if ((tmp >= 0 & tmp <= 255))
                {
                    ret = tmp + 9001;
                }
            }
            else if ((FName.toUpperCase().equals("C")))
            {
                tmp = Integer.valueOf(LName);
                if ((tmp >= 0 & tmp <= 255))
                {
                    ret = tmp + 9501;
                }
            }
            else if ((FName.toUpperCase().equals("R")))
            {
                tmp = Integer.valueOf(LName);
                // R has two windows: 0–4167 → 40001–44168 and 5000–5998 → 45001–45999; numbers
                // between them give -1.
                if ((tmp >= 0 & tmp <= 4167))
                {
                    ret = tmp + 40001;
                }
                else if ((tmp >= 5000 & tmp <= 5998))
                {
                    ret = tmp + 40001;
                }
            }
            else if ((FName.toUpperCase().equals("D")))
            {
                tmp = Integer.valueOf(LName);
                // D0–2998 maps to 46001–48999, inside the holding range Read and Write accept.
                if ((tmp >= 0 & tmp <= 2998))
                {
                    ret = tmp + 46001;
                }
            }
            return ret;
        }
        catch (Throwable ex)
        {
            return -1;
        }
   }
   /**
    * Accepts an optional sign, digits and at most one decimal point after trimming; null, blank or
    * a lone sign give false. Here it is called only with the one-character prefix.
    */
   static private boolean isNumeric(String str)
    {
        int begin=0;
        boolean once=true;
        if(str==null||str.trim().equals(""))
        return false;
        str=str.trim();
        if (str.startsWith("+")|| str.startsWith("-"))
        {
            if(str.length()==1)
            return false;
            else
            begin=1;
         }    
         for(int i=begin;i<str.length();i++)
         {
            if(!Character.isDigit(str.charAt(i)))
            {
               // The first '.' is allowed and clears once; a second one fails.
               if(str.charAt(i)=='.'&&once==true)
                   once=false;
               else
                   return false;
            }
         }
         // Rejects a point with no digits, as in "." or "-.".
         if(str.length()==begin+1&&once==false)
         return false;
         return true;
    }    
}
