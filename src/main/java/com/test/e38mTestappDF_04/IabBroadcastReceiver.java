package com.test.e38mTestappDF_04;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's purchase-update broadcasts and tells the listener of each one.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    /**
     * Told of every broadcast that this receiver gets.
     */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.receivedBroadcast();
    }
}
