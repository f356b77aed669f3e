/*
 * Runs a client session loop against a line-based text server. It takes a host:port from the IP
 * list, connects, sends a hello and answers the server's challenge with hashed credentials. It
 * then reads newline-terminated commands and turns each into an Android Message posted to the main
 * looper, where ConnectionCallback receives it. Outgoing lines go through a bounded queue drained
 * by a separate SendMessageThread, each prefixed with a number from the shared seq counter. After
 * secure_start, traffic in both directions is XORed with a key stream. When a connection ends and
 * keepalive is still set, the loop waits one second and reconnects.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The caller starts this thread and run() calls proc(), so all socket reads happen here, while
 * callbacks are delivered on the main thread through the handler. The MSG_ values below become
 * msg.what; each one is unique, though they are not declared in numeric order.
 */
public class ConnectionThread extends Thread {

    static final int MSG_ONLINE = 0;            // Online status on connect
    static final int MSG_DISCONNECTED = -1;     // Issued for disconnection

    static final int MSG_CLEAR = 1;             // Issued at the start of a connection attempt

    static final int MSG_CONNECTION_1 = 2;      // Issued for connection attempt activities
    static final int MSG_CONNECTION_2 = 3;      // Issued for connection attempt activities
    static final int MSG_CONNECTION_3 = 4;      // Issued for connection attempt activities
    static final int MSG_CONNECTION_SOCKET = 5; // Issued for connection attempt activities

    static final int MSG_AUTH_ERROR = 6;        // authorization error

    static final int MSG_DRIVER_ID = 7;         // server sent id of driver

    static final int MSG_TIME_CORRECTION = 8;   // Server time correction

    static final int MSG_DISPATCHER_NUMBERS = 9; // list of dispatcher numbers

    static final int MSG_SERVER_CONNECTED = 10; //to DA: we have connection to server

    static final int MSG_ORDER = 11;            // order from server

    static final int MSG_IP_ADDR = 12;          // IP address list

    static final int MSG_CHANGE_ORDER_TYPE = 13; // to DA: order type changed
    static final int MSG_UNITS = 14;             // to DA: price info
    static final int MSG_SET_ORDER_ID = 15;      // to DA: set order id
    static final int MSG_HISTORY = 16;           // to DA: rides history
    static final int MSG_BALANCE_DRIVER = 17;    // to DA: driver balance
    static final int MSG_ACK = 18;               // to DA: this is ack
    static final int MSG_ORDER_STATUS = 19;      // to DA: order status update
    static final int MSG_NEW_ORDER = 20;         // to DA: new order from server
    static final int MSG_ORDER_SAVED = 21;       // to DA: order was saved on the server
    static final int MSG_INFORMATION = 22;       // to DA: info message
    static final int MSG_ERROR = 23;             // to DA: error message
    static final int MSG_NOTICE = 24;            // to DA: notice message
    static final int MSG_GOTO = 25;              // to DA: goto message
    static final int MSG_MESSAGE = 26;           // to DA: broadcast message
    static final int MSG_ALARM = 27;             // to DA: alarm message
    static final int MSG_TAKE_ORDER = 28;        // to DA: take order
    static final int MSG_QIWI_ANNOUNCE = 29;     // to DA: QIWI parameters
    static final int MSG_SBERBANK_ANNOUNCE = 30; // to DA: Sberbank parameters
    static final int MSG_UPDATE = 31;            // to DA: Client program update parameters
    static final int MSG_QUEUE = 34;
    static final int MSG_CANCEL_ALARM = 36;
    static final int MSG_HEARTBEAT = 37; // heartbeat received from server
    static final int MSG_MESSAGES = 38; // all messages
    static final int MSG_NEW_MESSAGES = 39; // number of messages sent by dispatcher since last read messages
    static final int MSG_MESSAGE_ACK = 40; // acknowledge for sent driver's messages
    static final int MSG_MESSAGE_READ = 41; //message(s) read on other device
    static final int MSG_DISALLOW_OBD_CONFIG = 42;
    static final int MSG_UNLOCK_OBD_CONFIG = 43;
    static final int MSG_READY = 44;
    static final int MSG_OBD2_MSG = 45;
    static final int MSG_ORDER_RESERVED = 46;
    static final int MSG_RESERVE_ORDER_STATUS = 47;
    static final int MSG_PERMITS_REQUEST = 48;
    static final int MSG_PERMITS_WAITING = 49;
    static final int MSG_PERMITS_CONFIRMED = 50;
    static final int MSG_CALL_STATUS = 52;
    static final int MSG_SMS_STATUS = 53;
    static final int MSG_PUSH_STATUS = 54;
    static final int MSG_GPS_FULL_TRACK_DEBUG = 55;
    static final int MSG_KEEP_CAR_ACCOUNTING = 35;
    static final int MSG_RUSH_ORDER = 56;
    static final int MSG_CAR_LIST = 57;
    static final int MSG_ZONES_OPTIONS = 59;
    static final int MSG_ZONES = 60;
    static final int MSG_SHOW_QUEUE = 61;
    static final int MSG_GET_PACKAGES_ICONS = 62;
    static final int MSG_SHIFTS_VARIANTS = 63;
    static final int MSG_RECEIPT = 65;
    static final int MSG_WAIT_FOR_RECEIPT = 66;
    static final int MSG_NO_RECEIPT = 67;
    static final int MSG_DRIVER_TITLE = 68;
    static final int MSG_SHIFT_LEFT = 69;
    static final int MSG_RATING = 70;
    static final int MSG_RATING_INFO = 71;
    static final int MSG_LATE_ORDER = 72;
    static final int MSG_ALARM_ENABLED = 73;
    static final int MSG_GRID_TARIFFS = 74;
    static final int MSG_STOPS = 75;
    static final int MSG_DRIVER_REGISTERED_AT_STOP = 76;
    static final int MSG_STOP_INFO = 77;
    static final int MSG_SBERBANK_INVOICE_OK = 78;
    static final int MSG_SBERBANK_INVOICE_ERROR = 79;
    static final int MSG_CONFIRM_BUY_SHIFT = 80;
    static final int MSG_STATISTICS = 81;
    static final int MSG_PICKUP_DISTANCE = 82;
    static final int MSG_DEMO_MODE = 83;
    static final int MSG_MAKE_SCREENSHOT = 84;
    static final int MSG_CONNECT_FRIEND_PROGRAM_ENABLED = 85;
    static final int MSG_CONNECT_FRIEND_VARIANTS = 86;
    static final int MSG_HISTORY_NEW = 87;
    static final int MSG_SWITCH_TO_REST = 88;
    static final int MSG_HAS_RESTRICTIONS = 89;
    static final int MSG_AUTOTAKE_MODE = 90;
    static final int MSG_DRIVERS_SERVICES = 91;
    static final int MSG_SERVICE_BOUGHT = 92;
    static final int MSG_PAYMENT_ANNOUNCE = 93;
    static final int MSG_DELTA_PRICE_CHANGED = 96;
    static final int MSG_PAYMENT_INVOICE = 94;
    static final int MSG_PAYOUT_OPTIONS = 97;
    static final int MSG_PAYOUT_CARD_BINDING_LINK = 98;
    static final int MSG_PAYOUT_COMPLETE = 99;
    static final int MSG_REMOVE_PAYOUT_METHOD_RESULT = 100;
    static final int MSG_PAYOUT_SBP_MEMBERS = 101;
    static final int MSG_ADD_PAYMENT_METHOD_SPB_RESULT = 102;
    static final int MSG_DRIVERS_CONTRACT = 103;
    static final int MSG_CLIENT_POSITION = 95;

