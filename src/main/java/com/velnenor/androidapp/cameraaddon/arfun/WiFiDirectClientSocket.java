/*
 * Runs the client end of the Wi-Fi Direct link on a CommandThread. connect stores the group owner
 * address and starts the thread, which retries the TCP connection, then handles queued commands
 * and polls the socket for incoming packets. send only enqueues strings and packets; the thread
 * writes them. Incoming string packets are queued under mMutex for getPacketNum and recv on the
 * caller's side. Scene-map packets are written to a file and loaded into the activity's view.
 * terminate enqueues a quit command and closes the socket.
 */
package com.velnenor.androidapp.cameraaddon.arfun;

import android.os.Environment;

import com.velnenor.androidapp.cameraaddon.areffect.Util;
import com.velnenor.androidapp.cameraaddon.arfun.PacketParser.Packet;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

public class WiFiDirectClientSocket implements WiFiDirectSocket{

    private class ClientThread extends CommandThread{
        /**
         * Set by connect before start; the thread reads it only in entry.
         */
        public InetAddress mHostAddr;
        /**
         * Set once the connection attempts run out; getState reports it as -1.
         */
        boolean mError = false;
        Socket mSocket;
        /**
         * String packets received but not yet taken by recv, in arrival order, guarded by the
         * inherited mMutex.
         */
        Vector<Packet> mRecvPackets = new Vector<Packet>();
        
        @Override
        protected void entry() {

            Util.debugLog("Create the client socket.");
            // Allows up to 20 attempts spaced one second apart, so the group owner has about 20
            // seconds to start listening; each attempt uses a fresh Socket.
            int counter = 0;
            while (true){
                IOException error = null;
                try {
                    mSocket = new Socket();
                    // bind(null) lets the system pick the local address and an ephemeral port.
                    mSocket.bind(null);
                    mSocket.connect(new InetSocketAddress(mHostAddr, PORT_AR_FUN));
                    // Disables Nagle's algorithm so short string packets go out without waiting to
                    // be coalesced.
                    mSocket.setTcpNoDelay(true);
                } catch (IOException e) {
                    Util.debugLog("Connection failed. / " + e.getMessage());
                    error = e;
                }

                if( error != null ){
                    counter++;
                    if( counter >= 20 ){
                        error.printStackTrace();
                        // On the 20th failure the thread ends here without reaching super.entry(),
                        // so queued commands are not handled.
                        mError = true;
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    break;
                }
            }

            Util.debugLog("Socket has been connected.");
            // The "connected" greeting goes through the owner on the UI thread and ends up
            // enqueued like any other send.
            ARfunApp.getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    mOwner.send("connected");
                }});

            // Control passes to the inherited entry here; the log line below runs only once it
            // returns.
            super.entry();

            Util.debugLog("Socket thread has terminated.");
        }

        protected void doJob(){
            // Recv packet
            try {
                InputStream is = mSocket.getInputStream();

                // Read the packet
                if( is.available() > 0 ){
                    Packet packet = PacketParser.parse(is, mOwner.getPeerAddr(0));
                    if( packet == null ){
                        return;
                    }
                    if( packet.type == Packet.TYPE_STRING ){
                        Util.debugLog("Recv : " + packet.str + "(" + packet.length + " bytes)");
                        synchronized(mMutex){
                            mRecvPackets.add(packet);
                        }
                    }
                    else if( packet.type == Packet.TYPE_SCENEMAP ){
                        Util.debugLog("Recv : *SceneMap* (" + packet.length + " bytes)");
    
                        // Save and display scene map
                        final String path = Environment.getExternalStorageDirectory().getPath() + "/temp.map";
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(path);
                            fos.write(packet.data);
                            fos.close();
    
                            ARfunApp.getActivity().runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    ARfunApp.getActivity().mSmartView.loadSceneMap(path);
                                }});
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        finally{
                            try {
                                if(fos != null){
                                    fos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        protected void doCommand(Command cmd){
            if( cmd.code == CMD_SOCKET_TERM ){
                quit();
            }
            else if( cmd.code == CMD_SEND_STRING ){
                try {
                    // Send packet
                    String text = (String) cmd.param;
                    Packet packet = new Packet(text);
                    Util.debugLog("Send : " + packet.str + "(" + packet.length + " bytes)");
        
                    // A new buffered wrapper per send works because it is flushed before being
                    // dropped; without the flush the encoded bytes would stay in its buffer.
                    BufferedOutputStream os = new BufferedOutputStream(mSocket.getOutputStream());
                    PacketParser.encode(os, packet);
                    os.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if( cmd.code == CMD_SEND_PACKET ){
                // Send packet
                try {
                    // The cast relies on CMD_SEND_PACKET being enqueued only by send(Packet).
                    Packet packet = (Packet)cmd.param;
                    Util.debugLog("Send : *SceneMap* (" + packet.length + " bytes)");
    
                    BufferedOutputStream os = new BufferedOutputStream(mSocket.getOutputStream());
                    PacketParser.encode(os, packet);
                    os.flush();
    
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private WiFiDirectController mOwner;
    private ClientThread mThread;

	public WiFiDirectClientSocket(WiFiDirectController owner) {
	    mOwner = owner;
	    mThread = new ClientThread();
	}

	public void connect(InetAddress HostAddr){
	    mThread.mHostAddr = HostAddr;
	    mThread.start();
	}

	public void terminate(){
        try {
            // Closing the socket after enqueueing the command makes any read blocked inside parse
            // fail with an exception, so the thread can move on to the quit command.
            mThread.addCommand(CommandThread.CMD_SOCKET_TERM, null);
            if( mThread.mSocket != null ){
                mThread.mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	public int getState(){
	    // -1 only after all connection attempts failed; 0 covers both still connecting and
	    // connected.
	    if( mThread.mError ) return -1;
        return 0;
	}
	
	public void send(String str ){
	    mThread.addCommand(CommandThread.CMD_SEND_STRING, str);
    }

    public void send( Packet packet ){
        mThread.addCommand(CommandThread.CMD_SEND_PACKET, packet);
    }

    public int getPacketNum(){
        synchronized ( mThread.mMutex ) {
            return mThread.mRecvPackets.size();
        }
    }

    public String recv(){
        String ret = "";
        synchronized ( mThread.mMutex ) {
            // Callers must check getPacketNum first: on an empty queue Vector.get(0) throws
            // ArrayIndexOutOfBoundsException.
            Packet packet = mThread.mRecvPackets.get(0);
            ret = packet.str;
            mThread.mRecvPackets.remove(0);
        }
        return ret;
    }

}
