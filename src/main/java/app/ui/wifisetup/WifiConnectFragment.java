/*
 * Collects a Wi-Fi network and password and hands them to the shared ConnectionManager for the
 * Bluetooth device set in onCreate, exchanging JSON-RPC 2.0 messages with it. Construction
 * registers request and notification handlers on that manager, and the session starts 100 ms after
 * the view is created. The device's notifications drive the screen: a supported-type list replaces
 * securityTypes and ends the initial progress, and a connection result either opens
 * BluetoothConnectedFragment or shows the failure alert. A one-minute timeout covers an attempt
 * that gets no result, and the network is preselected from the phone's current Wi-Fi or chosen
 * through WifiListFragment.
 */
package app.ui.wifisetup;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.bluetooth.ConnectionManager;
import app.common.DialogUtils;
import app.common.NetworkChecker;
import app.setup.ResponseListener;
import app.setup.ScreenFragment;
import app.util.Logger;
import com.teltetix.ezcastpro.R;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.thetransactioncompany.jsonrpc2.server.NotificationHandler;
import com.thetransactioncompany.jsonrpc2.server.RequestHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WifiConnectFragment extends BaseFragment implements ScreenFragment, WifiListFragment.WifiSelectListener{
    private ScanResult selectedNetwork;
    private EditText passwordInput;
    /**
     * Tracks which of the two input types togglePasswordVisibility last applied; false means
     * masked.
     */
    private boolean passwordVisible =false;
    private ImageView passwordToggle;
    private TextView ssidText;
    private Button connectButton;
    private TextView switchWifiView;
    /**
     * Bound to the main looper, so the delayed session start and the timeout both run on the UI
     * thread.
     */
    private Handler handler= new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    private static final String TAG = WifiConnectFragment.class.getSimpleName();


    public WifiConnectFragment() {
        // Runs on every construction, including the system's re-creation. securityTypes is already
        // an empty list here because field initializers run before the constructor body, even
        // though the field is declared further down.
        loadDefaultSecurityTypes();
        registerHandlers();
    }

    public WifiConnectFragment(BluetoothDevice device) {
        // Delegates first so defaults and handlers are set up exactly as for the empty
        // constructor.
        this();
        Bundle args = new Bundle();
        args.putParcelable("device", device);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = getArguments().getParcelable("device");
        // A screen restored in a new process tells the shared manager again which receiver its
        // session opens.
        ConnectionManager.getInstance().setDevice(device);
    }

    @Override
    public void updateTitle() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(device.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_bluetooth_wifi_connect, container, false);

        bindViews(view);
        // The progress shown here is hidden when the device sends query_supported_wifi_type.
        showProgress();
        detectCurrentNetwork();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startServiceSession();
            }
        }, 100);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

    @Override
    public void onDestroy() {
        // Removes a pending timeout so onPairingTimeout cannot run after the fragment is
        // destroyed.
        handler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }

    private Runnable timeoutTask= new Runnable() {
        @Override
        public void run() {
            onPairingTimeout();
        }
    };

    private void onPairingTimeout() {

        // Also the path for a connection_failed notification, which is why it removes the timeout
        // itself: a failure reported before the minute is up must not later show the alert a
        // second time.
        handler.removeCallbacks(timeoutTask);
        hideProgress();
        showAlert(getString(R.string.text_pairing_unsuccessful), getString(R.string.text_reenter_passed));
    }

    private void showConnectedScreen() {
        handler.removeCallbacks(timeoutTask);
        hideProgress();
        BluetoothConnectedFragment adminFragment = new BluetoothConnectedFragment(device);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.main_container, adminFragment, BluetoothConnectedFragment.class.getSimpleName());
        ft.addToBackStack(null);
        // commitAllowingStateLoss lets the transaction go through even if the activity has already
        // saved its state, as can happen when the result notification arrives while paused.
        ft.commitAllowingStateLoss();
    }

    private void submitCredentials() {

        // Without a chosen network nothing is sent and the failure alert is shown instead.
        if (selectedNetwork != null) {
            showProgress();
            ConnectionManager.getInstance().connectToNetwork(selectedNetwork, passwordInput.getText().toString());
            // Removing before posting keeps at most one timeout pending: pressing connect again
            // restarts the full 60 * 1000 ms, one minute, from the new press.
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask,60 * 1000L);
        } else {
            showAlert(getString(R.string.text_pairing_unsuccessful), getString(R.string.text_reenter_passed));
        }
    }

    private ArrayList<String> securityTypes =new ArrayList<>();

    /**
     * Fallback list used before the device reports its own types and whenever it reports none.
     */
    private void loadDefaultSecurityTypes(){
        securityTypes.clear();
        securityTypes.add("WPA");
        securityTypes.add("WPA2");
        securityTypes.add("OPEN");
    }

    private void detectCurrentNetwork() {
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final List<ScanResult> results = wifiManager.getScanResults();
        // The connected SSID is passed through NetworkChecker.stripQuotes before it is compared
        // with the scan entries.
        String ssid=NetworkChecker.stripQuotes(wifiManager.getConnectionInfo().getSSID());
        if(ssid==null)return;
        if(results!=null){
            // Uses the cached scan results without starting a scan; when several entries share the
            // SSID, the loop has no break, so the last one wins.
            for(ScanResult sc:results){
                if(ssid.equals(sc.SSID)){
                    selectedNetwork=sc;
                    showSelectedSsid();
                }
            }
        }
    }

    private void startServiceSession(){
        ConnectionManager.getInstance().startSession();

    }

    private void stopServiceSession(){
        ConnectionManager.getInstance().stopSession();

    }

    private void registerHandlers() {
        ConnectionManager.getInstance().initialize();
        ConnectionManager.getInstance().addRequestHandler(new RequestHandler(){

            @Override
            public String[] handledRequests() {
                // Of the four handled requests, connect_network and add_network are answered with
                // result 0 and the request's ID; the two query methods return null.
                return new String[]{"query_internet_status","query_supported_wifi_type","connect_network","add_network"};
            }

            @Override
            public JSONRPC2Response process(JSONRPC2Request req, MessageContext ctx) {
                Logger.log(TAG, "method " + req.getMethod());
                if(req.getMethod().equals("query_internet_status"))return null;
                if(req.getMethod().equals("query_supported_wifi_type"))return null;
                if(req.getMethod().equals("connect_network")){
                    return new JSONRPC2Response(0,req.getID());
                }
                if(req.getMethod().equals("add_network")){
                    return new JSONRPC2Response(0,req.getID());
                }

                // Reached for any other method name, answering with the standard method-not-found
                // error.
                return new JSONRPC2Response( JSONRPC2Error.METHOD_NOT_FOUND,req.getID());
            }
        });
        ConnectionManager.getInstance().addNotificationHandler(new NotificationHandler(){

            @Override
            public String[] handledNotifications() {
                return new String[]{"query_internet_status","query_supported_wifi_type","connection_result"};
            }

            @Override
            public void process(JSONRPC2Notification notification, MessageContext ctx) {
                Logger.log(TAG," got notification " + notification.toString());
                if(notification.getMethod().equals("query_internet_status")){
                    // The reported state is only logged; this notification then ends the session
                    // through the shared manager.
                    String result=((String)notification.getNamedParams().get("result"));
                    Logger.log(TAG, "Connected state " + result);
                    stopServiceSession();
                }else if(notification.getMethod().equals("query_supported_wifi_type")){

                    hideProgress();
                    // Clears and refills the same list object rather than replacing it, each param
                    // converted with toString; with no params the three defaults come back.
                    List<Object> res= notification.getPositionalParams();
                    if(res!=null){
                        securityTypes.clear();
                        for(Object o:res){
                            securityTypes.add(o.toString());
                        }
                    }else {
                        loadDefaultSecurityTypes();
                    }
                }else if(notification.getMethod().equals("connection_result")){
                    String result=(String)notification.getNamedParams().get("result");
                    // Any other result string is ignored, leaving the timeout to end the wait.
                    if(result.equals("connection_succeeded")){
                        showConnectedScreen();
                    }else if(result.equals("connection_failed")){
                        onPairingTimeout();
                    }
                }
            }
        });
        ConnectionManager.getInstance().setResponseListener(new ResponseListener(){

            @Override
            public void onResponse(JSONRPC2Response resp, HashMap<Object, String> reqs) {
                // Finds which request a response answers by its ID in reqs; responses with no
                // recorded request are dropped, the others only logged.
                String method= reqs.get(resp.getID());
                if(method==null)return;

                Logger.log(TAG, "response method " + method + " resp " + resp );
            }
        });
    }

    @Override
    public void onWifiSelected(ScanResult ap) {
        // Pops the WifiListFragment that switchWifiView pushed, returning to this screen before
        // showing the choice.
        getActivity().getSupportFragmentManager().popBackStack();
        selectedNetwork = ap;
        ssidText.setText(selectedNetwork.SSID);
    }

    private void bindViews(View v) {
        ssidText = (TextView) v.findViewById(R.id.tv_wifi_ssid);
        switchWifiView = (TextView) v.findViewById(R.id.tv_switch_wifi);
        passwordInput = (EditText) v.findViewById(R.id.wifi_password_input);
        connectButton = (Button) v.findViewById(R.id.btn_connect_wifi);
        passwordToggle = (ImageView) v.findViewById(R.id.toggle_password_view);

        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePasswordVisibility();
            }
        });

        switchWifiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list shows only networks whose security type is in securityTypes, and
                // reports the choice back through onWifiSelected.
                WifiListFragment listFragment = new WifiListFragment(securityTypes);
                listFragment.setListener(WifiConnectFragment.this);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.main_container, listFragment, WifiListFragment.class.getSimpleName());
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        });
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCredentials();
            }
        });
    }

    private void showAlert(final String title, final String message) {
        // Skipped while the activity is finishing; runOnUiThread lets notification handlers call
        // this from any thread.
        if (!getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showAlertDialog(getActivity(), title, message);
                }
            });

        }
    }



    private void togglePasswordVisibility(){
        passwordVisible =!passwordVisible;
        if(passwordVisible){

            // Visible mode uses the visible-password variation with no suggestions; hidden mode
            // goes back to the masked password variation, each with its matching eye icon.
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordToggle.setImageResource(R.drawable.ic_action_eye_open);
        }else{
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordToggle.setImageResource(R.drawable.ic_action_eye_closed);

        }
        // Changing the input type can move the cursor, so it is put back at the end of the typed
        // text.
        passwordInput.setSelection(passwordInput.getText().length());
    }

    private void showSelectedSsid() {
        ssidText.setText(selectedNetwork.SSID);
    }

}
