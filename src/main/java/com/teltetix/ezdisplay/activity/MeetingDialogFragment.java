/*
 * Shows a dialog with a meeting title field and the current date and time, and reports the outcome
 * to a listener set through setListener. Save writes the title and the shown time into the
 * caller's bundle and passes it to onSave. Cancel calls onCancel. Both buttons then dismiss the
 * dialog.
 */
package com.teltetix.ezdisplay.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.teltetix.ezcastpro.R;

import app.util2.DateUtils;

import java.util.Date;

public class MeetingDialogFragment extends DialogFragment {
    /**
     * Bundle supplied by setListener and filled on save; it must be set whenever a listener is,
     * since save writes into it without a check.
     */
    private Bundle resultBundle;
    private TextView editButton;
    private TextView cancelButton;
    private EditText titleField;
    private TextView datetimeView;

    public static MeetingDialogFragment newInstance() {
        MeetingDialogFragment frag = new MeetingDialogFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.eznote_dialog, null, false);
        // Captured once, so the time shown in the dialog and the time saved are the same instant.
        final Date now = new Date();
        editButton = (TextView) view.findViewById(R.id.textview_edit);
        cancelButton = (TextView) view.findViewById(R.id.textview_cancel);
        titleField = (EditText) view.findViewById(R.id.meeting_title);
        datetimeView = (TextView) view.findViewById(R.id.meeting_datetime);

        datetimeView.setText(DateUtils.formatDateTime(now));
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) {
                    // The keys contain spaces; readers of the bundle must use these exact strings.
                    resultBundle.putString("meeting title", titleField.getText().toString());
                    resultBundle.putSerializable("meeting datetime", now);
                    listener.onSave(resultBundle);
                }
                // Dismisses even without a listener, so the dialog closes on every click.
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });
        return view;
    }
    private MeetingDialogListener listener;
    public void setListener(MeetingDialogListener l, Bundle bundle) {
        listener = l;
        resultBundle = bundle;
    }

    public interface MeetingDialogListener {
        void onSave(Bundle bundle);
        void onCancel();
    }
}
