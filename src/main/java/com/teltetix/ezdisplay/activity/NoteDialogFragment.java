/*
 * Shows a dialog that asks for a meeting title and location, with the time taken when the view is
 * built. setListener supplies both the callback and the bundle that the save path writes into.
 * Tapping edit puts the title, the timestamp and the location into that bundle, hands it to
 * onSave, then dismisses the dialog. Cancel calls onCancel and dismisses. With no listener set,
 * either button only dismisses.
 */
package com.teltetix.ezdisplay.activity;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.utils.IsoDateUtils;

import java.util.Date;

public class NoteDialogFragment extends DialogFragment {
    private EditText locationInput;
    private EditText titleInput;
    private TextView datetimeView;
    private TextView editButton;
    private TextView cancelButton;
    private NoteDialogListener listener;
    /**
     * The caller's bundle, filled in place on save rather than replaced by a new one.
     */
    private Bundle extras;

    public static NoteDialogFragment newInstance() {
        NoteDialogFragment f = new NoteDialogFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated through the activity's inflater instead of the one passed in, and not attached
        // to container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.eznote_dialog, null, false);
        // Taken once per view creation, so the time shown and the saved timestamp are the same
        // instant, however long the user waits before saving.
        final Date now = new Date();
        editButton = (TextView)view.findViewById(R.id.textview_edit);
        cancelButton = (TextView)view.findViewById(R.id.textview_cancel);
        titleInput = (EditText)view.findViewById(R.id.meeting_title);
        datetimeView = (TextView)view.findViewById(R.id.meeting_datetime);
        datetimeView.setText(IsoDateUtils.formatLocalDateTime(now));
        locationInput = (EditText)view.findViewById(R.id.meeting_location);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    extras.putString("meeting title", titleInput.getText().toString());
                    // Stored as a Serializable Date, so readers must fetch it with getSerializable
                    // and cast it.
                    extras.putSerializable("meeting datetime", now);
                    extras.putString("meeting location", locationInput.getText().toString());
                    listener.onSave(extras);
                }
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCancel();
                dismiss();
            }
        });
        return view;
    }

    /**
     * Both values are kept only in fields and not in the arguments bundle, so a recreated fragment
     * starts without them.
     */
    public void setListener(NoteDialogListener listener, Bundle extras) {
        this.listener = listener;
        this.extras = extras;
    }

    public interface NoteDialogListener {
        void onSave(Bundle extras);
        void onCancel();
    }
}
