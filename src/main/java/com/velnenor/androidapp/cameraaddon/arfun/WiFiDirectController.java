/*
 * Drives Wi-Fi Direct for the activity. Lifecycle calls set up and tear down the P2P manager,
 * channel and broadcast receiver. The receiver's events feed discovered, setDeviceStatus and
 * getConnectionInfo, which decide when to connect and when to open a socket. Peers found by
 * discovery are kept in mPeerList, and a target address set by setConnect is connected to when the
 * next non-empty peer list arrives. Once connection info is available, a host or client socket is
 * created depending on the group owner role. send, recv and getPacketNum forward to that socket,
 * falling back to a no-op or an empty result when none exists.
 */
package com.velnenor.androidapp.cameraaddon.arfun;

import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.Toast;

import com.velnenor.androidapp.cameraaddon.areffect.MainActivity;
import com.velnenor.androidapp.cameraaddon.areffect.Util;

import java.util.Vector;

public class WiFiDirectController {
	WifiP2pManager mManager;
	WifiP2pManager.Channel mChannel;
	WiFiDirectBroadcastReceiver mReceiver;
	private IntentFilter mIntentFilter;
	/**
	 * Latest peer list from requestPeers, replaced as a whole under mPeerListMutex on each update.
	 */
	private Vector<WifiP2pDevice> mPeerList = new Vector<WifiP2pDevice>();
	private Object mPeerListMutex = new Object();
	protected WifiP2pInfo mInfo;
	private WiFiDirectSocket mSocket;
	/**
	 * Last status of this device from setDeviceStatus, one of the WifiP2pDevice constants, or -1
	 * after onPause.
	 */
	private int mState;
	private MainActivity mActivity;
	/**
	 * True between onResume and onPause, so a second onResume does not register the receiver
	 * twice.
	 */
	boolean resumed = false;

	/**
	 * Address waiting to be connected; the next non-empty peer list consumes it.
	 */
	private String mTargetAddr = null;
	
	/**
	 * Own device address, filled once from the first status update and empty until then.
	 */
	public String mSelfAddr = "";

	public WiFiDirectController(MainActivity main){
		mActivity = main;
	}

	public void onCreate()
	{
		// 登録するBroadcastReceiver
        mIntentFilter = new IntentFilter();
        // 　WiFiP2Pの有効・無効の変化
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        // 　ピアの検出
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        // 　ピア(あるいはアクセスポイント)との接続状況
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // 　デバイスの変化
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        // WiFi P2PのManagerのインスタンス
        mManager = (WifiP2pManager) mActivity.getSystemService(mActivity.WIFI_P2P_SERVICE);
        // WiFi P2Pのchannel使用宣言
        mChannel = mManager.initialize(mActivity, mActivity.getMainLooper(), null);
        
        // WiFi Direct用のBroadcastReceiverの生成
        mReceiver = new WiFiDirectBroadcastReceiver(mManager,mChannel, this);
        
        // onResume relies on this to register the receiver on the first resume after creation.
        resumed = false;
	}
	
    public void onResume()
	{
        // When already resumed, registration is skipped and only discovery is restarted through
        // Util.getWD(); otherwise the receiver is registered so P2P broadcasts start arriving.
        if( resumed ){
            Util.getWD().startDiscover();
        }
	    else{
	        mActivity.registerReceiver(mReceiver, mIntentFilter);
	    }
        resumed = true;
	}

	public void onPause()
	{
        resumed = false;

		// Free the Socket
		if( mSocket != null ){
			// The socket goes first so its thread is told to stop before terminate removes the
			// group.
			mSocket.terminate();
			mSocket = null;
		}

		terminate();

		mActivity.unregisterReceiver(mReceiver);

		mInfo = null;
        mPeerList.clear();
        // -1 matches no WifiP2pDevice status, so a terminate before the next status update still
        // stops discovery but disconnects nothing.
        mState = -1;
	}

