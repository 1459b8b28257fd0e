/*
 * Runs the host end of a Wi-Fi Direct link. The constructor starts a HostThread, which opens a
 * server socket on the shared port, accepts one peer and then enters the CommandThread loop. On
 * each pass the loop reads any ready packet and sends any queued outgoing strings or packets.
 * String packets are queued for recv, while scene maps are saved to a file that the activity loads
 * on the UI thread. Public methods run on other threads and only enqueue commands or read the
 * received queue under the thread's mutex, and terminate stops the loop and closes the server
 * socket.
 */
package com.velnenor.androidapp.cameraaddon.arfun;

import android.os.Environment;

import com.velnenor.androidapp.cameraaddon.areffect.Util;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class WiFiDirectHostSocket implements WiFiDirectSocket {
    HostThread			mThread;
    WiFiDirectController	mOwner;

    public WiFiDirectHostSocket(WiFiDirectController owner) {
        mOwner = owner;
        mThread = new HostThread();
        mThread.start();
    }

    private class HostThread extends CommandThread {
        ServerSocket        mServer;
        /**
         * Holds the accepted peer; only one is ever accepted, and all reads and writes use index
         * 0.
         */
        Vector<Socket>		mSockets = new Vector<Socket>();
        /**
         * Set when creating the server or accepting fails, including when terminate closes the
         * server during accept; getState reports it as -1.
         */
        boolean		mError = false;
        /**
         * Received string packets, oldest first, waiting for recv.
         */
        Vector<PacketParser.Packet>	mRecvPackets = new Vector<PacketParser.Packet>();

        @Override protected void entry() {
            try {
                Util.debugLog("Create the server socket.");
                // terminate() closes the server under the same lock, or has asked to quit first.
                synchronized (this) {
                    if (mQuit) {
                        return;
                    }
                    mServer = new ServerSocket(WiFiDirectSocket.PORT_AR_FUN);
                }

                Util.debugLog("Start accept wait.");
                // Blocks until a peer connects; terminate closes mServer to break this wait with
                // an IOException.
                Socket socket = mServer.accept();
                Util.debugLog("Connection accepted.");
                // Nagle's algorithm is disabled so small packets go out at once instead of being
                // held back to be combined.
                socket.setTcpNoDelay(true);
                mSockets.add(socket);
            }
            catch (IOException e) {
                e.printStackTrace();
                mError = true;
                return;
            }

            // Notifies the owner on the UI thread rather than on this socket thread.
            ARfunApp.getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    mOwner.send("connected");
                }
            });

            // Runs the doJob/doCommand loop until quit; the accepted sockets are closed only after
            // it returns.
            super.entry();
            for (Socket socket : mSockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Util.debugLog("Socket thread has terminated.");
        }

        @Override protected void doJob() {
			InputStream input;
			try {
				input = mSockets.get(0).getInputStream ();
	            // Checking available() keeps the read from blocking, so queued commands still run
	            // while the peer is silent.
	            if (input.available() > 0) {
	            	final PacketParser.Packet packet = PacketParser.parse(input, mOwner.getPeerAddr(0));
	            	if (packet == null) {
	            		return;
	            	}
	            	// type 0: string message
	            	if (packet.type == PacketParser.Packet.TYPE_STRING) {
	            		Util.debugLog("Recv : " + packet.str + "(" + packet.length + " bytes)");
	            		// recv and getPacketNum read this queue from other threads, so it is
	            		// guarded by the command mutex.
	            		synchronized (mMutex) {
	            			mRecvPackets.add(packet);
						}
	            	}
	            	// type 1: scene map
	            	else if (packet.type == PacketParser.Packet.TYPE_SCENEMAP) {
	            		Util.debugLog("Recv : *SceneMap* (" + packet.length + " bytes)");
	            		String dir = Environment.getExternalStorageDirectory().getPath();
	            		// Fixed file name, so each received scene map overwrites the previous one.
	            		final String path = dir + "/temp.map";
	            		FileOutputStream output = null;
	            		try {
	            			output = new FileOutputStream(path);
	            			output.write(packet.data);
	            			output.close();
	        				// Clearing the reference tells the finally block the stream is already
	        				// closed; it closes there only after a failed write.
	        				output = null;

	        				// The map is loaded on the UI thread, and only after the file is fully
	        				// written and closed.
	        				ARfunApp.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ARfunApp.getActivity().mSmartView.loadSceneMap(path);
								}
							});
	            		} 
	            		catch (IOException e) {
	            			e.printStackTrace();
						}
	            		finally {
	            			if (output != null) {
	            				try {
	            					output.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
	            			}
	            		}
	            	}

	            }
			}
			catch (IOException e) {
				e.printStackTrace();
			}
        }

        @Override protected void doCommand(Command cmd) {
            // doCommand runs while entry holds mMutex, so callers of addCommand, getPacketNum and
            // recv wait until a send completes.
            if (cmd.code == CMD_SOCKET_TERM) {
                // Set the 'quit' flag, it aborts the 'while' loop of the method 'entry()'.
                quit();
            } else if (cmd.code == CMD_SEND_STRING) {
                // Send User Message
                try {
                	String str = (String)cmd.param;
                	PacketParser.Packet packet = new PacketParser.Packet(str);

        			Util.debugLog("Send : " + packet.str + "(" + packet.length + " bytes)");
                	// A new buffered wrapper per send; flush pushes the whole encoded packet out,
                	// and the wrapper is left unclosed because closing it would close the socket.
                	BufferedOutputStream output = new BufferedOutputStream(mSockets.get(0).getOutputStream());
                    PacketParser.encode(output, packet);
                    output.flush();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            } else if (cmd.code == CMD_SEND_PACKET) {
                // Send a packet (scene map)
                try {
                	PacketParser.Packet packet = (PacketParser.Packet)cmd.param;

        			Util.debugLog("Send : *SceneMap* (" + packet.length + " bytes)");
                	BufferedOutputStream output = new BufferedOutputStream(mSockets.get(0).getOutputStream());
                    PacketParser.encode(output, packet);
                    output.flush();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
    }

	@Override
	public void connect(InetAddress addr) {
	}

	@Override
	public void terminate() {
		try {
			// Both the queued command and the direct quit stop the loop; closing under the
			// thread's lock pairs with the check in entry, so either the server is not created or
			// it is closed here.
			mThread.addCommand(CommandThread.CMD_SOCKET_TERM, null);
			synchronized (mThread) {
				mThread.quit();
				if (mThread.mServer != null) {
					mThread.mServer.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getState() {
		// Returns -1 once server setup or accept has failed, and 0 otherwise, including while
		// still waiting for a peer.
		return mThread.mError ? -1 : 0;
	}

	@Override
	public void send(String str) {
		mThread.addCommand(CommandThread.CMD_SEND_STRING, str);
	}

	@Override
	public void send(PacketParser.Packet packet) {
		mThread.addCommand(CommandThread.CMD_SEND_PACKET, packet);
	}

	@Override
	public int getPacketNum() {
		synchronized (mThread.mMutex) {
			return mThread.mRecvPackets.size();
		}
	}

	@Override
	public String recv() {
		synchronized (mThread.mMutex) {
			// Takes the oldest string; the queue must not be empty, so check getPacketNum first.
			String str = mThread.mRecvPackets.get(0).str;
			mThread.mRecvPackets.remove(0);
			return str;
		}
	}
}
