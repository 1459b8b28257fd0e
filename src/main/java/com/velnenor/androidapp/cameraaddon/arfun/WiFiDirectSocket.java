/*
 * Declares the operations a Wi-Fi Direct socket endpoint offers and the CommandThread base that
 * drives one. A CommandThread loops on its own Java thread: each pass calls doJob, then drains the
 * command queue into doCommand in FIFO order, then sleeps one millisecond, until quit sets mQuit.
 * Other threads feed it through addCommand under mMutex. Because entry clears the queue when it
 * starts, commands added before the loop begins are dropped.
 */
package com.velnenor.androidapp.cameraaddon.arfun;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public interface WiFiDirectSocket {
    // ------------------------------------------------------------------------
    // public

    public static final boolean VERBOSE = true;
    /**
     * TCP port the host listens on.
     */
    public static final int PORT_AR_FUN = 12020;

    public void connect(InetAddress addr);
    public void terminate();
    public int getState();
    public void send(String str);
    public void send(PacketParser.Packet packet);
    public int getPacketNum();
    public String recv();

    // ------------------------------------------------------------------------
    // member

    public class CommandThread {
        /**
         * Guards mCommandList; subclasses also use it for their own shared data.
         */
        Object mMutex = new Object();
        boolean mQuit;		// true if the thread should be terminated.
        protected List<Command > mCommandList = new ArrayList<Command>();
        /**
         * Created with the object but idle until start(); it runs entry through
         * CommandThreadRunnable.
         */
        Thread mThread = new Thread(new CommandThreadRunnable(this));

        // Commands
        public static final int CMD_SOCKET_TERM   = 1;
        public static final int CMD_SEND_STRING   = 2;
        public static final int CMD_SEND_PACKET   = 3;

        protected static class Command {
            public Command(int c, Object p) {
                code = c;
                param = p;
            }
            int code;
            Object param;
        }

        public void start() {
            mThread.start();
        }

        /**
         * May be called from any thread; the command is appended and handled by the worker on a
         * later pass.
         */
        public void addCommand(int code, Object param) {
            synchronized (mMutex) {
                mCommandList.add(new Command(code, param));
            }
        }

        // ------------------------------------------------------------------------
        // protected

        protected void quit() {
            mQuit = true;
        }

        protected void entry() {
            synchronized (mMutex) {
                mCommandList.clear();
            }
            while (mQuit != true) {
                doJob();

                // doCommand is called with this lock held, so addCommand blocks while a command
                // runs.
                synchronized (mMutex) {
                    while (mCommandList.size() != 0) {
                        final Command cmd = mCommandList.get(0);
                        mCommandList.remove(0);

                        doCommand(cmd);
                    }
                }

                // Sleep for a millisecond to yield to other threads.
                try {
                    // Without this pause the polling loop would spin; it limits idle passes to
                    // roughly a thousand per second.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        protected void doJob() {
        }

        /**
         * Extend this method to support outgoing messages and other socket actions.
         */
        protected void doCommand(Command cmd) {
        }
    }

}
