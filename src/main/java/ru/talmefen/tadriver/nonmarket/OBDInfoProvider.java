/*
 * Connects over a Bluetooth RFCOMM socket to an AT-command OBD-II adapter on a background thread,
 * sets the adapter up for the chosen mode, then polls vehicle speed in a loop and hands each
 * reading to the caller's callbacks on the main thread. OBDInfoProvider owns one OBDThread: start
 * launches it, stop interrupts it and sendCommand forwards raw text to it. The worker never calls
 * the callbacks itself; every result, log line and error becomes a Message on MyHandler, which is
 * bound to the main Looper and picks a callback by message code. Socket use by the polling loop
 * and by sendCommand is serialized through synchronized methods on the thread object.
 */
package ru.talmefen.tadriver.nonmarket;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.ObdRawCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.NoDataException;
import com.github.pires.obd.exceptions.UnknownErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/// Instance initializes, reads and sends data to main thread.
public class OBDInfoProvider {
    /**
     * Single worker made in the constructor and never replaced; all Bluetooth I/O runs on it,
     * except sendCommand, which runs on the caller's thread under the worker's lock.
     */
    private final OBDThread thread;
    /**
     * Reflects only calls to start and stop; it stays true after the worker ends by itself on an
     * error.
     */
    private boolean _isWorking = false;

    /**
     * Adapter dialect picked by the caller; its int value converts back to the constant through
     * getMode.
     */
    public enum OBD2Mode {
        STANDARD(0),
        VAZ_5_1(1),
        DEBUG(2),
        ;

        OBD2Mode(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants: getMode(1) returns VAZ_5_1, while getMode(3) throws
         * IllegalArgumentException because no constant has that value.
         */
        public static OBD2Mode getMode(int value) {
            for (OBD2Mode e : OBD2Mode.values()) {
                if (value == e.value) {
                    return e;
                }
            }

            throw new IllegalArgumentException("This protocol doesn't exist");
        }

        int getValue() {
            return this.value;
        }

        private final int value;
    }

    /**
     * Codes delivered to fatalError; DATA_READ_ERROR ends the polling loop, and the others come
     * from checking the adapter, connecting or setting the adapter up.
     */
    public enum OBDInfoErrors {
        NO_BLUETOOTH_ADAPTER,
        BLUETOOTH_ADAPTER_SWITCHED_OFF,
        DEVICE_NOT_FOUND,
        OBD_INITIALIZATION_FAILED,
        DATA_READ_ERROR,
    }


    /**
     * One poll result: speed comes from getMetricSpeed in STANDARD, from a hex byte of the reply
     * in VAZ_5_1, and is 0 in DEBUG or when speed polling is off; timestamp is wall-clock
     * milliseconds taken after the read.
     */
    public static class OBDDataStruct
    {
        int speed;
        long timestamp;
    }

    /**
     * Each method is invoked on the main thread through MyHandler, in the order the worker posted
     * the messages.
     */
    interface OBDInfoCallbacks {
        public void dataUpdated(OBDInfoProvider.OBDDataStruct data);
        public void dataReady();
        public void fatalError(OBDInfoErrors errorCode);
        public void logMsg(String msg);
    }


    /**
     * Only builds the handler and the worker; nothing connects until start is called.
     */
    OBDInfoProvider(Context context, String device_address, long delay, OBDInfoCallbacks callback, OBD2Mode mode) {
        MyHandler handler = new MyHandler(callback);
        thread = new OBDThread(context, device_address, delay, handler, mode);
    }

    /**
     * Dropped silently unless the worker is running; otherwise the exchange blocks the calling
     * thread until the adapter's reply ends, because OBDThread.sendCommand does its own socket I/O
     * under the worker's lock.
     */
    void sendCommand(String command)
    {
        if(thread.isAlive())
            thread.sendCommand(command);
    }

    /**
     * The isAlive guard keeps a second start from calling Thread.start on a running thread, which
     * would throw IllegalThreadStateException.
     */
    void start() {
        if(!thread.isAlive()) {
            thread.start();
        }
        _isWorking = true;
    }

    /**
     * Only sets the interrupt flag; the loop sees it at its next check or while sleeping, then
     * closes the socket itself.
     */
    void stop() {
        thread.interrupt();
        _isWorking = false;
    }

