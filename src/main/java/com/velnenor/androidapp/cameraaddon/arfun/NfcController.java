/*
 * Publishes a MIME-typed NDEF record holding Util.getSelfMacAddr() as this activity's Android Beam
 * push message. When a beam arrives, it passes the received text to Util.getWD().setConnect. The
 * constructor prepares the foreground-dispatch pieces that activate and inactivate use, and every
 * other public method does nothing when the device has no NFC adapter. Building the message also
 * starts peer discovery, so each refreshMessage call has that side effect.
 */
package com.velnenor.androidapp.cameraaddon.arfun;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.os.Parcelable;
import android.widget.Toast;

import com.velnenor.androidapp.cameraaddon.areffect.MainActivity;
import com.velnenor.androidapp.cameraaddon.areffect.Util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class NfcController {

    /**
     * MIME type of the pushed record; the receiving side takes the first record whatever its type,
     * since the dispatch filter accepts any data type.
     */
    private static String MIME = "application/com.velnenor.androidapp.cameraaddon.arfun";

    private MainActivity mContext;
    private NfcAdapter mAdapter;
    private PendingIntent mPendingIntent;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;

    public NfcController(final MainActivity context)
    {
        mContext = context;
        mAdapter = NfcAdapter.getDefaultAdapter(mContext);
        if (mAdapter == null) {
            Toast.makeText(mContext, "NFC is not available", Toast.LENGTH_LONG).show();
            // Returning here leaves mPendingIntent, mFilters and mTechLists null; the other
            // methods check mAdapter first and so never touch them.
            return;
        }

        // Create message
        refreshMessage();

        // Create PendingIntent
        mPendingIntent = PendingIntent.getActivity(
            mContext, 0, new Intent(
                mContext, mContext.getClass()).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Intent filter
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // The wildcard data type lets the filter match NDEF messages of any MIME type; a malformed
        // type would only be logged.
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        // The pending intent targets this activity's own class with FLAG_ACTIVITY_SINGLE_TOP, so a
        // running instance receives the tag intent instead of a new one starting; it, these
        // filters and the Ndef tech list are what activate hands to foreground dispatch.
        mFilters = new IntentFilter[]{
                filter
        };

        mTechLists = new String[][]{
                new String[] {
                        Ndef.class.getName()
                }
        };
    }

    public void refreshMessage() {
        if (mAdapter != null) {
            // Registers the message for mContext only; each call replaces the previous message, so
            // later calls pick up the current value of Util.getSelfMacAddr().
            mAdapter.setNdefPushMessage(createNdefMessage(), mContext, new Activity[]{mContext});
        }
    }

    private NdefMessage createNdefMessage() {
        // Start Discovery
        Util.getWD().startDiscover();

        // Create record
        String text = Util.getSelfMacAddr();
        return new NdefMessage(new NdefRecord[] {
            createMimeRecord(MIME, text.getBytes(Charset.defaultCharset()))
        });
    }

    public void activate() {
        if (mAdapter != null) {
            // Gives this activity priority for matching NFC intents while it is in the foreground;
            // each call is meant to be paired with inactivate.
            mAdapter.enableForegroundDispatch(mContext, mPendingIntent, mFilters, mTechLists);
        }
    }

    public boolean procIntent(Intent intent) {
        boolean isAndroidBeam = false;
        // Returns true only for an NDEF_DISCOVERED intent carrying at least one message. The first
        // record of the first message is taken as the peer address and stored as the Wi-Fi Direct
        // target, which pushPeerlist connects to once peers are found.
        if(intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)){
            Parcelable[] parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (parcelables.length != 0) {
                // Catch the Android Beam parcel.
                NdefMessage msg = (NdefMessage) parcelables[0];
                String text = bytesToText(msg.getRecords()[0].getPayload());

                Util.debugLog("Catch the Android Beam. / " + text);
                Toast.makeText(mContext, "Beam : " + text, Toast.LENGTH_LONG).show();

                Util.getWD().setConnect(text);

                isAndroidBeam = true;
            }
        }
        return isAndroidBeam;
    }

    private String bytesToText(byte[] bytes){
        String text = null;
        try {
            text = new String(bytes, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Would return null if the charset were unsupported, but US-ASCII is a charset every Java
        // platform must provide.
        return text;
    }

    public void inactivate() {
        if (mAdapter != null) {
            mAdapter.disableForegroundDispatch(mContext);
        }
    }

    public NdefRecord createMimeRecord(String mimeType, byte[] payload) {
        // Thin wrapper over NdefRecord.createMime, used for the pushed record.
        return NdefRecord.createMime(mimeType, payload);
    }
}