    /**
     * Entries are "host" or "host:port" strings, and only entry 0 is dialled. The list is the
     * caller's own object, so switchIPs reorders it for the caller as well.
     */
    private final ArrayList<String> IP;
    /**
     * Holds the URL-encoded login, which goes into the challenge hashes and is matched against the
     * server's hello reply.
     */
    private String Login;
    private final String Password;
    /**
     * Characters of the string from hashing the password twice with MD5 through
     * HttpFunctions.getHash; this is the first XOR key for secured traffic in both directions.
     */
    private final char[] private_key;
    private final String programVersion;
    private final String packageName;
    private long acceptedContractTemplateChangesetID;
    /**
     * Volatile because the reader loop, the writer thread and interrupt() all read it from
     * different threads; null means there is no live connection.
     */
    private volatile Socket socket = null;
    /**
     * This is the sequence counter for outgoing lines. It goes up once per connect attempt and
     * once per queued line, and processCommand overwrites it with the leading number of each
     * incoming command, so the client's numbering follows the server's.
     */
    private Integer seq = 1;
    /**
     * Cleared by interrupt() or by auth_error; proc stops reconnecting once it is false.
     */
    volatile boolean keepalive = true;
    /**
     * Set when the server sends "ready" and cleared on close; sendMsg and sendMsgs drop their
     * input while it is false.
     */
    boolean connected = false;
    /**
     * Set once the hello reply has been handled, which comes before "ready", so
     * resendMessageOnConnection can queue lines earlier than sendMsg can.
     */
    boolean send_enabled = false;
    /**
     * Bound to the main looper, so onIncomingMessage runs on the UI thread with the what and obj
     * that processCommand posted; a null callback simply drops messages.
     */
    private static class myHandler extends Handler {
        ConnectionCallback connectionCallback;
        myHandler(ConnectionCallback connectionCallback) {
            super(Looper.getMainLooper());
            this.connectionCallback = connectionCallback;
        }
        @Override
        public void handleMessage(Message msg) {
            if (connectionCallback != null) {
                connectionCallback.onIncomingMessage(msg.what, msg.obj);
            }
            super.handleMessage(msg);
        }
    };
    private final myHandler handler;
    private InputStream is;
    /**
     * When true, the reader stops using readLine and XOR-decodes raw character chunks.
     */
    private boolean secure = false;
    /**
     * True from secure_start until the first newline of secured input. During this time incoming
     * characters are decoded with private_key alone and collected as private_key2, and
     * encodeMessage leaves private_key2 out.
     */
    private boolean first_secured_line;
    private char[] private_key2;
    /**
     * Position in the outgoing key stream; proc resets it to zero for each connection so it lines
     * up with the server from the first secured byte.
     */
    private long key_cnt_out;
    /**
     * Guards the key state, which is shared between the reader (this thread) and the writer
     * (SendMessageThread).
     */
    private final Object encodingLock = new Object();
    /**
     * Serialises increments of seq together with queue insertion, so the numbers go onto the queue
     * in increasing order.
     */
    private final Object sendMsgSync = new Object();
    private final boolean messengerMode;
    private final Context context;
    /**
     * Ring of sent ("<") and received (">") lines with timestamps; may be null, in which case
     * nothing is logged or reported.
     */
    private final RingStringBuffer command_log;
    private SendMessageThread sendMessageThread;
    private final DBAdapter dbh;
    /**
     * Millisecond timestamp of the connection start and of the last received command that has at
     * least two fields.
     */
    long last_command_time;

    /**
     * Offset of the server clock from the local clock, in seconds (server minus local).
     */
    static class TimeCorrectionInfo {
        long time_correction;
    }
    /**
     * Filled from fields 2 to 5 of a change_order_type command.
     */
    static class ChangeOrderInfo {
        long oldId;
        int oldExtern;
        long newId;
        int newExtern;
    }
    interface ConnectionCallback {
        void onIncomingMessage(int what, Object obj);
    }
    /**
     * Writes queued lines to the socket on its own thread, so a blocked write never stalls the
     * reader. It keeps its own copy of the socket reference and of the secure flag.
     */
    private class SendMessageThread extends Thread {
        Socket socket;
        /**
         * Capacity is 2000; put() blocks when the queue is full, so a sender waits there while
         * holding sendMsgSync.
         */
        final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>(2000);
        boolean secure;

        SendMessageThread(Socket s, boolean secure) {
            socket = s;
            this.secure = secure;
        }
        /**
         * Called by the reader thread on secure_start; every line written after this goes through
         * encodeMessage.
         */
        void setSecure() { secure = true; }

