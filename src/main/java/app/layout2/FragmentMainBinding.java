/*
 * Binds the fragment_main layout to typed fields. inflate builds the view tree and passes its root
 * to bind. bind looks up 35 required child views one after another and stops at the first one it
 * cannot find, throwing with that view's resource name. Otherwise it hands all 35 views to the
 * private constructor, which fills the public final fields. getRoot returns the ConstraintLayout
 * root for use as the fragment's view. Nothing changes after construction, so each binding belongs
 * to exactly one inflated tree.
 */
package app.layout2;

import androidx.viewbinding.ViewBindings;

import com.teltetix.ezcastpro.R;

/**
 * Every field is final and is assigned once in the constructor; callers read them directly.
 */
public final class FragmentMainBinding {
    /**
     * Kept private and exposed through getRoot, so the root's declared type stays ConstraintLayout
     * for callers.
     */
    @androidx.annotation.NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootView;

    @androidx.annotation.NonNull
    public final android.widget.RelativeLayout bottomLayout;

    @androidx.annotation.NonNull
    public final android.widget.ImageView addDeviceIcon;

    @androidx.annotation.NonNull
    public final android.widget.ImageView bottomLeftIcon;

    @androidx.annotation.NonNull
    public final android.widget.ImageView bottomRightIcon;

    @androidx.annotation.NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout cameraLayout;

    @androidx.annotation.NonNull
    public final android.widget.ImageView deviceSettingIcon;

    @androidx.annotation.NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout eznoteLayout;

    @androidx.annotation.NonNull
    public final android.widget.RelativeLayout hostnameLayout;

    @androidx.annotation.NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout mainPlaceLayout;

    @androidx.annotation.NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout mediaLayout;

    @androidx.annotation.NonNull
    public final android.widget.ImageView microphoneIcon;

    @androidx.annotation.NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout screenCastLayout;

    @androidx.annotation.NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout screenCastConfigLayout;

    @androidx.annotation.NonNull
    public final android.widget.ImageView searchDeviceIcon;

    @androidx.annotation.NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout stopScreenCastLayout;

    @androidx.annotation.NonNull
    public final android.widget.ImageView topLeftIcon;

    @androidx.annotation.NonNull
    public final android.widget.ImageView topRightIcon;

    /**
     * These are appcompat switches, so the layout must declare that class or a subclass under the
     * matching ids. Otherwise bind fails with a ClassCastException.
     */
    @androidx.annotation.NonNull
    public final androidx.appcompat.widget.SwitchCompat btAudioSwitch;

    @androidx.annotation.NonNull
    public final android.widget.TextView castingToText;

    @androidx.annotation.NonNull
    public final androidx.appcompat.widget.SwitchCompat ezmirrorSwitch;

    @androidx.annotation.NonNull
    public final android.widget.TextView ezmirrorHintText;

    /**
     * A LinearLayout here, and it uses the same id as the toolbar in the device search layout.
     * Each binding searches only its own root, so the two never collide.
     */
    @androidx.annotation.NonNull
    public final android.widget.LinearLayout toolbar;

    @androidx.annotation.NonNull
    public final android.widget.TextView hostNameText;

    @androidx.annotation.NonNull
    public final android.widget.TextView meetingMinText;

