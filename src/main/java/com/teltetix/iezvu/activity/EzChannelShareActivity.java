package com.teltetix.iezvu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.StartUpActivity;
import com.teltetix.iezvu.url.event.ezchannel.EZChannelHelper;

public class EzChannelShareActivity extends AppCompatActivity {

    /**
     * One row of the chooser: ArrayAdapter shows the label through toString, and iconRes is drawn
     * to the left of the text. The constructor unboxes an Integer, so iconRes must not be null.
     */
    public static class ShareOption {
        public final String label;
        public final int iconRes;

        public ShareOption(String label, Integer iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The array order sets the dialog indices: 0 opens StartUpActivity and 1 adds to EZChannel.
     */
    private final ShareOption[] shareOptions = new ShareOption[] {
            new ShareOption("Open in Web Browser", R.drawable.ic_ezcast),
            new ShareOption("Add to EZChannel", R.drawable.ic_ezchannel)
    };

    /**
     * Accepts only ACTION_SEND with type exactly "text/plain" and an EXTRA_TEXT that contains a
     * scheme; any other intent shows a toast and calls finish().
     */
    private void validateIncomingIntent() {
        boolean isValid = false;
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
                String message = intent.getStringExtra(Intent.EXTRA_TEXT);
                isValid = message != null && isHttpUrl(message);
            }
        }

        if (!isValid) {
            Toast.makeText(this, "Invalid url", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private String getSchemePrefix(String text) {
        String urlPrefix = "";
        if (text.contains("http://")) {
            urlPrefix = "http://";
        } else if (text.contains("https://")) {
            urlPrefix = "https://";
        }

        return urlPrefix;

    }

    /**
     * Same lookup as getSchemePrefix, except it returns defaultScheme when neither scheme is
     * found; extractUrl passes empty text, so the results match there.
     */
    private String pickScheme(String text, String defaultScheme) {
        String urlPrefix = defaultScheme;
        if (text.contains("http://")) {
            urlPrefix = "http://";
        } else if (text.contains("https://")) {
            urlPrefix = "https://";
        }

        return urlPrefix;

    }

    /**
     * Does nothing, and does not finish, unless the intent is ACTION_SEND with type text/plain.
     * The source defaults to "app" and the type to "html" unless the intent carries the matching
     * extras.
     */
    private void openAddToEzChannel() {
        EZChannelHelper evCh = new EZChannelHelper(this);

        final Bundle addTo = new Bundle();

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String textToBeShared = intent.getStringExtra(Intent.EXTRA_TEXT);
                String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                if (subject == null) {
                    subject = "";
                }
                String url = extractUrl(textToBeShared);
                String name = extractName(textToBeShared, subject);
                String from = "app";
                String type2 = "html";
                if (intent.hasExtra("actions.micro.ezchannel.share.EZCHANNEL_SOURCE_FROM_BUNDLE_KEY")) {
                    from = intent.getStringExtra("actions.micro.ezchannel.share.EZCHANNEL_SOURCE_FROM_BUNDLE_KEY");
                }

                if (intent.hasExtra("actions.micro.ezchannel.share.EZCHANNEL_SOURCE_TYPE_BUNDLE_KEY")) {
                    type2 = intent.getStringExtra("actions.micro.ezchannel.share.EZCHANNEL_SOURCE_TYPE_BUNDLE_KEY");
                }

                addTo.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.url", url);
                addTo.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.name", name);
                addTo.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.from", from);
                addTo.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.type", type2);
                // Both outcomes close the activity, so the share screen ends once EZChannelHelper
                // reports back.
                evCh.setListener(new EZChannelHelper.AddResultListener() {
                    @Override
                    public void onFailed() {
                        EzChannelShareActivity.this.finish();
                    }

                    @Override
                    public void onSucceeded() {
                        EzChannelShareActivity.this.finish();
                    }
                });
                evCh.addEntry(addTo);
            }
        }

    }

    private boolean isHttpUrl(String text) {
        String urlPrefix = getSchemePrefix(text);
        return urlPrefix.contains("http");
    }

    private String extractName(String text, String subject) {
        // Text before the URL is the name; a leading URL falls back to the subject.
        String urlPrefix = getSchemePrefix(text);
        int urlStartIndex = text.indexOf(urlPrefix);
        int textLength = text.length();
        String extractedName;
        if (urlStartIndex == -1 || urlStartIndex >= textLength) {
            extractedName = "";
        } else if (urlStartIndex == 0) {
            if (subject != null && !subject.isEmpty()) {
                extractedName = subject;
            } else {
                extractedName = text;
            }
        } else {
            extractedName = text.substring(0, urlStartIndex - 1);
        }

        return extractedName;
    }

    private String extractUrl(String text) {
        String urlPrefix = pickScheme(text, "");
        int urlStartIndex = text.indexOf(urlPrefix);
        int textLength = text.length();
        String extractedUrl;
        if (urlStartIndex == -1 || urlStartIndex >= textLength) {
            extractedUrl = "";
        } else if (urlStartIndex == 0) {
            extractedUrl = text;
        } else {
            extractedUrl = text.substring(urlStartIndex, textLength);
        }

        return extractedUrl;

    }

    private void showShareChooser() {
        // Rows are drawn black, with the option icon on the left. The icon gap is 5dp turned into
        // pixels and rounded: at density 2.0, 5*2+0.5=10.5, which becomes 10 px.
        ListAdapter adapter = new ArrayAdapter<ShareOption>(this, android.R.layout.select_dialog_item, android.R.id.text1, shareOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setTextColor(Color.BLACK);
                tv.setCompoundDrawablesWithIntrinsicBounds(shareOptions[position].iconRes, 0, 0, 0);
                int dp5 = (int) (5f * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);
                return v;
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogStyle)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Each choice leads to a path that finishes the activity itself:
                        // launchStartUp directly, and openAddToEzChannel through its result
                        // listener.
                        switch (i) {
                            case 0:
                                launchStartUp();
                                break;
                            case 1:
                                openAddToEzChannel();
                                break;
                        }
                    }
                })
                .create();

        // Back or an outside tap cancels the dialog; finishing here keeps the activity from
        // staying open with nothing on screen.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                EzChannelShareActivity.this.finish();
            }
        });

        dialog.show();

    }

    /**
     * FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK starts StartUpActivity as the only activity in a new
     * task, and the original share intent travels inside it as the "web shared bundle" extra.
     */
    public void launchStartUp() {
        Intent i = new Intent();
        i.setClass(this, StartUpActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("web shared bundle", this.getIntent());
        startActivity(i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Validation runs before the source extra is read; an invalid share has already shown its
        // toast and called finish().
        validateIncomingIntent();

        String from = "";

        Intent intent = getIntent();
        if (intent.hasExtra("actions.micro.ezchannel.share.EZCHANNEL_SOURCE_FROM_BUNDLE_KEY")) {
            from = intent.getStringExtra("actions.micro.ezchannel.share.EZCHANNEL_SOURCE_FROM_BUNDLE_KEY");
        }

        // Shares tagged as coming from "app" skip the chooser and go straight to adding the entry.
        if (from.equals("app")) {
            openAddToEzChannel();
        } else {
            showShareChooser();
        }
    }
}
