/*
 * Manual test screen for RadioService and the radio query layer. onStart starts and binds the
 * service, onStop unbinds it, and the bound Messenger carries play, stop, pause and stop-service
 * commands from the buttons. onCreate makes this activity the listener of a RadioAsyncHandler and
 * starts the radio-list query; when that query completes, onQueryComplete walks the categories in
 * RadioDataCache and logs each area and its radios. The other query helpers build different
 * parameter sets for the same handler, each under its own token.
 */
package com.sina.radio.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.sina.radio.R;
import com.sina.radio.data.Constants;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.model.Area;
import com.sina.radio.model.Radio;
import com.sina.radio.service.RadioAsyncHandler;
import com.sina.radio.service.RadioService;
import com.sina.radio.util.QueryParamsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class TestActivity extends Activity implements View.OnClickListener, RadioAsyncHandler.AsyncHandlerListener{
    
    private static final String TAG = "TestActivity";
    
    /**
     * Sets mService when the bind completes and clears it on disconnect; onClick sends nothing
     * while it is null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected...");
            mService = new Messenger(service);
        }
    };
    
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected.
     */
    private Messenger mService;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.bind).setOnClickListener(this);
        findViewById(R.id.stop_service).setOnClickListener(this);
        
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.sina.radio.ACTION_WAKEUP_ALARM");
        PendingIntent pi = PendingIntent.getBroadcast(TestActivity.this, 0, intent, 0);
        
        // The listener must be set before the first query starts, or onQueryComplete for TOKEN_GET_RADIOS
        // has nowhere to go.
        handler = new RadioAsyncHandler(this);
        handler.setAsyncHandlerListener(this);
        getRadios();
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Starting the service before binding keeps it running after unbindService in onStop. Only
        // the stop_service command (MSG_SERVICE_STOP) is meant to end it.
        Intent service = new Intent(this, RadioService.class);
        startService(service);
        // BIND_AUTO_CREATE creates the service if it is not already running; here startService has
        // just been called.
        bindService(service, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // Pairs with the bindService in onStart, so every start and stop of the activity binds and
        // unbinds once.
        unbindService(mConnection);
    }

    @Override
    public void onClick(View v) {
        // Stays null for the bind button and any other id without a case.
        Message msg = null;
        switch (v.getId()) {
            case R.id.play:
                // Obtained with no target; the service's Messenger delivers it, and the service
                // tells commands apart by the what code.
                msg = Message.obtain(null, RadioService.MSG_RADIO_PLAY);
                break;
            case R.id.stop:
                msg = Message.obtain(null, RadioService.MSG_RADIO_STOP);
                break;
            case R.id.pause:
                msg = Message.obtain(null, RadioService.MSG_RADIO_PAUSE);
                break;
            case R.id.stop_service:
                msg = Message.obtain(null, RadioService.MSG_SERVICE_STOP);
                break;
            default:
                break;
        }
        try {
            // buttons without a service command leave msg unset
            if (mService != null && msg != null) {
                mService.send(msg);
            }
        } catch (RemoteException e) {
            
            // A failed send is only printed; the button press has no other effect.
            e.printStackTrace();
        }
    }

    
    /**
     * Assigned in onCreate before the first query; each query helper calls it without a null
     * check.
     */
    RadioAsyncHandler handler;
    
    private void getRadiosBatch() {
        // The key/value pairs are flattened by getParams and passed to the handler in the Bundle
        // under "params".
        QueryParamsBuilder queryParams = new QueryParamsBuilder();
        queryParams.add("source", "YOUR_APP_KEY")
        .add("channels", "beijing_fm974");
        
        String[] params = queryParams.getParams();
        Bundle bundle = new Bundle();
        bundle.putStringArray("params", params);
        
        // Each query uses its own token so results can be told apart. onQueryComplete only
        // acts on TOKEN_GET_RADIOS.
        handler.startQuery(Constants.Query.TOKEN_GET_RADIO_BATCH, bundle);
    }
    
    /**
     * Asks for the radios of one city, under TOKEN_GET_RADIO_BY_CITY.
     */
    private void getRadiosByCity() {
        QueryParamsBuilder queryParams = new QueryParamsBuilder();
        queryParams.add("source", "YOUR_APP_KEY")
        .add("city", "beijing");
        
        String[] params = queryParams.getParams();
        Bundle bundle = new Bundle();
        bundle.putStringArray("params", params);
        
        handler.startQuery(Constants.Query.TOKEN_GET_RADIO_BY_CITY, bundle);
    }
    
    /**
     * Sends only the source key, so the query is not limited to a city or channel.
     */
    private void getRadios() {
        QueryParamsBuilder queryParams = new QueryParamsBuilder();
        queryParams.add("source", "YOUR_APP_KEY");
        
        String[] params = queryParams.getParams();
        Bundle bundle = new Bundle();
        bundle.putStringArray("params", params);
        
        handler.startQuery(Constants.Query.TOKEN_GET_RADIOS, bundle);
    }
    
    /**
     * Asks for the programs of one station, chosen by city and domain, with a "day" value of 3.
     */
    private void getPrograms() {
        QueryParamsBuilder queryParams = new QueryParamsBuilder();
        queryParams.add("source", "YOUR_APP_KEY")
        .add("city", "beijing").add("domain", "fm974").add("day", "3");
        
        String[] params = queryParams.getParams();
        Bundle bundle = new Bundle();
        bundle.putStringArray("params", params);
        
        handler.startQuery(Constants.Query.TOKEN_GET_PROGRAMS, bundle);
    }

    @Override
    public void onQueryComplete(int token, Object result) {
        // Only the radio-list token is handled; every other token is ignored.
        switch (token) {
            case Constants.Query.TOKEN_GET_RADIOS:
                RadioDataCache cache = RadioDataCache.getInstance();
                // Reads the RadioDataCache singleton, not the result argument; each category name
                // maps to an integer pid.
                HashMap<String, Integer> categories = cache.getCategory();
                Set<String> keys = categories.keySet();
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Log.i(TAG, "category=" + key);
                    int pid = categories.get(key).intValue();
                    // The normal category is not one area: it expands into the list of normal area
                    // ids, and each of those is looked up and logged.
                    if (pid == Constants.CATEGORY_NORMAL_PID) {
                        LinkedList<Integer> ids = cache.getNormalAreaIds();
                        Iterator<Integer> idIterator = ids.iterator();
                        while (idIterator.hasNext()) {
                            int id = idIterator.next();
                            Area area = cache.getSpecArea(id);
                            if (area != null) Log.i(TAG, area.toString());
                        }
                    } else {
                        // Any other pid is used directly as an area id, and the radios stored
                        // under that id are logged after the area.
                        Area area = cache.getSpecArea(pid);
                        if (area != null) Log.i(TAG, area.toString());
                        ArrayList<Radio> radios = cache.getSpecRadios(pid);
                        for (Radio radio : radios) {
                            Log.i(TAG, radio.toString());
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Insert, update and delete results are not used on this screen, so these callbacks are empty.
     */
    @Override
    public void onInsertComplete(int token, Object cookie, int result) {
    }

    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {
    }

    @Override
    public void onDeleteComplete(int token, Object result) {
    }
}