    /**
     * The constructor takes 36 positional arguments: the root plus one per lookup in bind.
     * Eighteen are ImageViews, seven are ConstraintLayouts besides the root, and six are
     * TextViews. Java accepts two same-typed arguments in swapped order, so the call in bind must
     * match this order exactly.
     */
    private FragmentMainBinding(@androidx.annotation.NonNull androidx.constraintlayout.widget.ConstraintLayout rootView,
            @androidx.annotation.NonNull android.widget.RelativeLayout bottomLayout,
            @androidx.annotation.NonNull android.widget.ImageView rackIcon,
            @androidx.annotation.NonNull android.widget.ImageView addDeviceIcon,
            @androidx.annotation.NonNull android.widget.ImageView bottomLeftIcon,
            @androidx.annotation.NonNull android.widget.ImageView bottomRightIcon,
            @androidx.annotation.NonNull android.widget.ImageView cameraIcon,
            @androidx.annotation.NonNull android.widget.ImageView deviceSettingIcon,
            @androidx.annotation.NonNull android.widget.ImageView eznoteIcon,
            @androidx.annotation.NonNull android.widget.ImageView mainPageIcon,
            @androidx.annotation.NonNull android.widget.ImageView mediaIcon,
            @androidx.annotation.NonNull android.widget.ImageView microphoneIcon,
            @androidx.annotation.NonNull android.widget.ImageView monitorIcon,
            @androidx.annotation.NonNull android.widget.ImageView screenMirroringIcon,
            @androidx.annotation.NonNull android.widget.ImageView searchDeviceIcon,
            @androidx.annotation.NonNull android.widget.ImageView shownNameIcon,
            @androidx.annotation.NonNull android.widget.ImageView stopMirroringIcon,
            @androidx.annotation.NonNull android.widget.ImageView topLeftIcon,
            @androidx.annotation.NonNull android.widget.ImageView topRightIcon,
            @androidx.annotation.NonNull androidx.constraintlayout.widget.ConstraintLayout cameraLayout,
            @androidx.annotation.NonNull androidx.constraintlayout.widget.ConstraintLayout eznoteLayout,
            @androidx.annotation.NonNull android.widget.RelativeLayout hostnameLayout,
            @androidx.annotation.NonNull androidx.constraintlayout.widget.ConstraintLayout mediaLayout,
            @androidx.annotation.NonNull androidx.constraintlayout.widget.ConstraintLayout screenCastLayout,
            @androidx.annotation.NonNull androidx.constraintlayout.widget.ConstraintLayout screenCastConfigLayout,
            @androidx.annotation.NonNull androidx.constraintlayout.widget.ConstraintLayout stopScreenCastLayout,
            @androidx.annotation.NonNull androidx.constraintlayout.widget.ConstraintLayout mainPlaceLayout,
            @androidx.annotation.NonNull android.widget.TextView meetingMinText,
            @androidx.annotation.NonNull androidx.appcompat.widget.SwitchCompat btAudioSwitch,
            @androidx.annotation.NonNull androidx.appcompat.widget.SwitchCompat ezmirrorSwitch,
            @androidx.annotation.NonNull android.widget.LinearLayout toolbar,
            @androidx.annotation.NonNull android.widget.TextView castingToText,
            @androidx.annotation.NonNull android.widget.TextView conferenceControlText,
            @androidx.annotation.NonNull android.widget.TextView ezmirrorHintText,
            @androidx.annotation.NonNull android.widget.TextView hostNameText,
            @androidx.annotation.NonNull android.widget.TextView microphoneStatusText) {
        // Java rejects a constructor that leaves a final field unassigned, so a new field must be
        // added both here and in the parameter list.
        this.rootView = rootView;
        this.bottomLayout = bottomLayout;
        this.addDeviceIcon = addDeviceIcon;
        this.bottomLeftIcon = bottomLeftIcon;
        this.bottomRightIcon = bottomRightIcon;
        this.deviceSettingIcon = deviceSettingIcon;
        this.microphoneIcon = microphoneIcon;
        this.searchDeviceIcon = searchDeviceIcon;
        this.topLeftIcon = topLeftIcon;
        this.topRightIcon = topRightIcon;
        this.cameraLayout = cameraLayout;
        this.eznoteLayout = eznoteLayout;
        this.hostnameLayout = hostnameLayout;
        this.mediaLayout = mediaLayout;
        this.screenCastLayout = screenCastLayout;
        this.screenCastConfigLayout = screenCastConfigLayout;
        this.stopScreenCastLayout = stopScreenCastLayout;
        this.mainPlaceLayout = mainPlaceLayout;
        this.meetingMinText = meetingMinText;
        this.btAudioSwitch = btAudioSwitch;
        this.ezmirrorSwitch = ezmirrorSwitch;
        this.toolbar = toolbar;
        this.castingToText = castingToText;
        this.ezmirrorHintText = ezmirrorHintText;
        this.hostNameText = hostNameText;
    }