	public void setDeviceStatus(WifiP2pDevice dev){
	    // Only the first status update sets mSelfAddr, and the beam payload is regenerated at that
	    // moment.
	    if( mSelfAddr.equals("") ){
	        mSelfAddr = dev.deviceAddress;
	        // Refresh the message of beam
	        NfcController nc = Util.getNFC();
	        if( nc != null ){
	            nc.refreshMessage();
	        }
	    }
	    mState = dev.status;
        Util.debugLog(getDeviceStatusDescription(mState));   
        Toast.makeText(mActivity, getDeviceStatusDescription(mState), Toast.LENGTH_SHORT).show();

        // Leaving the connected state drops an existing socket and restarts discovery; if no
        // socket exists, nothing else happens.
        if( mState != WifiP2pDevice.CONNECTED ){
        	// Free the Socket when state is not connected.
    		if( mSocket != null ){
    			mSocket.terminate();
    			mSocket = null;
    			startDiscover();
    		}
        }
	}

	protected void createSocket(WifiP2pInfo info){
		// グループオーナーだったらサーバー用のソケットを、連携済み端末だったらクライアント用のソケットを開く
		if( info.isGroupOwner )
		{
	        // The host socket is not told to connect here, unlike the client branch. If the device
	        // is neither owner nor has an owner address, no socket is created and a later
	        // getConnectionInfo call can try again.
	        mSocket = new WiFiDirectHostSocket(this);
		}
		else if( info.groupOwnerAddress != null )
		{
			Util.debugLog("Owner address : " + info.groupOwnerAddress.getHostAddress());
			mSocket = new WiFiDirectClientSocket(this);
			mSocket.connect(info.groupOwnerAddress);
		}
	}

	/**
	 * Text for logs and toasts; codes outside the five constants, such as the -1 set by onPause,
	 * read "Unknown".
	 */
	private String getDeviceStatusDescription(int deviceStatus) {
		String status;
		switch (deviceStatus) {
		case WifiP2pDevice.AVAILABLE:
			status = "Available";
			break;
		case WifiP2pDevice.INVITED:
			status = "Invited";
			break;
		case WifiP2pDevice.CONNECTED:
			status = "Connected";
			break;
		case WifiP2pDevice.FAILED:
			status = "Failed";
			break;
		case WifiP2pDevice.UNAVAILABLE:
			status = "Unavailable";
			break;
		default:
			status = "Unknown";
			break;
		}
		return status;
	}