    boolean isWorking() {
        return _isWorking;
    }

    /**
     * Bound to the main Looper so messages posted by the worker run their callbacks on the UI
     * thread; the sender pairs each code below with a fixed msg.obj type.
     */
    private static class MyHandler extends Handler {
        final static int DATA_UPDATED   = 1;
        final static int DATA_READY     = 2;
        final static int FATAL_ERROR    = 3;
        final static int LOG_MSG        = 4;

        MyHandler(OBDInfoCallbacks callbacks) {
            super(Looper.getMainLooper());
            this.callbacks = callbacks;
        }

        private final OBDInfoCallbacks callbacks;

        @Override
        public void handleMessage(Message msg)
        {
            // msg.obj is cast to the type the worker attached for that code; DATA_READY carries
            // none, and unknown codes are ignored.
            switch(msg.what) {
                case DATA_READY:
                    callbacks.dataReady();
                    break;
                case DATA_UPDATED:
                    callbacks.dataUpdated((OBDInfoProvider.OBDDataStruct) msg.obj);
                    break;
                case FATAL_ERROR:
                    callbacks.fatalError((OBDInfoErrors)msg.obj);
                    break;
                case LOG_MSG:
                    callbacks.logMsg((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Owns the Bluetooth device and socket; they are used by run on this thread and by sendCommand
     * on callers' threads, so the methods that touch the socket during polling or sendCommand are
     * synchronized on this object.
     */
    private static class OBDThread extends Thread {
        OBDThread(Context self, String device_address, long delay, MyHandler handler, OBD2Mode mode) {
            context = self;
            this.device_address = device_address;
            this.delay = delay;
            this.mode = mode;
            this.handler = handler;
        }

        /**
         * Callable from any thread, since it only posts a message to the handler.
         */
        public void logMsg(String msg) {
            handler.sendMessage(handler.obtainMessage(MyHandler.LOG_MSG, msg));
        }

        @Override
        public void run() {
            String msg = "OBD2: start";
            logMsg(msg);
            
            // getDefaultAdapter returns null on hardware without Bluetooth.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if(adapter == null) {
                handler.sendMessage(handler.obtainMessage(MyHandler.FATAL_ERROR, OBDInfoErrors.NO_BLUETOOTH_ADAPTER));
                return;
            }

            // Connecting needs the radio on; no attempt is made to switch it on.
            if(adapter.getState() != BluetoothAdapter.STATE_ON) {
                handler.sendMessage(handler.obtainMessage(MyHandler.FATAL_ERROR, OBDInfoErrors.BLUETOOTH_ADAPTER_SWITCHED_OFF));
                return;
            }

            try {
                device = adapter.getRemoteDevice(device_address);
            } catch(Exception e) {
                return;
            }

            // Service UUID for the RFCOMM socket; it must be set before reinitializeSocket, which
            // reads it.
            uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            // On failure reinitializeSocket has already posted an error code, except when the
            // permission is missing, in which case the log line below is the only sign.
            if( ! reinitializeSocket()) {
                Log.d("TADRIVER", "socket initialization failed");
                logMsg("OBD2: socket initialization failed");
                return;
            }

            logMsg("OBD2: BEGIN");
            // DATA_READY is sent once, after the first successful speed read, so the caller learns
            // the link works before relying on updates.
            boolean firstStart = true;
            while( !isInterrupted()) {
                OBDInfoProvider.OBDDataStruct data = new OBDInfoProvider.OBDDataStruct();

                // When speed polling is off the loop still posts timestamped updates, with speed
                // left at 0.
                if(speedSupported) {
                    try {
                        data.speed = getSpeed();
                        if (firstStart) {
                            handler.sendEmptyMessage(MyHandler.DATA_READY);
                            firstStart = false;
                        }
                    }
                    catch(Exception e) {
                        msg = "OBD2: SPEED exception " + e.getMessage();
                        logMsg(msg);
                        e.printStackTrace();
                        // Any read failure is fatal here: the error is posted, the socket is
                        // closed and the worker ends.
                        handler.sendMessage(handler.obtainMessage(MyHandler.FATAL_ERROR, OBDInfoErrors.DATA_READ_ERROR));
                        closeSocket();
                        return;
                    }
                }

                // Taken after the read completes, so it marks when the value arrived.
                data.timestamp = System.currentTimeMillis();
                handler.sendMessage(handler.obtainMessage(MyHandler.DATA_UPDATED, data));

                // sleep clears the interrupt flag when it throws, so calling interrupt() again is
                // what lets the while condition see the stop request. A delay of 0 or less polls
                // back to back.
                try {
                    if(delay > 0)
                        sleep(delay);
                } catch (InterruptedException e) { e.printStackTrace(); interrupt(); }
            }

            // Reached only after stop; error exits return earlier and close the socket themselves.
            closeSocket();
            Log.d("TADRIVER", "thread stopped");
        }

        /**
         * Closes any previous socket, reconnects and reruns the whole adapter setup; used for the
         * first connection and after a failed sendCommand. Returns false on failure, having posted
         * DEVICE_NOT_FOUND or OBD_INITIALIZATION_FAILED, unless the permission check failed.
         */
        private synchronized boolean reinitializeSocket() {
            String msg;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                }
            }
            try {
                // Returns without posting any error code; only run logs this outcome.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }

                // connect blocks until the RFCOMM link is up or throws, which lands in the catch
                // below as DEVICE_NOT_FOUND.
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
                socket.connect();
            }
            catch(Exception e) {
                handler.sendMessage(handler.obtainMessage(MyHandler.FATAL_ERROR, OBDInfoErrors.DEVICE_NOT_FOUND));
                closeSocket();
                return false;
            }

            try {
                Log.d("TADRIVER", "OBD2 Emptying garbage started...");
                logMsg("OBD2 Emptying garbage started...");

                // Raw reset sent before any library command, so whatever the adapter had buffered,
                // plus its reset reply, can be drained below and not be read as a later command's
                // answer.
                socket.getOutputStream().write("ATZ\r".getBytes());
                socket.getOutputStream().flush();

                StringBuilder buffer = new StringBuilder();
                InputStream s = socket.getInputStream();
                int attempts = 0;
                // Drains bytes while any are available; the first time none are, it waits 500 ms
                // once, and the next empty check ends the loop. attempts is never reset, so data,
                // gap, more data, gap reads both bursts and stops at the second gap after a single
                // 500 ms wait.
                while(true) {
                    if (s.available() > 0) {
                        // The cast turns bytes above 127 negative, so only values 0 to 127 are
                        // appended.
                        byte r = (byte)s.read();
                        if (r > -1)
                            buffer.append((char) r);
                    } else {
                        //ждем каких то данных, но если их нет - останавливаемся
                        if(attempts > 0) {
                            Log.d("TADRIVER", "Garbage filtered: " + buffer.toString());
                            logMsg("Garbage filtered: " + buffer.toString());
                            break;
                        }

                        Thread.sleep(500);
                        attempts++;
                    }
                }

                int try_attempts = 0;
                boolean reset_failed;
                // Up to four tries of the library reset: fail, fail, succeed stops after three
                // tries. A 500 ms pause follows every try, successful or not.
                do {
                    try_attempts++;
                    reset_failed = false;
                    try {
                        ObdCommand command = new ObdResetCommand();
                        command.setResponseTimeDelay(200L);

                        msg = "ATZ";
                        Log.d("TADRIVER", msg);
                        logMsg("OBD2: ATZ (attempt " + try_attempts + ")");

                        command.run(socket.getInputStream(), socket.getOutputStream());

                        msg = "ATZ result: " + command.getResult();
                        Log.d("TADRIVER", msg);
                        logMsg("OBD2: ATZ result: " + command.getResult());
                    } catch(Exception ex) {
                        logMsg("OBD2 exception: " + ex.getMessage());
                        reset_failed = true;
                    }

                    Thread.sleep(500L);
                } while(reset_failed && try_attempts < 4);
                
                // Four failed resets reach the outer catch and are reported as
                // OBD_INITIALIZATION_FAILED.
                if(reset_failed)
                    throw new Exception("ATZ init failed!!!!");
                
                logMsg("OBD2: mode: " + mode.getValue());
                //инициализация сокета
                switch (mode) {
                    case STANDARD:
                        // Echo and linefeeds are turned off first, so later replies come back
                        // without the command repeated and without extra line breaks; then the
                        // response timeout is set, then the protocol is chosen automatically.
                        ObdCommand command = new EchoOffCommand();
                        command.setResponseTimeDelay(200L);

                        logMsg("OBD2: ATE0");
                        command.run(socket.getInputStream(), socket.getOutputStream());
                        logMsg("OBD2: ATE0 result: " + command.getResult());


                        command = new LineFeedOffCommand();
                        command.setResponseTimeDelay(200L);
                        logMsg("OBD2: ATL0");
                        command.run(socket.getInputStream(), socket.getOutputStream());
                        logMsg("OBD2: ATL0 result: " + command.getResult());

                        command = new TimeoutCommand(0xc8);
                        command.setResponseTimeDelay(500L);

                        logMsg("OBD2: ATST 10");
                        command.run(socket.getInputStream(), socket.getOutputStream());
                        logMsg("OBD2: ATST 10 result: " + command.getResult());

                        command = new SelectProtocolCommand(ObdProtocols.AUTO);
                        command.setResponseTimeDelay(200L);

                        logMsg("OBD2: ATSP0");
                        command.run(socket.getInputStream(), socket.getOutputStream());
                        logMsg("OBD2: ATSP0 result: " + command.getResult());

                        logMsg("OBD2: OBD 2 INIT COMPLETE");
                        break;

                    // Fixed fast-init KWP protocol, then raw AT settings and a raw request; in
                    // this mode getSpeed sends its own raw request and reads the speed by token
                    // position.
                    case VAZ_5_1:
                        command = new SelectProtocolCommand(ObdProtocols.ISO_14230_4_KWP_FAST);
                        command.setResponseTimeDelay(200L);

                        logMsg("OBD2: ATSP5");
                        command.run(socket.getInputStream(), socket.getOutputStream());
                        msg = "ATSP0 result: " + command.getResult();
                        Log.d("TADRIVER", msg);

                        command = new ObdRawCommand("ATIB10");
                        command.setResponseTimeDelay(200L);

                        logMsg("OBD2: ATIB10");
                        command.run(socket.getInputStream(), socket.getOutputStream());
                        logMsg("OBD2: ATIB10 result: " + command.getResult());


                        command = new ObdRawCommand("ATSH8210F1");
                        command.setResponseTimeDelay(200L);

                        logMsg("OBD2: ATSH8210F1");
                        command.run(socket.getInputStream(), socket.getOutputStream());
                        logMsg("OBD2: ATSH8210F1 result: " + command.getResult());


                        command = new ObdRawCommand("ATST10");
                        command.setResponseTimeDelay(200L);

                        logMsg("OBD2: ATST10");
                        command.run(socket.getInputStream(), socket.getOutputStream());
                        logMsg("OBD2: ATST10 result: " + command.getResult());

                        // A failure of ATSW00 is ignored and setup continues.
                        try {
                            command = new ObdRawCommand("ATSW00");
                            command.setResponseTimeDelay(200L);

                            logMsg("OBD2: ATSW00");
                            command.run(socket.getInputStream(), socket.getOutputStream());
                            logMsg("OBD2: ATSW00 result: " + command.getResult());
                        } catch(Exception ex) {
                        }

                        // A failed reply to this request is tolerated with a 1 s pause instead of
                        // aborting setup.
                        try {
                            command = new ObdRawCommand("81");
                            command.setResponseTimeDelay(1000L);

                            logMsg("OBD2: 81");
                            command.run(socket.getInputStream(), socket.getOutputStream());
                            logMsg("OBD2: 81 result: " + command.getResult());
                        } catch(Exception ex) {
                            Thread.sleep(1000);
                        }

                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Every exception during adapter setup, including four failed resets, is reported
                // the same way.
                msg = "OBD2 init error " + e.getMessage();
                Log.d("TADRIVER", msg);
                logMsg("OBD2: init error " + e.getMessage());
                handler.sendMessage(handler.obtainMessage(MyHandler.FATAL_ERROR, OBDInfoErrors.OBD_INITIALIZATION_FAILED));
                return false;
            }

            return true;
        }

        private boolean getCapabilities() {
            try {

                ObdRawCommand obdSupportedCommand = new ObdRawCommand("0100");
                obdSupportedCommand.run(socket.getInputStream(), socket.getOutputStream());
                String res = obdSupportedCommand.getFormattedResult().replace(".", "");
                if (res.length() == 12) {
                    // parse string into bytes
                    String res32 = res.substring(6, 8);
                    int a = Integer.parseInt(res32, 16);
                    if ((a & 0x08) > 0)
                        speedSupported = true;
                }


            } catch (NoDataException e) {
                //это исключение событие обычное
                return false;
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            }

            return true;
        }

        /**
         * Called from the polling loop; synchronized so a sendCommand exchange cannot interleave
         * its bytes with this request and reply. Returns 0 for DEBUG.
         */
        private synchronized int getSpeed() throws IOException, InterruptedException {
            if (mode == OBD2Mode.VAZ_5_1) {
                String line;
                logMsg("OBD2: 2101");
                socket.getOutputStream().write(("2101" + "\r").getBytes());
                socket.getOutputStream().flush();

                StringBuilder buffer = new StringBuilder();
                do {
                    // Reads until the '>' prompt, end of stream, or a byte above 127, which the
                    // cast turns negative.
                    byte r = (byte)socket.getInputStream().read();
                    if (r <= -1) { break;}

                    char c = (char) r;
                    if (c == '>') {
                        break;
                    } else {
                        buffer.append(c);
                    }
                } while (true);
                
                line = buffer.toString();
                logMsg("OBD2: result: " + line);
                
                // The reply is split on single spaces and token 19, parsed as hex, is the speed:
                // if values[19] is "3C" the result is 60. Fewer than 20 tokens throw
                // UnknownErrorException, and a non-hex token throws NumberFormatException; either
                // ends the loop in run.
                String[] values = line.split(" ");
                if (values.length < 20) {
                    throw new UnknownErrorException();
                }

                int new_speed = Integer.parseInt(values[19], 16);
                logMsg("OBD2: calculated speed: " + new_speed);
                return new_speed;
            } else if (mode == OBD2Mode.STANDARD) {
                String msg = "before speed";
                Log.d("TADRIVER", msg);
                // The one SpeedCommand instance is reused for every poll.
                speedCommand.run(socket.getInputStream(), socket.getOutputStream());
                msg = "after speed";
                Log.d("TADRIVER", msg);

                int new_speed = speedCommand.getMetricSpeed();
                logMsg("OBD2: SPEED " + new_speed);
                return new_speed;
            }

            return 0;
        }

        /**
         * Splits on the two characters backslash and n, so text such as ATI\nATRV runs two
         * commands in turn, each sent with a carriage return and read up to the '>' prompt;
         * replies go only to logMsg. Does nothing while the socket is null.
         */
        synchronized void sendCommand(String command)
        {
            if(null != socket) {
                try {
                    String commands[] = command.split("\\\\n");

                    for(String com : commands) {
                        logMsg("OBD2: sending: " + com);
                        socket.getOutputStream().write((com + "\r").getBytes());
                        socket.getOutputStream().flush();
                        StringBuilder buffer = new StringBuilder();
                        do {
                            byte r = (byte) socket.getInputStream().read();
                            if (r <= -1) {
                                break;
                            }

                            char c = (char) r;
                            if (c == '>') {
                                break;
                            } else {
                                buffer.append(c);
                            }
                        } while (true);

                        logMsg("OBD2: result: " + buffer.toString());
                    }
                }
                catch(Exception e) {
                    // Any failure reconnects and reruns the full setup, which posts its own error
                    // code if that fails too.
                    reinitializeSocket();
                }
            }
        }

        /**
         * Nulls the field so later calls see no socket; errors on close are ignored.
         */
        private synchronized void closeSocket() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                }
                socket = null;
            }
        }

        private final Context context;
        private final String device_address;
        private final long delay;
        private final OBD2Mode mode;
        private final MyHandler handler;

        /**
         * Resolved in run before reinitializeSocket, which builds the socket from it.
         */
        private BluetoothDevice device;
        /**
         * Replaced by each reinitializeSocket and nulled by closeSocket.
         */
        private BluetoothSocket socket;

        UUID uuid;
        SpeedCommand speedCommand = new SpeedCommand();

        /**
         * Starts true; when false the loop skips the speed read.
         */
        private boolean speedSupported = true;
    }
}
