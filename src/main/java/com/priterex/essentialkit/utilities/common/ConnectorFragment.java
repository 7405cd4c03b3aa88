package com.priterex.essentialkit.utilities.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

/**
 * A fragment without a view that starts an intent for a result and hands the result on.
 */
public class ConnectorFragment extends Fragment
{
    private static final String TAG = "ConnectorFragment";
    private static final int REQUEST_CODE = 1;

    private Intent intent;
    private OnActivityResultListener listener;

    public interface OnActivityResultListener
    {
        void onActivityResult(int requestCode, Intent data);
    }

    public static void launchIntent(Intent intent, Activity activity, OnActivityResultListener listener)
    {
        ConnectorFragment fragment = new ConnectorFragment();
        fragment.intent     = intent;
        fragment.listener   = listener;
        // Kept across configuration changes, so that the result reaches the listener.
        fragment.setRetainInstance(true);
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        listener.onActivityResult(requestCode, data);
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
