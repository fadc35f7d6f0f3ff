/*
 * Scans for Wi-Fi networks and lists them for the user, reporting the tapped one to a
 * WifiSelectListener. onCreate turns Wi-Fi on if needed and starts a scan; the broadcast receiver,
 * registered only between onResume and onPause, feeds each batch of results, strongest first, into
 * WifiListAdapter, which filters by the security types passed in the arguments. The listener is
 * normally set by setListener before the fragment is added and is captured by the adapter when the
 * view is created.
 */
package app.ui.wifisetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.app.Application;

import app.setup.ScreenFragment;
import app.widget.DividerDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiListFragment extends BaseFragment implements ScreenFragment{
    private WifiListAdapter adapter;
    private WifiManager wifiManager;
    private WifiSelectListener listener;

    public interface WifiSelectListener{
        void onWifiSelected(ScanResult ap);
    }

    private final BroadcastReceiver scanReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each scan-results broadcast ends the progress shown in onCreateView, even when no
            // results came.
            hideProgress();
            List<ScanResult> results = wifiManager.getScanResults();
            if(results.size()>0) {
                Collections.sort(results, new Comparator<ScanResult>() {
                    @Override
                    public int compare(ScanResult o, ScanResult t1) {
                        // Descending by level: for -70 and -40, compare(-70, -40) returns -40 -
                        // (-70) = 30, so -40 sorts first. Since the adapter only appends unseen
                        // entries, this order holds within each batch, not across the whole list.
                        return  t1.level- o.level;
                    }
                });
                adapter.addResults(results);
            }
        }
    };

    private void registerScanReceiver() {
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        getActivity().registerReceiver(scanReceiver, intentFilter);
    }


    private void unregisterScanReceiver() {
        // Matches registerScanReceiver in onResume; unregistering a receiver that was never
        // registered throws, so the two must stay paired.
        getActivity().unregisterReceiver(scanReceiver);
    }

    /**
     * Must be called before the view is created, because onCreateView hands the current listener
     * to the adapter.
     */
    public void setListener(WifiSelectListener listener){
        this.listener= listener;
    }
    public WifiListFragment(){
    }
    /**
     * The arguments keep the caller's list by reference, so it stays shared until the fragment is
     * recreated.
     */
    public WifiListFragment(ArrayList securityTypes){
        Bundle args = new Bundle();
        args.putStringArrayList("securityTypes", securityTypes);
        setArguments(args);
    }
    @Override
    public void updateTitle() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Wifi");
    }
    private ArrayList<String> securityTypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        securityTypes = getArguments().getStringArrayList("securityTypes");
        // A list the system recreated has lost its listener; the connect screen it was opened from
        // is the one.
        if (listener == null) {
            listener = (WifiSelectListener) getParentFragmentManager().findFragmentByTag(WifiConnectFragment.class.getSimpleName());
        }
        wifiManager = (WifiManager) Application.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // If Wi-Fi is off it is switched on with a toast, then a scan is requested; results come
        // back only through the broadcast receiver.
        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(Application.getInstance(), "wifi is disabled..making it enabled",Toast.LENGTH_LONG).show();
            wifiManager.setWifiEnabled(true);
        }
        wifiManager.startScan();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_wifi_list,container,false);

        RecyclerView recyclerView=(RecyclerView)view.findViewById(R.id.rv_wifilist);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerDecoration dividerDecoration = new DividerDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerDecoration.setColor(Color.GRAY);
        recyclerView.addItemDecoration(dividerDecoration);
        showProgress();



        // onCreate has already run, so listener and securityTypes are set by the time the adapter
        // takes them.
        recyclerView.setAdapter(adapter = new WifiListAdapter(listener,securityTypes));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterScanReceiver();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Calls BaseFragment's version, which clears the menu, so this screen shows no menu items.
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
        registerScanReceiver();
    }
}
