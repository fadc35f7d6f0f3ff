/*
 * Shows a non-cancelable dialog that signs the user in to the channel service and then adds the
 * item described by the fragment arguments. onCreateView places the sign-in WebView in the layout
 * and starts login, and the token from the login callback goes straight into an add request. Both
 * outcomes arrive on non-UI callbacks and are posted as messages to a handler built in onCreate.
 * That handler shows a toast, informs the completion listener and dismisses the dialog, with what
 * codes 1, 2 and 3 for added, add failed and login failed.
 */
package com.teltetix.iezvu.url.event.ezchannel;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.analytics.Analytics;

import com.teltetix.ezcastpro.R;

public class EZChannelLoginAddDialog extends DialogFragment {
    private EZChannelLogin.EZChannelLoginWebview webView;
    private RelativeLayout container;
    /**
     * Created in onCreate and set to null in onDestroy; results that come back after destruction
     * find it null and are dropped.
     */
    private Handler handler = null;
    private CompletionListener listener;

    /**
     * The bundle must hold the name plus the url, type and from values that EZChannelAdd reads.
     */
    private void addToChannel(String token, Bundle bundle) {
        final String name = bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.name");
        EZChannelAdd addService = new EZChannelAdd(getActivity());
        addService.setCallback(new EZChannelAdd.ResultCallback() {
            @Override
            public void onResult(EZChannelAdd.AddResult result) {
                switch (result) {
                    case SUCCESS:
                        Message message = new Message();
                        message.obj = name;
                        message.what = 1;
                        if (handler != null) {
                            handler.sendMessage(message);
                        }
                        break;
                    default:
                        message = new Message();
                        message.obj = name;
                        message.what = 2;
                        if (handler != null) {
                            handler.sendMessage(message);
                        }
                        break;
                }
            }
        }) ;
        addService.add(token, bundle);
    }

    private void startLogin(final Bundle arguments) {
        EZChannelLogin login = new EZChannelLogin(getActivity(),
                new EZChannelLogin.LoginCallback() {
                    @Override
                    public void onLoginSuccess(String token) {
                        addToChannel(token, arguments);
                    }

                    @Override
                    public void onLoginFailed() {
                        Message message = new Message();
                        message.what = 3;
                        if (handler != null) {
                            handler.sendMessage(message);
                        }
                    }
                }
        );
        // The WebView belongs to the login object and is added to this dialog's container so the
        // user signs in inside the dialog.
        webView = login.getWebView();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        container.addView(webView);
        login.login();
    }


    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler built without a Looper binds to the current thread's looper; onCreate runs on
        // the main thread, so handleMessage can show toasts and dismiss.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                String name;
                switch (message.what) {
                    case 1:
                        name = (String)message.obj;
                        Analytics.sendEvent("ezchannel", "add to channel", "from ezcast");
                        Toast.makeText(getActivity(), "Successfully added " + name + "to Channel", Toast.LENGTH_LONG).show();
                        if (listener != null) {
                            listener.onSuccess();
                        }
                        break;
                    case 2:
                        name = (String)message.obj;
                        Toast.makeText(getActivity(), "Failed to add " + name + "to Channel", Toast.LENGTH_LONG).show();
                        if (listener != null) {
                            listener.onFailed();
                        }
                        break;
                    case 3:
                        Toast.makeText(getActivity(), "Login Failed", Toast.LENGTH_LONG).show();
                        if (listener != null) {
                            listener.onFailed();
                        }
                        break;
                }
                // Every message, including an unknown code, ends the dialog.
                dismiss();
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        // Passed on to the login and add callbacks, so arguments must be set before the dialog is
        // shown.
        final Bundle arguments = getArguments();

        View view = inflater.inflate(R.layout.ezchannel_dialog, container);
        this.container = (RelativeLayout)view.findViewById(R.id.ezchannel_root);
        startLogin(arguments);

        // Requested before the view is returned, so it applies before the dialog's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The user can't back out of the login page; the handler's dismiss is how this class
        // closes the dialog.
        getDialog().setCancelable(false);
        return view;
    }

    @Override
    public void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    public interface CompletionListener {
        void onSuccess();
        void onFailed();
    }
}
