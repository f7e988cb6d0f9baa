/*
 * Frames, sends and receives packets over a Bluetooth serial socket. SetupComPort connects through
 * BluetoothConnect and starts RecvThread, which copies each byte read from the socket into the
 * static FifoBuffer. The Send methods write a frame straight to the output stream. The Receive
 * methods poll FifoBuffer and run a byte-level state machine that strips escape bytes, decodes the
 * length header and, for some frames, checks a CRC. The socket, both streams and the FIFO are
 * static, so all Comm instances share one connection and one receive queue. The streams stay null
 * until SetupComPort or InitInAndOutStream sets them.
 */
package com.bravimex;

import static com.bravimex.ModuleCommand.Command.RLM_STOP_GET;
import static com.bravimex.ModuleCommand.Frame.*;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Comm {

    /**
     * Static, so every Comm instance shares it, and a new SetupComPort replaces the socket that
     * all instances use.
     */
    private static BluetoothSocket mBluetoothSocket;
    private static OutputStream mmOutStream;
    private static InputStream mmInStream;
    /**
     * Used only to format hex dumps for the log.
     */
    Function fun = new Function();
    public int ReBytes = 0;

    /**
     * Producer side of FifoBuffer: it blocks on one-byte reads and queues each byte as an int from
     * 0 to 255. It runs until mmInStream is null or a read throws, for example when CloseComPort
     * closes the socket while a read is pending.
     */
    public class RecvThread extends Thread
    {
        public void run()
        {
            try {
                int receivedData = 0;
                while(mmInStream != null)
                {
                    receivedData = mmInStream.read();
                    // read() returns -1 only at end of stream, and that value is not queued, so
                    // FifoBuffer only holds byte values.
                    if(receivedData != -1) FifoBuffer.setElement(receivedData);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.v("BreakPoint", "loop end ");
            }
        }
    }

    /**
     * Publishes the socket's streams to the static fields and starts one more RecvThread on the
     * new input stream each time it is called.
     */
    public void InitInAndOutStream(BluetoothSocket mBluetoothSocket)
    {
        try {
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = mBluetoothSocket.getInputStream();
                tmpOut = mBluetoothSocket.getOutputStream();
            } catch (IOException e) {
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            new RecvThread().start();
        }
        catch (Exception e)
        {
            Log.v("BreakPoint", e.getMessage());
        }
    }

    /**
     * Returns true only when BluetoothConnect returned a connected socket. On failure the static
     * socket becomes null, and the stream fields keep whatever they held before.
     */
    public boolean SetupComPort(String Address)
    {
        boolean outCome = false;
        mBluetoothSocket = new BluetoothConnect().startConnectThread(Address);

        if(mBluetoothSocket != null)
        {
            InitInAndOutStream(mBluetoothSocket);
            outCome = true;
        }
        return outCome;
    }

    /**
     * Also returns true when no socket was ever opened. The static stream fields are not cleared
     * here.
     */
    public boolean CloseComPort()
    {
        if(mBluetoothSocket != null) {
            try {
                mBluetoothSocket.close();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    // Sends the frame byte by byte; 0xAA, 0x55 and 0xFF between the first and last byte are escaped with a preceding 0xFF.
    public boolean SendCommand(byte[] SeFrame, int SendNum)
    {
        // SeFrame[0] and SeFrame[SendNum-1] are written unchanged, and only the bytes between them
        // go through the escape check. SendNum must be at least 3, because the DATA state moves to
        // EOF only when the counter reaches SendNum-1 after an increment. Example: with SendNum 5
        // and SeFrame[2] equal to SE_MARK, the writes are SeFrame[0], SeFrame[1], SE_MARK,
        // SeFrame[2], SeFrame[3] and SeFrame[4], six bytes in all.
        int uartSendCnt = 0;
        byte uartSendState = UART_STATE_SOF_T;
        byte[] MARK = {SE_MARK};
        boolean outCome = false;
        // Discards everything RecvThread queued earlier, so a following ReceiveCommand does not
        // parse bytes left over from before this send.
        FifoBuffer.clear();
        do
        {
            switch(uartSendState)
            {
                case UART_STATE_SOF_T:
                    try {
                        mmOutStream.write(SeFrame, 0, 1);
                        // Every written byte, escape bytes included, is followed by a 10 ms pause,
                        // so the six-byte example above takes at least 60 ms. SendCommand_1 and
                        // SendCommand_stop do not pause.
                        Thread.sleep(10);
                    } catch (Exception e) {
                        Log.v("BreakPoint", "e:" + e.getMessage());
                        return false;
                    }
                    uartSendCnt++;
                    uartSendState = UART_STATE_DATA_T;
                    break;
                case UART_STATE_DATA_T:
                    if((SeFrame[uartSendCnt] == SE_SOF) || (SeFrame[uartSendCnt] == SE_EOF) || (SeFrame[uartSendCnt] == SE_MARK))
                    {
                        try {
                            mmOutStream.write(MARK, 0, 1);
                            Thread.sleep(10);
                        } catch (Exception e) {
                            return false;
                        }
                        // The escape byte is written alone and the counter is not advanced, so
                        // MARK_T then writes the same SeFrame byte.
                        uartSendState = UART_STATE_MARK_T;
                        break;
                    }
                    try {
                        mmOutStream.write(SeFrame, uartSendCnt, 1);
                        Thread.sleep(10);
                    } catch (Exception e) {
                        return false;
                    }
                    uartSendCnt++;
                    if (uartSendCnt == (SendNum - 1)) {
                        uartSendState = UART_STATE_EOF_T;
                    }
                    break;
                case UART_STATE_EOF_T:
                    try {
                        mmOutStream.write(SeFrame, uartSendCnt, 1);
                        Thread.sleep(10);
                    } catch (Exception e) {
                        return false;
                    }
                    // The hex dump shows the unescaped SendNum bytes of SeFrame, not the escaped
                    // bytes that went out.
                    Log.v("BreakPoint","发送数据：" + fun.bytesToHexString(SeFrame, SendNum));
                    outCome = true;
                    return outCome;

                case UART_STATE_MARK_T:
                    try {
                        mmOutStream.write(SeFrame, uartSendCnt, 1);
                        Thread.sleep(10);
                    } catch (Exception e) {
                        return false;
                    }
                    uartSendCnt++;
                    if(uartSendCnt == (SendNum-1))
                    {
                        uartSendState = UART_STATE_EOF_T;
                    }
                    else
                    {
                        uartSendState = UART_STATE_DATA_T;
                    }
                    break;
            }
        }
        while(true);
    }

    /**
     * Polls FifoBuffer without sleeping until a whole frame is parsed or waittime milliseconds
     * pass. Unescaped bytes go into ReFrame from index 0, and the frame length goes into
     * amount[0]. It returns false on timeout, on an unescaped start or end byte inside the frame,
     * on a bad escape, on a wrong end byte, on a CRC mismatch, or when ReFrame would overflow.
     */
    public boolean ReceiveCommand(byte[] ReFrame, int[] amount, int waittime)
    {
        int RECEIVE_STATE = UART_STATE_SOF_R;
        int tmpBytes = 0;
        int[] elements = new int[1];
        int data_len = 0;
        long startTime = System.currentTimeMillis();
        elements[0] = -1;
        byte flg = 0;

        do
        {
            // Checked before every store into ReFrame[tmpBytes], so a frame longer than ReFrame
            // ends in failure instead of an array index exception.
            if(tmpBytes >= ReFrame.length)
            {
                Log.v("BreakPoint","false：8");
                return false;
            }
            switch(RECEIVE_STATE)
            {
                case UART_STATE_SOF_R:
                    // Bytes before the start byte land in ReFrame[0] and are overwritten, and only
                    // the start byte advances the index.
                    if(FifoBuffer.getElement(elements))
                    {
                        ReFrame[tmpBytes] = (byte)elements[0];
                        if(ReFrame[tmpBytes] == SE_SOF)
                        {
                            RECEIVE_STATE = UART_STATE_DATA_R;
                            tmpBytes++;
                        }
                    }
                    break;

                case UART_STATE_DATA_R:
                    if(FifoBuffer.getElement(elements))
                    {
                        ReFrame[tmpBytes] = (byte)elements[0];
                        switch(ReFrame[tmpBytes])
                        {
                            // The escape byte is stored but tmpBytes is not advanced, so the
                            // escaped byte read in MARK_R overwrites it at the same index.
                            case SE_MARK:
                                RECEIVE_STATE = UART_STATE_MARK_R;
                                break;

                            case SE_SOF:
                                Log.v("BreakPoint","false：1");
                                return false;

                            case SE_EOF:
                                Log.v("BreakPoint","false：2");
                                return false;

                            default:
                                // The length header is decoded once ReFrame[2] arrives. If bit 7
                                // of ReFrame[1] is set, the length spans two bytes: 0x81 0x05
                                // gives (1<<7)+5 = 133. Otherwise ReFrame[1] alone is the length:
                                // 0x06 gives 6.
                                if(tmpBytes == 2)
                                {
                                    if((ReFrame[1] & 0x80) != 0)
                                    {
                                        data_len = ((ReFrame[1] & 0x7F) << 7) + ReFrame[2];
                                    }
                                    else
                                    {
                                        data_len = ReFrame[1];
                                    }
                                }

                                tmpBytes++;
                                // data_len counts the bytes from index 1 through index data_len.
                                // With data_len 6 the body fills indices 1 to 6, and the end byte
                                // is expected at index 7, giving an 8-byte frame.
                                if(tmpBytes == data_len + 1)
                                {
                                    RECEIVE_STATE = UART_STATE_EOF_R;
                                }
                                break;
                        }
                    }
                    break;

                case UART_STATE_EOF_R:
                    if(FifoBuffer.getElement(elements))
                    {
                        ReFrame[tmpBytes] = (byte)elements[0];

                        if(ReFrame[tmpBytes] == SE_EOF)
                        {
                            // flg picks the byte that decides whether a CRC is checked. That byte
                            // is at index 2 normally, and at index 3 when more than 127 bytes lie
                            // between the start and end bytes. A CRC is verified only when bit 7
                            // of that byte is set.
                            if((tmpBytes-1) > 0x7F) flg = 1;
                            if((ReFrame[2 + flg] & 0x80) != 0)
                            {
                                if((data_len < 2) || (data_len >= ReFrame.length))
                                {
                                    Log.v("BreakPoint","false：3");
                                    return false;
                                }
                                // The CRC covers indices 1 to data_len-2 and is stored high byte
                                // first at data_len-1 and data_len. With data_len 6, the CRC runs
                                // over indices 1 to 4 and is compared with indices 5 and 6.
                                byte[] temp = new byte[(data_len - 2)];
                                for(int a = 0; a < (data_len - 2); a++)
                                {
                                    temp[a] = ReFrame[a+1];
                                }
                                byte[] ReCrc = CRC16Calculation(temp);

                                if((ReFrame[data_len - 1] != ReCrc[0]) || (ReFrame[data_len] != ReCrc[1]))
                                {
                                    Log.v("BreakPoint","false：3");
                                    return false;
                                }
                                else
                                {
                                    // amount[0] is the whole unescaped frame length, start and end
                                    // bytes included, that is data_len + 2.
                                    amount[0] = data_len + 2;
                                    Log.v("BreakPoint","返回数据：" + fun.bytesToHexString(ReFrame, amount[0]));
                                    return true;
                                }
                            }
                            else
                            {
                                // When bit 7 of the deciding byte is clear, the frame is accepted
                                // without a CRC check.
                                amount[0] = data_len + 2;
                                Log.v("BreakPoint","返回数据：" + fun.bytesToHexString(ReFrame, amount[0]));
                                return true;
                            }

                        }
                        else
                        {
                            Log.v("BreakPoint","false：4");
                            return false;
                        }
                    }
                    break;

                case UART_STATE_MARK_R:
                    if(FifoBuffer.getElement(elements))
                    {
                        ReFrame[tmpBytes] = (byte)elements[0];
                        // After an escape, only the start, end or escape value is accepted, and
                        // any other byte fails the frame.
                        if((ReFrame[tmpBytes] == SE_SOF) || (ReFrame[tmpBytes] == SE_EOF) || (ReFrame[tmpBytes] == SE_MARK))
                        {
                            // Only the two-byte length is recomputed here, for the case where
                            // ReFrame[2] was escaped. The escaped byte then counts toward data_len
                            // like any other body byte.
                            if((tmpBytes == 2) && ((ReFrame[1] & 0x80) != 0)) data_len = ((ReFrame[1] & 0x7F) << 7) + ReFrame[2];
                            tmpBytes++;
                            if(tmpBytes == (data_len + 1))
                            {
                                RECEIVE_STATE = UART_STATE_EOF_R;
                            }
                            else
                            {
                                RECEIVE_STATE = UART_STATE_DATA_R;
                            }
                        }
                        else
                        {
                            Log.v("BreakPoint","false：5");
                            return false;
                        }
                    }
                    break;

                default:
                    Log.v("BreakPoint","false：6");
                    break;

            }
        }while(System.currentTimeMillis() < (startTime + waittime));

        Log.v("BreakPoint","false：7");
        return false;
    }

    /**
     * Reads and discards whatever the input stream reports as available until it reports none. It
     * reads the stream directly, alongside RecvThread, so bytes taken here never reach FifoBuffer.
     * An IOException leaves len at 0, which ends the loop.
     */
    public void BeforeStop()
    {
        int len = 0;
        byte[] buffer = new byte[1024];
        do
        {
            len = 0;
            try {
                if (mmInStream.available() != 0) len = mmInStream.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }while(len != 0);
    }

    /**
     * Uses the same escaping as SendCommand but without the 10 ms pauses, without logging and
     * without clearing FifoBuffer. Instead it first reads and drops the bytes the input stream
     * reports as available, taking them straight from the stream alongside RecvThread.
     */
    public boolean SendCommand_1(byte[] SeFrame, int SendNum)
    {
        int uartSendCnt = 0;
        byte uartSendState = UART_STATE_SOF_T;
        byte[] MARK = {SE_MARK};
        boolean outCome;
        if(mmInStream != null)
        {
            try {
                long Num = mmInStream.available();
                for(int i =0; i < Num; i++)
                {
                    mmInStream.read();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        do
        {
            // outCome is false at every return except the one after the end byte is written.
            outCome = false;
            switch(uartSendState)
            {
                case UART_STATE_SOF_T:
                    try {
                        mmOutStream.write(SeFrame, 0, 1);
                    } catch (IOException e) {
                        return outCome;
                    }
                    uartSendCnt++;
                    uartSendState = UART_STATE_DATA_T;
                    break;
                case UART_STATE_DATA_T:
                    if((SeFrame[uartSendCnt] == SE_SOF) || (SeFrame[uartSendCnt] == SE_EOF) || (SeFrame[uartSendCnt] == SE_MARK))
                    {
                        try {
                            mmOutStream.write(MARK, 0, 1);
                        } catch (IOException e) {
                            return outCome;
                        }
                        uartSendState = UART_STATE_MARK_T;
                        break;
                    }
                    try {
                        mmOutStream.write(SeFrame, uartSendCnt, 1);
                    } catch (IOException e) {
                        return outCome;
                    }
                    uartSendCnt++;
                    if (uartSendCnt == (SendNum - 1)) {
                        uartSendState = UART_STATE_EOF_T;
                    }
                    break;
                case UART_STATE_EOF_T:
                    try {
                        mmOutStream.write(SeFrame, uartSendCnt, 1);
                    } catch (IOException e) {
                        return outCome;
                    }

                    outCome = true;
                    return outCome;

                case UART_STATE_MARK_T:
                    try {
                        mmOutStream.write(SeFrame, uartSendCnt, 1);
                    } catch (IOException e) {
                        return outCome;
                    }

                    uartSendCnt++;
                    if(uartSendCnt == (SendNum-1))
                    {
                        uartSendState = UART_STATE_EOF_T;
                    }
                    else
                    {
                        uartSendState = UART_STATE_DATA_T;
                    }
                    break;
            }
        }
        while(true);
    }

    /**
     * Bitwise CRC-16 taken most significant bit first, with preset 0xFFFF and polynomial 0x1021.
     * The result is inverted and returned as {high byte, low byte}. ReceiveCommand and
     * ReceiveCommand_stop compare incoming CRC bytes against this result.
     */
    public byte[] CRC16Calculation(byte[] message)
    {
        int CrcResult = 0xFFFF;
        int len = message.length;
        byte[] str = new byte[2];
        for(int a = 0; a < len; a++)
        {
            for(int b = 0; b < 8; b++)
            {
                // Bit 7 of CrcResult>>8 is the register's bit 15, and bit 7 of message[a]<<b is
                // data bit 7-b, so xor is nonzero when the two differ. The data bits are therefore
                // consumed from most to least significant.
                int xor = ((CrcResult >> 8) ^ (message[a] << b)) & 0x80;

                // The mask keeps the register at 16 bits after the shift.
                CrcResult = (CrcResult << 1) & 0xFFFE;

                if(xor != 0) CrcResult ^= 0x1021;
            }
        }

        // Inverting all 32 bits also sets bits above 15, but the byte casts below read only bits 0
        // to 15.
        CrcResult ^= 0xFFFFFFFF;

        str[0] = (byte)(CrcResult >> 8);   //高位
        // (CrcResult << 8) >> 8 still holds the original low 8 bits, which the cast to byte keeps.
        str[1] = (byte)((CrcResult << 8) >> 8);  //低位
        return str;
    }

    /**
     * Reflected CRC-16: each byte enters the low end of the register, and bits shift out to the
     * right using polynomial 0x8408 and preset 0xFFFF. The result is inverted. Unlike
     * CRC16Calculation, it returns {low byte, high byte}.
     */
    public byte[] Cal_CRC(byte[] message)
    {
        int Len = message.length;
        int I=0,J=0;
        int POLYNOMIAL = 0x8408;
        int PRESET_VALUE = 0xFFFF;
        int current_crc_value = PRESET_VALUE;
        byte[] str = new byte[2];
        for(I=0;I<Len;I++)
        {
            // Masking with 0xFF stops a negative byte's sign extension from setting register bits
            // above 7.
            current_crc_value = current_crc_value ^ (message[I] & 0xFF);
            for(J=0;J<8;J++)
            {
                if((current_crc_value & 0x01) != 0)
                {
                    current_crc_value = (current_crc_value >> 1) ^ POLYNOMIAL;
                }
                else
                {
                    current_crc_value = current_crc_value >> 1;
                }
            }
        }
        current_crc_value = ~current_crc_value;

        str[0] = (byte)((current_crc_value << 8) >> 8);
        str[1] = (byte)(current_crc_value >> 8);
        return str;
    }

    /**
     * Drains the input stream directly, 1024 bytes per read, until available() reports 0 or read
     * returns -1, and does nothing while the stream is null. An IOException stops it at once.
     * Bytes drained here never reach FifoBuffer.
     */
    public void clearBuffer()
    {
        if(mmInStream != null)
        {
            byte buffer[] = new byte[1024];
            int result = 0;
            do
            {
                result = -1;
                try {
                    if (mmInStream.available() != 0) {
                        result = mmInStream.read(buffer);
                        Log.v("BreakPoint","result1:" + result);
                    }
                } catch (IOException e)
                {
                    Log.v("BreakPoint", "result2:" + result);
                    return;
                }
            }while(result != -1);
        }

    }

    /**
     * Single-byte drain that requires mmInStream to be set. An IOException leaves result at -1,
     * which ends the loop.
     */
    void ClearBufferLoop()
    {
        int result = 0;

        do {
            result = -1;
            try {
                if (mmInStream.available() != 0) result = mmInStream.read();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while (result != -1);
    }

    /**
     * Uses the same escaping as SendCommand but without the pauses and without clearing
     * FifoBuffer, so bytes already queued stay available to ReceiveCommand_stop. It logs the frame
     * only after the end byte is written.
     */
    public boolean SendCommand_stop(byte[] SeFrame, int SendNum)
    {
        int uartSendCnt = 0;
        byte uartSendState = UART_STATE_SOF_T;
        byte[] MARK = {SE_MARK};
        boolean outCome = false;
        do
        {
            switch(uartSendState)
            {
                case UART_STATE_SOF_T:
                    try {
                        mmOutStream.write(SeFrame, 0, 1);
                    } catch (IOException e) {
                        return outCome;
                    }
                    uartSendCnt++;
                    uartSendState = UART_STATE_DATA_T;
                    break;
                case UART_STATE_DATA_T:
                    if((SeFrame[uartSendCnt] == SE_SOF) || (SeFrame[uartSendCnt] == SE_EOF) || (SeFrame[uartSendCnt] == SE_MARK))
                    {
                        try {
                            mmOutStream.write(MARK, 0, 1);
                        } catch (IOException e) {
                            return outCome;
                        }
                        uartSendState = UART_STATE_MARK_T;
                        break;
                    }
                    try {
                        mmOutStream.write(SeFrame, uartSendCnt, 1);
                    } catch (IOException e) {
                        return outCome;
                    }
                    uartSendCnt++;
                    if (uartSendCnt == (SendNum - 1)) {
                        uartSendState = UART_STATE_EOF_T;
                    }
                    break;
                case UART_STATE_EOF_T:
                    try {
                        mmOutStream.write(SeFrame, uartSendCnt, 1);
                    } catch (IOException e) {
                        return outCome;
                    }
                    Log.v("BreakPoint","发送数据：" + fun.bytesToHexString(SeFrame, SendNum));
                    outCome = true;
                    return outCome;

                case UART_STATE_MARK_T:
                    try {
                        mmOutStream.write(SeFrame, uartSendCnt, 1);
                    } catch (IOException e) {
                        return outCome;
                    }

                    uartSendCnt++;
                    if(uartSendCnt == (SendNum-1))
                    {
                        uartSendState = UART_STATE_EOF_T;
                    }
                    else
                    {
                        uartSendState = UART_STATE_DATA_T;
                    }
                    break;
            }
        }
        while(true);
    }

    /**
     * Uses the same parser as ReceiveCommand with a fixed 5000 ms window. It returns true only for
     * a complete frame whose byte at index 2 equals RLM_STOP_GET, with bit 7 masked off when a CRC
     * was checked. Any other valid frame is discarded, and parsing restarts at the start state
     * within the same window.
     */
    public boolean ReceiveCommand_stop(byte[] ReFrame, int[] amount)
    {
        int RECEIVE_STATE = UART_STATE_SOF_R;
        int tmpBytes = 0;
        int tempValue = -1;
        int[] elements = new int[1];
        int data_len = 0;
        long startTime = System.currentTimeMillis();
        byte flg = 0;

        do
        {
            if(tmpBytes >= ReFrame.length)
            {
                return false;
            }
            switch(RECEIVE_STATE)
            {
                case UART_STATE_SOF_R:
                    // tempValue is -1 when the FIFO is empty. Queued values range from 0 to 255,
                    // so -1 never stands for data.
                    tempValue = FifoBuffer.getElement(elements) ? elements[0] : -1;
                    if(tempValue != -1)
                    {
                        ReFrame[tmpBytes] = (byte)tempValue;
                        if(ReFrame[tmpBytes] == SE_SOF)
                        {
                            RECEIVE_STATE = UART_STATE_DATA_R;
                            tmpBytes++;
                        }
                    }
                    break;

                case UART_STATE_DATA_R:
                    tempValue = FifoBuffer.getElement(elements) ? elements[0] : -1;
                    if(tempValue != -1)
                    {
                        ReFrame[tmpBytes] = (byte)tempValue;
                        switch(ReFrame[tmpBytes])
                        {
                            case SE_MARK:
                                RECEIVE_STATE = UART_STATE_MARK_R;
                                break;

                            case SE_SOF:
                                return false;

                            case SE_EOF:
                                return false;

                            default:
                                if(tmpBytes == 2)
                                {
                                    if((ReFrame[1] & 0x80) != 0)
                                    {
                                        data_len = ((ReFrame[1] & 0x7F) << 7) + ReFrame[2];
                                    }
                                    else
                                    {
                                        data_len = ReFrame[1];
                                    }
                                }
                                tmpBytes++;
                                if(tmpBytes == data_len + 1)
                                {
                                    RECEIVE_STATE = UART_STATE_EOF_R;
                                }
                                break;
                        }
                    }
                    break;

                case UART_STATE_EOF_R:
                    tempValue = FifoBuffer.getElement(elements) ? elements[0] : -1;
                    if(tempValue != -1)
                    {
                        ReFrame[tmpBytes] = (byte)tempValue;

                        if(ReFrame[tmpBytes] == SE_EOF)
                        {
                            if((tmpBytes-1) > 0x7F) flg = 1;
                            if((ReFrame[2 + flg] & 0x80) != 0)
                            {
                                if((data_len < 2) || (data_len >= ReFrame.length))
                                {
                                    return false;
                                }
                                byte[] temp = new byte[(data_len - 2)];
                                for(int a = 0; a < (data_len - 2); a++)
                                {
                                    temp[a] = ReFrame[a+1];
                                }
                                byte[] ReCrc = CRC16Calculation(temp);

                                if((ReFrame[data_len - 1] != ReCrc[0]) || (ReFrame[data_len] != ReCrc[1]))
                                {
                                    return false;
                                }
                                else
                                {
                                    amount[0] = data_len + 2;
                                    if((ReFrame[2] & 0x7F) == RLM_STOP_GET)
                                    {
                                        return true;
                                    }
                                    else
                                    {
                                        // Resets for the next frame. ReFrame and amount[0] are
                                        // zeroed so a discarded frame's bytes cannot show up in
                                        // the result, while the 5000 ms timer keeps running.
                                        tmpBytes = 0;
                                        tempValue = -1;
                                        data_len = 0;
                                        flg = 0;
                                        RECEIVE_STATE = UART_STATE_SOF_R;
                                        ClearByteArray(ReFrame);
                                        amount[0] = 0;
                                    }
                                }
                            }
                            else
                            {
                                amount[0] = data_len + 2;
                                Log.v("BreakPoint","返回数据：" + fun.bytesToHexString(ReFrame, amount[0]));
                                if(ReFrame[2] == RLM_STOP_GET)
                                {
                                    return true;
                                }
                                else
                                {
                                    tmpBytes = 0;
                                    tempValue = -1;
                                    data_len = 0;
                                    flg = 0;
                                    RECEIVE_STATE = UART_STATE_SOF_R;
                                    ClearByteArray(ReFrame);
                                    amount[0] = 0;
                                    Log.v("BreakPoint", "结尾");
                                }
                            }

                        }
                        else
                        {
                            return false;
                        }
                    }
                    break;

                case UART_STATE_MARK_R:
                    tempValue = FifoBuffer.getElement(elements) ? elements[0] : -1;
                    if(tempValue != -1)
                    {
                        ReFrame[tmpBytes] = (byte)tempValue;
                        if((ReFrame[tmpBytes] == SE_SOF) || (ReFrame[tmpBytes] == SE_EOF) || (ReFrame[tmpBytes] == SE_MARK))
                        {
                            if((tmpBytes == 2) && ((ReFrame[1] & 0x80) != 0)) data_len = ((ReFrame[1] & 0x7F) << 7) + ReFrame[2];
                            tmpBytes++;
                            if(tmpBytes == (data_len + 1))
                            {
                                RECEIVE_STATE = UART_STATE_EOF_R;
                            }
                            else
                            {
                                RECEIVE_STATE = UART_STATE_DATA_R;
                            }
                        }
                        else
                        {
                            return false;
                        }
                    }
                    break;

                default:
                    return false;

            }
        }while(System.currentTimeMillis() < (startTime + 5000));

        return false;
    }

    /**
     * Zeroes every element of the array, not just the bytes the discarded frame used.
     */
    private void ClearByteArray(byte arraystr[])
    {
        int elementsAmount = arraystr.length;
        for(int i = 0; i < elementsAmount; i++)
        {
            arraystr[i] = 0;
        }
    }

    /**
     * Writes the first SendNum bytes raw, with no framing or escaping. It first clears FifoBuffer
     * so RecvFromBT sees only bytes that arrive afterwards. Returns false only if the write
     * throws.
     */
    public boolean SendToBT(byte[] classicData, int SendNum)
    {
        boolean outCome = false;
        FifoBuffer.clear();
        try {
            mmOutStream.write(classicData, 0, SendNum);
            outCome = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outCome;
    }

    /**
     * Copies queued bytes into classicData from index 0 without waiting. It returns true once the
     * FIFO is empty, including when it was empty at entry and nothing was copied. It returns false
     * if classicData fills while bytes remain. The number of bytes copied is not returned.
     */
    public boolean RecvFromBT(byte[] classicData)
    {
        int[] dataTemp = new int[1];
        int i = 0;
        boolean outCome = false;

        do
        {
            if(FifoBuffer.count() == 0)
            {
                outCome = true;
                break;
            }

            if(i >= classicData.length)
            {
                break;
            }

            dataTemp[0] = 0;
            if(!FifoBuffer.getElement(dataTemp))
            {
                break;
            }

            classicData[i] = (byte)dataTemp[0];
            i++;
        }
        while(true);

        return outCome;
    }

    /**
     * Unbounded queue shared by RecvThread and all readers. Each method is synchronized on the
     * FifoBuffer class, so adds and removes from different threads do not interleave. Values are
     * boxed ints from 0 to 255, and the oldest is taken first.
     */
    public static class FifoBuffer
    {
        static ArrayList<Integer> list = new ArrayList<Integer>();

        public synchronized static void setElement(int value)
        {
            list.add(value);
        }

        /**
         * Result is an out parameter. When the queue is empty it is left untouched and false is
         * returned.
         */
        public synchronized static boolean getElement(int[] Result)
        {
            boolean outCome = false;
            int count = list.size();
            if (count > 0)
            {
                Result[0] = list.get(0);
                // remove(0) shifts every remaining element, so each take costs time in proportion
                // to the queue length.
                list.remove(0);
                outCome = true;
            }

            return outCome;
        }

        public synchronized static void clear()
        {
            list.clear();
        }

        public synchronized static int count()
        {
            return list.size();
        }
    }

}