        /**
         * If the waiting put() is interrupted, the line is dropped after the stack trace is
         * printed.
         */
        void addMessage(String msg) {
            try {
                messages.put(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns at once if the socket is missing or not connected, or if its output stream
         * cannot be obtained; in that case nothing queued is ever written.
         */
        public void run() {
            if (socket == null || !socket.isConnected()) {
                Log.d("TADRIVER", "send socket closed");
                return;
            }
            OutputStream os = null;
            try {
                os = socket.getOutputStream();
            } catch (Exception e) {
                return;
            }
            if (os == null) {
                if (socket != null) {
                    try {
                        stopOutputThread();
                        socket.close();
                        socket = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            // Each pass blocks in take() until a line or the shutdown sentinel arrives.
            while (!isInterrupted()) {
                try {
                    String message = messages.take();
                    // Sentinel offered by stopOutputThread; it ends the thread without writing
                    // anything.
                    if(message.equals("!!!shutdown!!!")){
                        Log.d("TADRIVER", "output thread shutdown received ");
                        return;
                    }
                    try {
                        Log.d("TADRIVER", "WRITE to Socket: " + message);
                        // A newline is added to frame the line, then the text is turned into bytes
                        // with the platform default charset; in secure mode encodeMessage replaces
                        // these bytes.
                        byte[] w = (message + "\n").getBytes();
                        if (secure)
                            w = encodeMessage(message + "\n");
                        os.write(w);
                        os.flush();
                    } catch (Exception e) {
                        // On any write failure this thread closes its socket and exits; the reader
                        // thread then sees an error or end of stream and runs its own close path.
                        if (socket != null) {
                            try {
                                socket.close();
                                socket = null;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                        e.printStackTrace();
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * If URL encoding fails, Login stays null. The key is derived here once, so it never changes
     * while this object lives.
     */
    public ConnectionThread(String programVersion, String Login, String Password, ArrayList<String> IP, long acceptedContractTemplateChangesetID, ConnectionCallback cb, boolean messengerMode, RingStringBuffer command_log, Context context) {
        try {
            this.Login = URLEncoder.encode(Login, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String packageName = context.getPackageName();
        this.programVersion = programVersion;
        this.packageName = packageName;
        this.acceptedContractTemplateChangesetID = acceptedContractTemplateChangesetID;
        this.Password = Password;
        this.IP = IP;
        private_key = HttpFunctions.getHash("MD5", HttpFunctions.getHash("MD5", Password)).toCharArray();
        this.command_log = command_log;
        handler = new myHandler(cb);
        this.messengerMode = messengerMode;
        this.context = context;
        dbh = new DBAdapter(context);
    }
    /**
     * The argument goes straight to Socket.setSoTimeout, which counts in milliseconds, so the
     * 10000 passed by init_socket gives a 10-second read timeout.
     */
    void setSocketTimeout(int seconds) {
        if (socket != null) {
            try {
                socket.setSoTimeout(seconds);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Example: ["a:8000","b:9000"] becomes ["b:9000","a:8000"], so the next init_socket dials b;
     * with a single entry, or an empty second one, nothing changes.
     */
    private void switchIPs() {
        if (IP.size() > 1 && !IP.get(1).isEmpty())
            Collections.swap(IP, 0, 1);
    }
    /**
     * Dials entry 0 up to two times, with i counting failed attempts. After the second failure it
     * swaps the first two entries, posts MSG_DISCONNECTED with the last address and returns false.
     * It returns true only with a connected socket and its input stream stored in is.
     */
    private boolean init_socket() {
        int port;
        String ip="";
        String host;
        int i=0;
        try {
            if (!keepalive) return false;
            // Tells the UI a new attempt has begun before any network work.
            handler.sendEmptyMessage(MSG_CLEAR);
            for (;;) {
                if (i < 2) {
                    ip = IP.get(0);
                    String[] host_port = ip.split(":");
                    host = host_port[0];
                    if (host_port.length > 1)
                        try {
                            port = Integer.parseInt(host_port[1]);
                        }
                        catch (Exception e) {
                            Log.d("TADRIVER", "Could not parse port number: " + host_port[1]);
                            port = 8000;
                        }
                    else
                        port = 8000;
                } else {
                    switchIPs();
                    handler.sendMessage(handler.obtainMessage(MSG_DISCONNECTED, ip));
                    return false;
                }
                if (keepalive) {
                    // The attempt index (0 or 1) is sent as obj so the UI can show progress.
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECTION_1, i));
                    if (port > 0){
                        try {
                            socket = new Socket();

                            // The read timeout is set before connect; the connect itself waits at
                            // most 20000 ms.
                            setSocketTimeout(10000);
                            socket.connect(new InetSocketAddress(host, port), 20000);
                            // keepalive is checked again because interrupt() may have run while
                            // connect was blocking; in that case the attempt is abandoned.
                            if (keepalive) {
                                handler.sendEmptyMessage(MSG_CONNECTION_3);
                                is = socket.getInputStream();
                                Log.d("TADRIVER", "socket connected");
                                return true;
                            }
                            return false;
                        } catch (AssertionError | Exception e){
                            e.printStackTrace();
                            i++;
                        }
                    }
                }
                else {
                    return false;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Outer reconnect loop. Each pass connects, starts a fresh writer, sends hello and then reads
     * until the socket closes, a read fails or bye arrives. It always closes afterwards, and
     * pauses one second before the next pass while keepalive holds.
     */
    private void proc() {
        int connect_counter = 0;

        while (keepalive) {
            ++connect_counter;
            // In messenger mode only one connection pass is made; after it ends, the loop posts
            // MSG_DISCONNECTED and exits.
            if (messengerMode && connect_counter > 1) { //do only one try
                Log.d("TADRIVER", "must be disconnected");
                try {
                    handler.sendEmptyMessage(MSG_DISCONNECTED);
                } catch (Exception e) {

                }
                break;
            }
            handler.sendEmptyMessage(MSG_CONNECTION_SOCKET);
            // seq is bumped under the send lock so this cannot interleave with a line being
            // queued.
            synchronized (sendMsgSync) { ++seq; }
            if (init_socket()) {
                // Per-connection secure state is reset so that both key counters start at zero
                // with the new stream.
                last_command_time = System.currentTimeMillis();
                first_secured_line = false;
                private_key2 = null;
                // position in the key stream of incoming data
                long key_cnt_in = 0;
                key_cnt_out = 0;
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                // A new writer is started in plain mode for each connection; secure_start switches
                // it later.
                sendMessageThread = new SendMessageThread(socket, false);
                sendMessageThread.start();
                Log.d("TADRIVER",programVersion);
                // The first line sent: "hello <version> <package> <changeset id>", which gets a
                // seq prefix in addMessageToQueue.
                sendMsgPrivate("hello " + programVersion + " " + this.packageName + " " + this.acceptedContractTemplateChangesetID);
                StringBuilder cur_word = new StringBuilder();
                String cmd = "";
                char[] inbuf = new char[2048];
                secure = false;
                Socket curSocket;
                // The volatile socket is read into a local each pass; once a close path nulls it,
                // the loop ends at this check.
                while ((curSocket = socket) != null && curSocket.isConnected() && keepalive) {
                    try {
                        if (!secure) {
                            // In plain mode, end of stream (null) or an empty line is treated as
                            // the end of the connection.
                            cmd = br.readLine();
                            if (cmd != null && !cmd.isEmpty()) {
                                // processCommand returns false only for bye.
                                if (!processCommand(cmd)) {
                                    break;
                                }
                                cmd = "";
                            } else {
                                socketCloseProperly();
                                break;
                            }
                        } else {
                            // In secure mode, chunks of up to 2048 characters are decoded one
                            // character at a time. A command can span two reads, so its unfinished
                            // text is carried over in cmd.
                            cur_word.setLength(0);
                            int readed_count;
                            try {
                                readed_count = br.read(inbuf);
                                ArrayList<String> cmds = new ArrayList<>();
                                if (readed_count > 0) {
                                    synchronized (encodingLock) {
                                        for (int i = 0; i < readed_count; i++) {
                                            // Strips the first key. Stream position p uses
                                            // private_key[p % L]; for a key of length L = 32,
                                            // position 33 uses index 1.
                                            char c = (char) (inbuf[i] ^ private_key[(int) (key_cnt_in % private_key.length)]);
                                            // The first secured line is the second key. Its text
                                            // becomes private_key2 at the newline, and cur_word is
                                            // emptied so the key never reaches cmds.
                                            if (first_secured_line) {
                                                // the first secured line carries the second key
                                                if (c == '\n') {
                                                    private_key2 = cur_word.toString().toCharArray();
                                                    cur_word.setLength(0);
                                                    first_secured_line = false;
                                                }
                                            } else if (private_key2 != null) {
                                                // After the key line, a second layer is removed. It
                                                // is indexed by the same position counter, which has
                                                // kept counting through the key line.
                                                c ^= private_key2[(int) (key_cnt_in % private_key2.length)];
                                            }
                                            // The counter advances for every character, newlines
                                            // and key line included, to stay in step with the
                                            // server's stream.
                                            ++key_cnt_in;
                                            if (c == '\n') {
                                                cmd += cur_word.toString();
                                                // Empty lines are skipped, so "\n\n" produces no
                                                // command.
                                                if (!cmd.isEmpty()) {
                                                    cmds.add(cmd);
                                                    cmd = "";
                                                }
                                                cur_word.setLength(0);
                                            } else
                                                cur_word.append(c);
                                        }
                                    }
                                    // Text after the last newline in this chunk is kept in cmd and
                                    // joined to the next chunk.
                                    if (cur_word.length() > 0)
                                        cmd += cur_word.toString();
                                    // Commands run after the lock is released. If bye returns
                                    // false, the rest of the batch is skipped, and the nulled
                                    // socket ends the outer loop.
                                    for (int i = 0; i < cmds.size(); i++) {
                                        if (!processCommand(cmds.get(i)))
                                            break;
                                    }
                                } else {
                                    socketCloseProperly();
                                    break;
                                }
                            } catch (SocketTimeoutException e) {
                                Log.d("TADRIVER", "Socket read timeout");
                            }
                        }
                    } catch (IOException e) {
                        Log.d("TADRIVER", "connection interrupted " + e.toString());
                        socketCloseProperly();
                        break;
                    }
                }
            }
            // Also covers a failed init_socket that left an unconnected Socket object. It posts
            // MSG_DISCONNECTED on every pass.
            socketCloseProperly();

            // One-second pause before reconnecting; an interrupt during the sleep ends proc at
            // once.
            if (keepalive) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        // Makes sure the writer thread has stopped before proc returns.
        stopOutputThread();
        Log.d("TADRIVER", "socket closed");
    }
    /**
     * Incoming lines look like "<seq> <name> <args...>", and msg is everything after the seq. For
     * "17 balance_driver 250.5", seq becomes 17 and a Float 250.5 is posted. Payloads vary: some
     * handlers send the whole cmd (seq included), some send msg, some send only field 2. Returns
     * false only for bye.
     */
    private boolean processCommand(String cmd) {
        String[] msg_parts = cmd.split(" ");
        StringBuilder msg = new StringBuilder();
        for(int i = 1; i < msg_parts.length - 1; i++) {
            msg.append(msg_parts[i]);
            msg.append(" ");
        }
        msg.append(msg_parts[msg_parts.length-1]);

        try {
            // A non-numeric first field leaves seq unchanged.
            seq = Integer.valueOf(msg_parts[0]);
        } catch (Exception e) {}

        // A line with a single token updates seq only and is otherwise ignored.
        if(msg_parts.length < 2) return true;

        last_command_time = System.currentTimeMillis();
        Log.d("TADRIVER", "recv msg: " + msg.toString());

        if (this.command_log != null) {
            this.command_log.add("> [" + new Date() + "] " + msg.toString());
        }

        // These three checks test the whole text with contains and come before the dispatch on
        // field 1, so they match anywhere in the line.
        if ((msg.toString()).contains("random_key")) {
            String temp="";
            String[] msg_part = (msg.toString()).split(" ");
            String response ;
            // Challenge "random_key <nonce>". The reply is "<driver|messenger> <SHA-1 of Login>
            // <SHA-1 of Login + MD5(password) + nonce> <URL-encoded SHA-1 of the device id>".
            if (msg_part.length == 2) {
                try {
                    temp = URLEncoder.encode(HttpFunctions.getHash("SHA-1", TalmefenService.getDevID(context)), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (messengerMode) {
                    response = (HttpFunctions.getHash("SHA-1", Login));
                    response = "messenger " + response + " " + HttpFunctions.getHash("SHA-1", (Login + HttpFunctions.getHash("MD5", Password) + msg_part[1])) + " " + temp;
                } else {
                    response = (HttpFunctions.getHash("SHA-1", Login));
                    response = "driver " + response + " " + HttpFunctions.getHash("SHA-1", (Login + HttpFunctions.getHash("MD5", Password) + msg_part[1])) + " " + temp;
                }
                sendMsgPrivate(response);
            }
            return true;
        } else if (msg.toString().equals("secure_start")) {
            secure = true;
            sendMessageThread.setSecure();
            first_secured_line = true;
            return true;
        } else if ((msg.toString()).contains("auth_error")) {
            try {
                stopOutputThread();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
            keepalive = false;
            String error = "";
            String[] msg_part = (msg.toString()).split(" ");
            if (msg_part.length == 2) {
                try {
                    error = URLDecoder.decode(msg_part[1], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            handler.sendMessage(handler.obtainMessage(MSG_AUTH_ERROR, error));
        } else if ((msg.toString()).contains("hello " + Login)) {
            String t = "";
            try {
                t = URLDecoder.decode(Login, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                handler.sendEmptyMessage(MSG_AUTH_ERROR);
            }
            handler.sendMessage(handler.obtainMessage(MSG_ONLINE, "Online (" + t +")"));

            if(msg_parts.length > 4){
                // okay, driver id present
                // send driver id
                handler.sendMessage(handler.obtainMessage(MSG_DRIVER_ID, Long.valueOf(msg_parts[3])));
                //save and compute server time correction
                TimeCorrectionInfo t_c = new TimeCorrectionInfo();
                // Example: server sends 5000 and the local clock reads 4990000 ms, which is 4990
                // s, so the correction is +10.
                t_c.time_correction = Long.parseLong(msg_parts[4]) - System.currentTimeMillis() / 1000;
                if(msg_parts.length > 7) {
                    try {
                        String s = URLDecoder.decode(msg_parts[7], "UTF-8");
                        handler.sendMessage(handler.obtainMessage(MSG_DRIVER_TITLE, s));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                handler.sendMessage(handler.obtainMessage(MSG_TIME_CORRECTION, t_c));
                if(msg_parts.length > 6) {
                    int enabled = Integer.parseInt(msg_parts[6]);
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FRIEND_PROGRAM_ENABLED, enabled));
                }
                if(msg_parts.length > 5) {
                    // "a&&b" splits into ["a","","b"]; the empty entry is skipped and the other
                    // two are URL-decoded.
                    String[] disp_numb = msg_parts[5].split("&");
                    ArrayList<String> disp_numb2 = new ArrayList<>(disp_numb.length);
                    for(String aDisp_numb : disp_numb) {
                        if (!aDisp_numb.equals("")) {
                            try {
                                String s = URLDecoder.decode(aDisp_numb, "UTF-8");
                                disp_numb2.add(s);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // send dispatcher list
                    handler.sendMessage(handler.obtainMessage(MSG_DISPATCHER_NUMBERS, disp_numb2));
                }
            }

            //indicate that server connection is done
            handler.sendEmptyMessage(MSG_SERVER_CONNECTED);
            // Set only after all hello posts, so resendMessageOnConnection starts working from
            // this point.
            send_enabled = true;
        } else if (msg_parts[1].equals("hb") || msg_parts[1].equals("hb2")) {
            // Heartbeats carry no payload; they still refresh last_command_time above.
            handler.sendEmptyMessage(MSG_HEARTBEAT);
        } else if (msg_parts[1].equals("order")) {
            try {
                seq = Integer.valueOf(msg_parts[0]);
            } catch (Exception e) {}
            handler.sendMessage(handler.obtainMessage(MSG_ORDER, cmd));
        } else if (msg_parts[1].equals("ip_addr")) {
            handler.sendMessage(handler.obtainMessage(MSG_IP_ADDR, cmd));
        } else if (msg_parts[1].equals("change_order_type")) {
            try {
                final ChangeOrderInfo changeOrderInfo = new ChangeOrderInfo();
                changeOrderInfo.oldId = Long.parseLong(msg_parts[2]);
                changeOrderInfo.oldExtern = Integer.parseInt(msg_parts[3]);
                changeOrderInfo.newId = Long.parseLong(msg_parts[4]);
                changeOrderInfo.newExtern = Integer.parseInt(msg_parts[5]);
                handler.sendMessage(handler.obtainMessage(MSG_CHANGE_ORDER_TYPE, changeOrderInfo));
            } catch (NumberFormatException nfe) {
            }
        } else if (msg_parts[1].equals("units")) {
            handler.sendMessage(handler.obtainMessage(MSG_UNITS, cmd));
        } else if (msg_parts[1].equals("set_order_id")) {
            handler.sendMessage(handler.obtainMessage(MSG_SET_ORDER_ID, cmd));
        } else if (msg_parts[1].equals("history")) {
            handler.sendMessage(handler.obtainMessage(MSG_HISTORY, cmd));
        } else if (msg_parts[1].equals("statistics")) {
            handler.sendMessage(handler.obtainMessage(MSG_STATISTICS, cmd));
        } else if (msg_parts[1].equals("pickup_distance")) {
            handler.sendMessage(handler.obtainMessage(MSG_PICKUP_DISTANCE, cmd));
        } else if (msg_parts[1].equals("demo_mode")) {
            int demo = Integer.parseInt(msg_parts[2]);
            handler.sendMessage(handler.obtainMessage(MSG_DEMO_MODE, demo));
        } else if (msg_parts[1].equals("make_screenshot")) {
            handler.sendMessage(handler.obtainMessage(MSG_MAKE_SCREENSHOT, null));
        } else if (msg_parts[1].equals("balance_driver")) {
            try {
                float balance = Float.parseFloat(msg_parts[2]);
                handler.sendMessage(handler.obtainMessage(MSG_BALANCE_DRIVER, balance));
            } catch (NumberFormatException nfe) {

            }
        } else if (msg_parts[1].equals("ack")) {
            // For heartbeat or taximeter acks, the text from field 2 onward is rebuilt and the
            // matching stored command is deleted. For example, "42 ack heartbeat 17" removes
            // "heartbeat 17". Other acks pass the whole line on.
            if (msg_parts[2].equals("heartbeat") || msg_parts[2].equals("taximeter")) {
                StringBuilder msg2 = new StringBuilder();
                for(int i = 2; i < msg_parts.length - 1; i++) {
                    msg2.append(msg_parts[i]);
                    msg2.append(" ");
                }
                msg2.append(msg_parts[msg_parts.length-1]);
                this.dbh.removeCommand(msg2.toString());
                handler.sendEmptyMessage(MSG_ACK);
            } else
                handler.sendMessage(handler.obtainMessage(MSG_ACK, cmd));
        } else if (msg_parts[1].equals("order_status")) {
            try {
                seq = Integer.valueOf(msg_parts[0]);
            } catch (Exception e) {}
            handler.sendMessage(handler.obtainMessage(MSG_ORDER_STATUS, cmd));
        } else if (msg_parts[1].equals("new_order")) {
            try {
                seq = Integer.valueOf(msg_parts[0]);
            } catch (Exception e) {}
            handler.sendMessage(handler.obtainMessage(MSG_NEW_ORDER, cmd));
        } else if (msg_parts[1].equals("order_saved")) {
            try {
                seq = Integer.valueOf(msg_parts[0]);
            } catch (Exception e) {}
            handler.sendMessage(handler.obtainMessage(MSG_ORDER_SAVED, cmd));
        } else if (msg_parts[1].equals("rush_order")) {
            try {
                seq = Integer.valueOf(msg_parts[0]);
            } catch (Exception e) {}
            handler.sendMessage(handler.obtainMessage(MSG_RUSH_ORDER, cmd));
        } else if (msg_parts[1].equals("info_msg")) {
            handler.sendMessage(handler.obtainMessage(MSG_INFORMATION, msg.toString()));
        } else if (msg_parts[1].equals("err_msg")) {
            handler.sendMessage(handler.obtainMessage(MSG_ERROR, msg.toString()));
        } else if (msg_parts[1].equals("notice_msg")) {
            handler.sendMessage(handler.obtainMessage(MSG_NOTICE, msg.toString()));
        } else if (msg_parts[1].equals("goto_msg")) {
            handler.sendMessage(handler.obtainMessage(MSG_GOTO, msg.toString()));
        } else if (msg_parts[1].equals("message")) {
            handler.sendMessage(handler.obtainMessage(MSG_MESSAGE, msg.toString()));
        } else if (msg_parts[1].equals("messages")) {
            handler.sendMessage(handler.obtainMessage(MSG_MESSAGES, msg.toString()));
        } else if (msg_parts[1].equals("send_message_ack")) {
            handler.sendMessage(handler.obtainMessage(MSG_MESSAGE_ACK, msg.toString()));
        } else if (msg_parts[1].equals("message_read")) {
            if(msg_parts.length > 2)
                handler.sendMessage(handler.obtainMessage(MSG_MESSAGE_READ, msg_parts[2]));
        } else if (msg_parts[1].equals("new_msgs")) {
            if(msg_parts.length > 2)
                handler.sendMessage(handler.obtainMessage(MSG_NEW_MESSAGES, msg_parts[2]));
        } else if (msg_parts[1].equals("alarm") || msg_parts[1].equals("cancel_alarm") || msg_parts[1].equals("alarm_re")) {
            handler.sendMessage(handler.obtainMessage(MSG_ALARM, msg.toString()));
        } else if (msg_parts[1].equals("take_order")) {
            handler.sendMessage(handler.obtainMessage(MSG_TAKE_ORDER, cmd));
        } else if (msg_parts[1].equals("qiwi_announce")) {
            try {
                seq = Integer.valueOf(msg_parts[0]);
            } catch (Exception e) {}
            handler.sendMessage(handler.obtainMessage(MSG_QIWI_ANNOUNCE, cmd));
        } else if (msg_parts[1].equals("sberbank_announce")) {
            try {
                seq = Integer.valueOf(msg_parts[0]);
            } catch (Exception e) {}
            handler.sendMessage(handler.obtainMessage(MSG_SBERBANK_ANNOUNCE, cmd));
        } else if (msg_parts[1].equals("update")) {
            handler.sendMessage(handler.obtainMessage(MSG_UPDATE, cmd));
        } else if (msg_parts[1].equals("queue")) {
            handler.sendMessage(handler.obtainMessage(MSG_QUEUE, cmd));
        } else if (msg_parts[1].equals("keep_car_accounting")) {
            handler.sendMessage(handler.obtainMessage(MSG_KEEP_CAR_ACCOUNTING, cmd));
        } else if (msg_parts[1].equals("disallow_obd2_reconfiguring")) {
            handler.sendMessage(handler.obtainMessage(MSG_DISALLOW_OBD_CONFIG, cmd));
        } else if (msg_parts[1].equals("unlock_obd2_settings")) {
            handler.sendMessage(handler.obtainMessage(MSG_UNLOCK_OBD_CONFIG, cmd));
        } else if (msg_parts[1].equals("ready")) {
            // Setting connected here is what lets sendMsg and sendMsgs queue lines.
            connected = true;
            handler.sendMessage(handler.obtainMessage(MSG_READY, cmd));
        } else if (msg_parts[1].equals("obd2_msg")) {
            handler.sendMessage(handler.obtainMessage(MSG_OBD2_MSG, cmd));
        } else if (msg_parts[1].equals("order_reserved")) {
            handler.sendMessage(handler.obtainMessage(MSG_ORDER_RESERVED, cmd));
        } else if (msg_parts[1].equals("reserve_order_status")) {
            handler.sendMessage(handler.obtainMessage(MSG_RESERVE_ORDER_STATUS, cmd));
        } else if (msg_parts[1].equals("permits_request")) {
            handler.sendMessage(handler.obtainMessage(MSG_PERMITS_REQUEST, msg_parts[2]));
        } else if (msg_parts[1].equals("permits_waiting")) {
            handler.sendMessage(handler.obtainMessage(MSG_PERMITS_WAITING, cmd));
        } else if (msg_parts[1].equals("permits_confirmed")) {
            handler.sendMessage(handler.obtainMessage(MSG_PERMITS_CONFIRMED, cmd));
        } else if (msg_parts[1].equals("call_status")) {
            handler.sendMessage(handler.obtainMessage(MSG_CALL_STATUS, cmd));
        } else if (msg_parts[1].equals("sms_status")) {
            handler.sendMessage(handler.obtainMessage(MSG_SMS_STATUS, cmd));
        } else if (msg_parts[1].equals("push_status")) {
            handler.sendMessage(handler.obtainMessage(MSG_PUSH_STATUS, cmd));
        } else if (msg_parts[1].equals("gps_full_track_debug")) {
            handler.sendMessage(handler.obtainMessage(MSG_GPS_FULL_TRACK_DEBUG, cmd));
        } else if (msg_parts[1].equals("cars")) {
            handler.sendMessage(handler.obtainMessage(MSG_CAR_LIST, cmd));
        } else if (msg_parts[1].equals("zones_opts_tables")) {
            handler.sendMessage(handler.obtainMessage(MSG_ZONES_OPTIONS, cmd));
        } else if (msg_parts[1].equals("zones")) {
            handler.sendMessage(handler.obtainMessage(MSG_ZONES, cmd));
        } else if (msg_parts[1].equals("show_queue")) {
            handler.sendMessage(handler.obtainMessage(MSG_SHOW_QUEUE, cmd));
        } else if (msg_parts[1].equals("alarm_enabled")) {
            handler.sendMessage(handler.obtainMessage(MSG_ALARM_ENABLED, cmd));
        } else if (msg_parts[1].equals("get_packages_icons")) {
            handler.sendMessage(handler.obtainMessage(MSG_GET_PACKAGES_ICONS, cmd));
        } else if (msg_parts[1].equals("shifts_variants")) {
            handler.sendMessage(handler.obtainMessage(MSG_SHIFTS_VARIANTS, cmd));
        } else if (msg_parts[1].equals("connect_friend_variants")) {
            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FRIEND_VARIANTS, cmd));
        } else if (msg_parts[1].equals("receipt_info")) {
            handler.sendMessage(handler.obtainMessage(MSG_RECEIPT, msg_parts[2]));
        } else if (msg_parts[1].equals("wait_for_receipt")) {
            handler.sendEmptyMessage(MSG_WAIT_FOR_RECEIPT);
        } else if (msg_parts[1].equals("no_receipt_info")) {
            handler.sendEmptyMessage(MSG_NO_RECEIPT);
        } else if (msg_parts[1].equals("shift_left")) {
            handler.sendMessage(handler.obtainMessage(MSG_SHIFT_LEFT, msg_parts[2]));
        } else if (msg_parts[1].equals("rating")) {
            handler.sendMessage(handler.obtainMessage(MSG_RATING, cmd));
        } else if (msg_parts[1].equals("rating_stat")) {
            handler.sendMessage(handler.obtainMessage(MSG_RATING_INFO, cmd));
        } else if (msg_parts[1].equals("late_order")) {
            handler.sendMessage(handler.obtainMessage(MSG_LATE_ORDER, cmd));
        } else if (msg_parts[1].equals("zonal_tariffs")) {
            handler.sendMessage(handler.obtainMessage(MSG_GRID_TARIFFS, cmd));
        } else if (msg_parts[1].equals("stops")) {
            handler.sendMessage(handler.obtainMessage(MSG_STOPS, msg_parts[2]));
        } else if (msg_parts[1].equals("driver_registered_at_stop")) {
            handler.sendMessage(handler.obtainMessage(MSG_DRIVER_REGISTERED_AT_STOP, cmd));
        } else if (msg_parts[1].equals("stop_info")) {
            handler.sendMessage(handler.obtainMessage(MSG_STOP_INFO, msg_parts[2]));
        } else if (msg_parts[1].equals("sberbank_invoice_error")) {
            handler.sendMessage(handler.obtainMessage(MSG_SBERBANK_INVOICE_ERROR, cmd));
        } else if (msg_parts[1].equals("sberbank_invoice_ok")) {
            handler.sendMessage(handler.obtainMessage(MSG_SBERBANK_INVOICE_OK, cmd));
        } else if (msg_parts[1].equals("confirm_buy_shift")) {
            handler.sendMessage(handler.obtainMessage(MSG_CONFIRM_BUY_SHIFT, cmd));
        } else if (msg_parts[1].equals("history_new")) {
            handler.sendMessage(handler.obtainMessage(MSG_HISTORY_NEW, cmd));
        } else if (msg_parts[1].equals("switch_to_rest")) {
            handler.sendMessage(handler.obtainMessage(MSG_SWITCH_TO_REST, cmd));
        } else if (msg_parts[1].equals("has_restrictions")) {
            if (msg_parts.length > 2) {
                String parameter = msg_parts[2];
                handler.sendMessage(handler.obtainMessage(MSG_HAS_RESTRICTIONS, parameter));
            } else {
                handler.sendMessage(handler.obtainMessage(MSG_HAS_RESTRICTIONS, ""));
            }
        } else if (msg_parts[1].equals("autotake_mode")) {
            handler.sendMessage(handler.obtainMessage(MSG_AUTOTAKE_MODE, msg.toString()));
        } else if (msg_parts[1].equals("drivers_services")) {
            handler.sendMessage(handler.obtainMessage(MSG_DRIVERS_SERVICES, msg_parts[2]));
        } else if (msg_parts[1].equals("service_bought")) {
            handler.sendMessage(handler.obtainMessage(MSG_SERVICE_BOUGHT, cmd));
        } else if (msg_parts[1].equals("payment_announce")) {
            handler.sendMessage(handler.obtainMessage(MSG_PAYMENT_ANNOUNCE, msg_parts[2]));
        } else if (msg_parts[1].equals("payment_invoice")) {
            handler.sendMessage(handler.obtainMessage(MSG_PAYMENT_INVOICE, msg_parts[2]));
        } else if (msg_parts[1].equals("client_position")) {
            handler.sendMessage(handler.obtainMessage(MSG_CLIENT_POSITION, cmd));
        } else if (msg_parts[1].equals("delta_price_change")) {
            handler.sendMessage(handler.obtainMessage(MSG_DELTA_PRICE_CHANGED, cmd));
        } else if (msg_parts[1].equals("payout_options")) {
            handler.sendMessage(handler.obtainMessage(MSG_PAYOUT_OPTIONS, msg_parts[2]));
        } else if (msg_parts[1].equals("payout_card_binding_link")) {
            handler.sendMessage(handler.obtainMessage(MSG_PAYOUT_CARD_BINDING_LINK, msg_parts[2]));
        } else if (msg_parts[1].equals("payout_complete")) {
            handler.sendMessage(handler.obtainMessage(MSG_PAYOUT_COMPLETE, msg_parts[2]));
        } else if (msg_parts[1].equals("remove_payout_method_result")) {
            handler.sendMessage(handler.obtainMessage(MSG_REMOVE_PAYOUT_METHOD_RESULT, msg_parts[2]));
        } else if (msg_parts[1].equals("payout_sbp_members")) {
            handler.sendMessage(handler.obtainMessage(MSG_PAYOUT_SBP_MEMBERS, msg_parts[2]));
        } else if (msg_parts[1].equals("add_payment_method_sbp_result")) {
            handler.sendMessage(handler.obtainMessage(MSG_ADD_PAYMENT_METHOD_SPB_RESULT, msg_parts[2]));
        } else if (msg_parts[1].equals("drivers_contract")) {
            handler.sendMessage(handler.obtainMessage(MSG_DRIVERS_CONTRACT, msg_parts[2]));
        } else if (msg_parts[1].equals("bye")) {
            socketCloseProperly();
            return false;
        } else {
            // Unknown names are logged. When a command log exists, its contents are sent with the
            // report through CustomExceptionHandler.
            Log.d("TADRIVER", "unknown command: " + msg.toString());
            if (this.command_log != null) {
                CustomExceptionHandler.sendToServer(context, "Unknown incoming command!!\n" + command_log, false);
            }
        }
        return true;
    }
    /**
     * Clears both send gates, closes the socket and then stops the writer. It posts
     * MSG_DISCONNECTED even when the socket is already null, so one disconnect can produce several
     * posts.
     */
    private void socketCloseProperly() {
        Log.d("TADRIVER", "Close socket properly");
        connected = false;
        send_enabled = false;
        if (socket != null) {
            try {
                socket.close();
                stopOutputThread();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
        handler.sendEmptyMessage(MSG_DISCONNECTED);
    }
    public void run() {
        proc();
    }
    @Override
    public void interrupt() {
        super.interrupt();
        keepalive = false;
        socketCloseProperly();
    }
    /**
     * XORs each byte with private_key2 (once it is known and the key line has passed) and with
     * private_key, both at the shared position key_cnt_out. For example, with a 32-character key,
     * byte 40 of the stream uses private_key[8].
     */
    private byte[] encodeMessage(String in) {
        byte[] out = in.getBytes();
        synchronized (encodingLock) {
            for (long i = 0; i < out.length; i++) {
                if (!first_secured_line && private_key2 != null)
                    out[(int) i] = (byte) (out[(int) i] ^ private_key2[(int) (key_cnt_out % private_key2.length)]);
                out[(int) i] = (byte) (out[(int) i] ^ private_key[(int) ((key_cnt_out) % private_key.length)]);
                ++key_cnt_out;
            }
        }
        return out;
    }
    /**
     * Drops any unsent lines, then wakes the writer with the sentinel plus an interrupt and waits
     * for it to end.
     */
    private void stopOutputThread(){
        Log.d("TADRIVER", "Stop output thread");
        if(sendMessageThread != null) {
            sendMessageThread.messages.clear();
            if (sendMessageThread.isAlive()) {
                sendMessageThread.messages.offer("!!!shutdown!!!");
                sendMessageThread.interrupt();
                try{
                    sendMessageThread.join();
                }catch(InterruptedException e){
                }
            }
        }
    }
    /**
     * The whole batch is queued under one lock, so its lines get consecutive numbers with nothing
     * in between; the batch is dropped unless "ready" has arrived.
     */
    void sendMsgs(String[] msgs){
        if(!connected){
            return;
        }
        synchronized (sendMsgSync) {
            for(String m : msgs){
                addMessageToQueue(m);
            }
        }
    }
    void sendMsg(String msg){
        if(!connected){
            return;
        }
        synchronized (sendMsgSync) {
            addMessageToQueue(msg);
        }
    }
    /**
     * Gated on send_enabled rather than connected, so it accepts lines between the hello reply and
     * "ready".
     */
    void resendMessageOnConnection(String msg){
        if(!send_enabled){
            return;
        }
        synchronized (sendMsgSync) {
            addMessageToQueue(msg);
        }
    }
    /**
     * Ungated, because hello and the challenge reply must be sent before either flag is set.
     */
    private void sendMsgPrivate(String msg) {
        synchronized (sendMsgSync) {
            addMessageToQueue(msg);
        }
    }
    /**
     * Logs the line and bumps seq even when there is no connected socket, in which case the line
     * is dropped. Example: with seq at 16, "hello ..." is queued as "17 hello ...".
     */
    private void addMessageToQueue(String msg) {
        if (command_log != null) {
            command_log.add("< [" + new Date() + "] " + msg);
        }
        ++seq;
        if(socket == null || !socket.isConnected()) {
            return;
        }
        if (sendMessageThread != null) {
            sendMessageThread.addMessage(seq.toString() + " " + msg);
        }
    }
}