    @androidx.annotation.NonNull
    public androidx.constraintlayout.widget.ConstraintLayout getRoot() {
        return rootView;
    }

    @androidx.annotation.NonNull
    public static FragmentMainBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater,
            @androidx.annotation.Nullable android.view.ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching, so the parent's layout parameters are applied, and then
        // attaches by hand. With attachToParent true, parent must be non-null, since addView is
        // called on it.
        android.view.View root = inflater.inflate(R.layout.fragment_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attaching, so when a view is missing the exception is thrown with
        // the root already added to parent.
        return bind(root);
    }

    @androidx.annotation.NonNull
    public static FragmentMainBinding bind(@androidx.annotation.NonNull android.view.View rootView) {
        // Holds the resource id of the lookup in progress, which the code after the block turns
        // into the error message.
        int id;
        // Labeled block: every null check breaks straight out to the throw below. For example, if
        // layout_media is missing, id holds R.id.layout_media at the break. The remaining lookups
        // are skipped, and the message names layout_media even if later views are missing too.
        missingId: {
            id = R.id.bottom;
            // findChildViewById searches the children of rootView and their descendants. A view
            // with this id but of another class throws ClassCastException at this assignment
            // instead of reaching the null check.
            android.widget.RelativeLayout bottomLayout = ViewBindings.findChildViewById(rootView,
                    R.id.bottom);
            if (bottomLayout == null) {
                break missingId;
            }

            // Each id assignment and the lookup after it must name the same constant; otherwise
            // the error message reports the wrong view. Renaming an id in the layout means
            // changing both.
            id = R.id.ic_rack;
            android.widget.ImageView rackIcon = ViewBindings.findChildViewById(rootView, R.id.ic_rack);
            if (rackIcon == null) {
                break missingId;
            }

            id = R.id.iv_add_device;
            android.widget.ImageView addDeviceIcon = ViewBindings.findChildViewById(rootView, R.id.iv_add_device);
            if (addDeviceIcon == null) {
                break missingId;
            }

            id = R.id.iv_bottom_left;
            android.widget.ImageView bottomLeftIcon = ViewBindings.findChildViewById(rootView, R.id.iv_bottom_left);
            if (bottomLeftIcon == null) {
                break missingId;
            }

            id = R.id.iv_bottom_rigt;
            android.widget.ImageView bottomRightIcon = ViewBindings.findChildViewById(rootView, R.id.iv_bottom_rigt);
            if (bottomRightIcon == null) {
                break missingId;
            }

            // Icons are checked in the listed order, from ic_rack through iv_top_right, so when
            // several are absent the error names the first of them in this sequence.
            id = R.id.iv_camera;
            android.widget.ImageView cameraIcon = ViewBindings.findChildViewById(rootView, R.id.iv_camera);
            if (cameraIcon == null) {
                break missingId;
            }

            id = R.id.iv_device_setting;
            android.widget.ImageView deviceSettingIcon = ViewBindings.findChildViewById(rootView,
                    R.id.iv_device_setting);
            if (deviceSettingIcon == null) {
                break missingId;
            }

            id = R.id.iv_eznote;
            android.widget.ImageView eznoteIcon = ViewBindings.findChildViewById(rootView, R.id.iv_eznote);
            if (eznoteIcon == null) {
                break missingId;
            }

            id = R.id.iv_main_page;
            android.widget.ImageView mainPageIcon = ViewBindings.findChildViewById(rootView, R.id.iv_main_page);
            if (mainPageIcon == null) {
                break missingId;
            }

            id = R.id.iv_media;
            android.widget.ImageView mediaIcon = ViewBindings.findChildViewById(rootView, R.id.iv_media);
            if (mediaIcon == null) {
                break missingId;
            }

            id = R.id.iv_microphone;
            android.widget.ImageView microphoneIcon = ViewBindings.findChildViewById(rootView, R.id.iv_microphone);
            if (microphoneIcon == null) {
                break missingId;
            }

            id = R.id.iv_monitor;
            android.widget.ImageView monitorIcon = ViewBindings.findChildViewById(rootView, R.id.iv_monitor);
            if (monitorIcon == null) {
                break missingId;
            }

            id = R.id.iv_screen_mirroring;
            android.widget.ImageView screenMirroringIcon = ViewBindings.findChildViewById(rootView,
                    R.id.iv_screen_mirroring);
            if (screenMirroringIcon == null) {
                break missingId;
            }

            id = R.id.iv_search_device;
            android.widget.ImageView searchDeviceIcon = ViewBindings.findChildViewById(rootView,
                    R.id.iv_search_device);
            if (searchDeviceIcon == null) {
                break missingId;
            }

            id = R.id.iv_shown_name;
            android.widget.ImageView shownNameIcon = ViewBindings.findChildViewById(rootView, R.id.iv_shown_name);
            if (shownNameIcon == null) {
                break missingId;
            }

            id = R.id.iv_stop_mirroring;
            android.widget.ImageView stopMirroringIcon = ViewBindings.findChildViewById(rootView,
                    R.id.iv_stop_mirroring);
            if (stopMirroringIcon == null) {
                break missingId;
            }

            id = R.id.iv_top_left;
            android.widget.ImageView topLeftIcon = ViewBindings.findChildViewById(rootView, R.id.iv_top_left);
            if (topLeftIcon == null) {
                break missingId;
            }

            id = R.id.iv_top_right;
            android.widget.ImageView topRightIcon = ViewBindings.findChildViewById(rootView, R.id.iv_top_right);
            if (topRightIcon == null) {
                break missingId;
            }

            // From here the lookups switch to container layouts; each must be declared with the
            // type named on the left.
            id = R.id.layout_camera;
            androidx.constraintlayout.widget.ConstraintLayout cameraLayout = ViewBindings
                    .findChildViewById(rootView, R.id.layout_camera);
            if (cameraLayout == null) {
                break missingId;
            }

            id = R.id.layout_eznote;
            androidx.constraintlayout.widget.ConstraintLayout eznoteLayout = ViewBindings
                    .findChildViewById(rootView, R.id.layout_eznote);
            if (eznoteLayout == null) {
                break missingId;
            }

            id = R.id.layout_hostname;
            // Unlike the neighbouring containers, this one is a RelativeLayout, and the assignment
            // enforces that type.
            android.widget.RelativeLayout hostnameLayout = ViewBindings.findChildViewById(rootView,
                    R.id.layout_hostname);
            if (hostnameLayout == null) {
                break missingId;
            }

            id = R.id.layout_media;
            androidx.constraintlayout.widget.ConstraintLayout mediaLayout = ViewBindings
                    .findChildViewById(rootView, R.id.layout_media);
            if (mediaLayout == null) {
                break missingId;
            }

            id = R.id.layout_screen_cast;
            androidx.constraintlayout.widget.ConstraintLayout screenCastLayout = ViewBindings
                    .findChildViewById(rootView, R.id.layout_screen_cast);
            if (screenCastLayout == null) {
                break missingId;
            }

            id = R.id.layout_screencast_config;
            androidx.constraintlayout.widget.ConstraintLayout screenCastConfigLayout = ViewBindings
                    .findChildViewById(rootView, R.id.layout_screencast_config);
            if (screenCastConfigLayout == null) {
                break missingId;
            }

            id = R.id.layout_stop_screen_cast;
            androidx.constraintlayout.widget.ConstraintLayout stopScreenCastLayout = ViewBindings
                    .findChildViewById(rootView, R.id.layout_stop_screen_cast);
            if (stopScreenCastLayout == null) {
                break missingId;
            }

            // The last container lookup; only the text and switch views remain after it.
            id = R.id.main_place;
            androidx.constraintlayout.widget.ConstraintLayout mainPlaceLayout = ViewBindings
                    .findChildViewById(rootView, R.id.main_place);
            if (mainPlaceLayout == null) {
                break missingId;
            }

            id = R.id.meeting_min;
            // A TextView lookup; a view of another class with this id fails at the assignment.
            android.widget.TextView meetingMinText = ViewBindings.findChildViewById(rootView, R.id.meeting_min);
            if (meetingMinText == null) {
                break missingId;
            }

            id = R.id.sw_bt_audio;
            // Requires the layout to declare a SwitchCompat under sw_bt_audio.
            androidx.appcompat.widget.SwitchCompat btAudioSwitch = ViewBindings.findChildViewById(rootView,
                    R.id.sw_bt_audio);
            if (btAudioSwitch == null) {
                break missingId;
            }

            id = R.id.sw_ezmirror;
            androidx.appcompat.widget.SwitchCompat ezmirrorSwitch = ViewBindings.findChildViewById(rootView,
                    R.id.sw_ezmirror);
            if (ezmirrorSwitch == null) {
                break missingId;
            }

            id = R.id.toolbar;
            android.widget.LinearLayout toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tv_casting_to;
            // The remaining TextView lookups follow the same pattern, and each one is required
            // even though only some become fields.
            android.widget.TextView castingToText = ViewBindings.findChildViewById(rootView, R.id.tv_casting_to);
            if (castingToText == null) {
                break missingId;
            }

            id = R.id.tv_conference_control;
            android.widget.TextView conferenceControlText = ViewBindings.findChildViewById(rootView,
                    R.id.tv_conference_control);
            if (conferenceControlText == null) {
                break missingId;
            }

            id = R.id.tv_ezmirror_hint;
            android.widget.TextView ezmirrorHintText = ViewBindings.findChildViewById(rootView,
                    R.id.tv_ezmirror_hint);
            if (ezmirrorHintText == null) {
                break missingId;
            }

            id = R.id.tv_host_name;
            android.widget.TextView hostNameText = ViewBindings.findChildViewById(rootView, R.id.tv_host_name);
            if (hostNameText == null) {
                break missingId;
            }

            id = R.id.tv_microphone_status;
            // The final lookup: control reaches the return only after all 35 views have been
            // found.
            android.widget.TextView microphoneStatusText = ViewBindings.findChildViewById(rootView,
                    R.id.tv_microphone_status);
            if (microphoneStatusText == null) {
                break missingId;
            }

            // The argument order mirrors the constructor parameter list. The cast requires the
            // inflated root to be a ConstraintLayout, and any other root type throws
            // ClassCastException.
            return new FragmentMainBinding((androidx.constraintlayout.widget.ConstraintLayout) rootView, bottomLayout,
                    rackIcon, addDeviceIcon, bottomLeftIcon, bottomRightIcon, cameraIcon, deviceSettingIcon,
                    eznoteIcon, mainPageIcon, mediaIcon, microphoneIcon, monitorIcon, screenMirroringIcon,
                    searchDeviceIcon, shownNameIcon, stopMirroringIcon, topLeftIcon, topRightIcon, cameraLayout,
                    eznoteLayout, hostnameLayout, mediaLayout, screenCastLayout, screenCastConfigLayout,
                    stopScreenCastLayout, mainPlaceLayout, meetingMinText, btAudioSwitch, ezmirrorSwitch, toolbar,
                    castingToText, conferenceControlText, ezmirrorHintText, hostNameText, microphoneStatusText);
        }
        // Converts the id of the failed lookup into its package-qualified resource name, so the
        // message identifies the view by name.
        String missingId = rootView.getResources().getResourceName(id);
        // Failing here, rather than returning a partial binding, guarantees that every field of a
        // returned object is non-null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
