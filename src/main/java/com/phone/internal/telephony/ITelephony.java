package com.phone.internal.telephony;

/**
 * The phone's telephony service, as CallReceiver reaches it through TelephonyManager's hidden
 * getITelephony.
 */
public interface ITelephony {

    boolean endCall();

    void silenceRinger();
}