	/**
	 * The listener only logs the outcome; found peers are delivered later through discovered, not
	 * here.
	 */
	public void startDiscover() {
		// ピアの検索を開始する
		mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
			    Util.debugLog("Discover succeeded!!");
			}
			@Override
			public void onFailure(int reasonCode) {
			    Util.debugLog("Discover failed... reason code:" + reasonCode);
			}
		});
	}

	// 見つかったため、リストの更新依頼を出す
	protected void discovered(){
        if (mManager != null) {
            // The callback runs asynchronously, so pushPeerlist sees the peer list as it is at
            // callback time.
            mManager.requestPeers(mChannel, new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList peers) {
                    // リストの更新を行う
                    pushPeerlist(peers);
                }
            });
        }
	}

    protected void pushPeerlist(WifiP2pDeviceList list)
    {
        // 見つけた端末のリスト
        synchronized (mPeerListMutex){
            mPeerList.clear();
            mPeerList.addAll(list.getDeviceList());
        }

        // A pending target is tried on the first non-empty list and then cleared whether or not it
        // was in that list, so a list without that address drops the target.
        if( mPeerList.size() > 0){
            Util.debugLog("Peers found : " + mPeerList.size());
            Toast.makeText(mActivity, "Peers Detected", Toast.LENGTH_SHORT).show();
            if( mTargetAddr != null )
            {
                connect(mTargetAddr);
            }
            mTargetAddr = null;
        }
        else
        {
            Util.debugLog("Peer not found.");
        }
    }

	public void connect(String addr)
	{
		// 見つけたデバイスに対して接続しに行く
        Util.debugLog("Do connection.");
        // 対象端末へ接続
        for( final WifiP2pDevice device : mPeerList )
        {
        	// Each peer whose address matches gets a connect request; with no match, nothing is
        	// sent apart from the log line.
        	if( device.deviceAddress.equals(addr) )
        	{
        		WifiP2pConfig config = new WifiP2pConfig();
        		config.deviceAddress = device.deviceAddress;
        		mManager.connect(mChannel, config,
        				new WifiP2pManager.ActionListener() {
        			@Override
        			public void onSuccess() {
        			    Util.debugLog("Connect succeeded!!");
        			}
        			@Override
        			public void onFailure(int reason) {
        			    Util.debugLog("Connect failed...");
        			}
        		});
        	}
        }
	}

	public void connect(int peerIndex)
	{
		// Example: with 3 peers, an index of 3 or more only logs and returns.
		if( mPeerList.size() <= peerIndex )
		{
		    Util.debugLog("Target peer not found.");
			return;
		}
        final WifiP2pDevice device = mPeerList.get(peerIndex);

        connect(device.deviceAddress);
	}

	public void terminate() {
        // Peerの検索を終了する
	    if( mState != WifiP2pDevice.UNAVAILABLE ){
	        mManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {
	            @Override
	            public void onSuccess() {
	                Util.debugLog("Stop the discovery succeeded!!");
	            }
	            @Override
	            public void onFailure(int reason) {
	                Util.debugLog("Stop the discovery failed...");
	            }
	        });
	    }

		// Disconnect the group
		disconnect();
	}

	public void disconnect() {
	    // INVITED means a connection is still pending, so it is cancelled; a CONNECTED device has
	    // its group removed; other states need nothing.
	    if( mState == WifiP2pDevice.INVITED ){
	    	mManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Util.debugLog("Cancel to connect succeeded!!");
                }
                @Override
                public void onFailure(int reason) {
                    Util.debugLog("Cancel to connect failed...");
                }
            });
        }
	    else if ( mState == WifiP2pDevice.CONNECTED ){
	    	mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Util.debugLog("Disconnect succeeded!!");
                }
                @Override
                public void onFailure(int reason) {
                    Util.debugLog("Disconnect failed...");
                }
            });
	    }
	}

	// Connection Info を更新
	public void getConnectionInfo() {
	    mManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener(){
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                mInfo = info;
                // Create the socket
                if( mSocket==null ){
                    Util.debugLog("Connection info received.");
                    createSocket(mInfo);
                }
            }
	    });
	}

	// Get the target info
	public String getPeerAddr(int peerIndex)
	{
		String ret = "";
		synchronized (mPeerListMutex){
			// Without that peer, e.g. after the list was cleared, the address stays empty.
			if( peerIndex < mPeerList.size() ){
				ret = mPeerList.get(peerIndex).deviceAddress;
			}
		}
		return ret;
	}

	// Sending the message
	public void send(String text)
	{
		if( mSocket != null ){
			mSocket.send(text);
		}
	}

	// Get the number of recv packets
	public int getPacketNum()
	{
		int ret = 0;
		if( mSocket != null ){
		    ret = mSocket.getPacketNum();
		}
		return ret;
	}

	// Get the content of the first recv packet
	public String recv(){
		String ret = "";
		if( mSocket != null ){
		    // Delegates to the socket's recv, so call getPacketNum first to be sure a packet is
		    // waiting.
		    ret = mSocket.recv();
		}
		return ret;
	}

	// Sending the packet
	public void send(PacketParser.Packet packet)
	{
		if( mSocket != null ){
			mSocket.send(packet);
		}
	}

	// Set the MAC address to connect to when peers are found
	public void setConnect(String addr){
	    // Filled from the received beam text in NfcController.procIntent and read by pushPeerlist.
	    mTargetAddr = addr;
	}

}
