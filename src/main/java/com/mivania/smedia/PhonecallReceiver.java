package com.mivania.smedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the PHONE_STATE and NEW_OUTGOING_CALL broadcasts into call events. Register it for both
 * actions. The call state is kept per instance, so several receivers can follow the same calls.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    /**
     * Starting at IDLE makes a first IDLE broadcast do nothing.
     */
    private int m_lastState = TelephonyManager.CALL_STATE_IDLE;
    private Date m_callStartTime = null;
    private boolean m_isIncoming = false;
    private String m_savedNumber = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // NEW_OUTGOING_CALL only carries the number; the call starts with the OFFHOOK that follows.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            // The number is kept for the OFFHOOK broadcast that starts the outgoing call.
            m_savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }

        String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // May be null, e.g. when the caller's number is hidden.
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        int state;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_IDLE;
        } else {
            // Broadcasts with an unknown state leave the tracked state unchanged.
            return;
        }
        onCallStateChanged(context, state, number);
    }

    /**
     * RINGING starts an incoming call; OFFHOOK answers it, or starts an outgoing call when nothing
     * was ringing; IDLE ends the call, or reports it missed when it was still ringing.
     */
    private void onCallStateChanged(Context context, int state, String number) {
        // A state repeated in consecutive broadcasts is reported once.
        if (state == m_lastState) return;

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                m_isIncoming = true;
                m_callStartTime = new Date();
                m_savedNumber = number;
                onIncomingCallReceived(context, number, m_callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // OFFHOOK straight from IDLE is an outgoing call, with the number saved from
                // NEW_OUTGOING_CALL.
                if (m_lastState != TelephonyManager.CALL_STATE_RINGING) {
                    m_isIncoming = false;
                    m_callStartTime = new Date();
                    onOutgoingCallStarted(context, m_savedNumber, m_callStartTime);
                } else {
                    m_isIncoming = true;
                    m_callStartTime = new Date();
                    // Uses the number saved at RINGING, since the OFFHOOK broadcast may not carry
                    // one.
                    onIncomingCallAnswered(context, m_savedNumber, m_callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (m_lastState == TelephonyManager.CALL_STATE_RINGING) {
                    // A missed call keeps the time ringing began as its start.
                    onMissedCall(context, m_savedNumber, m_callStartTime);
                } else if (m_isIncoming) {
                    onIncomingCallEnded(context, m_savedNumber, m_callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, m_savedNumber, m_callStartTime, new Date());
                }
                break;
        }
        // Updated after the callbacks, which therefore run before the new state is recorded.
        m_lastState = state;
    }

    protected abstract void onIncomingCallReceived(Context ctx, String number, Date start);

    protected abstract void onIncomingCallAnswered(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);
}
