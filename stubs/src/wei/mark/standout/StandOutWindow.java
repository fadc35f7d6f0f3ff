package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * Stand-in for the StandOut floating-window library (wei.mark.standout), which no registry serves.
 * A window is a Service that adds its views to the screen through WindowManager. The members carry
 * the library's public names: statics show, hide, close, sendData, getShowIntent/getCloseIntent;
 * instance show, hide, close, getWindow, bringToFront; the hooks createAndAttachView, getParams,
 * getFlags, onShow, onHide, onClose, onFocusChange, onKeyEvent, onReceiveData, and getAppName,
 * getAppIcon and getPersistentNotification(Title/Message/Intent) for the persistent notification.
 * j and r, two of the window animations, keep the short names the app calls.
 */
public abstract class StandOutWindow extends Service {
    static final String ACTION_SHOW = "SHOW";
    static final String ACTION_HIDE = "HIDE";
    static final String ACTION_CLOSE = "CLOSE";
    static final String ACTION_SEND_DATA = "SEND_DATA";
    private static final String CHANNEL = "standout";

    private final SparseArray<Window> windows = new SparseArray<>();
    private WindowManager windowManager;
    private boolean foreground;

    // ---- statics: start the window service with an action ----

    private static Intent intent(Context context, Class<? extends StandOutWindow> cls, int id, String action) {
        return new Intent(context, cls).putExtra("id", id).setAction(action);
    }

    /** Shows window id of cls. */
    public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(intent(context, cls, id, ACTION_SHOW));
    }

    /** Hides window id of cls. */
    public static void hide(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(intent(context, cls, id, ACTION_HIDE));
    }

    /** Closes window id of cls. */
    public static void close(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(intent(context, cls, id, ACTION_CLOSE));
    }

    /** Delivers data to window toId of toCls (its onReceiveData), starting the service if needed. */
    public static void sendData(Context context, Class<? extends StandOutWindow> toCls, int toId, int requestCode,
                         Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
        Intent i = intent(context, toCls, toId, ACTION_SEND_DATA);
        i.putExtra("requestCode", requestCode);
        i.putExtra("data", data);
        i.putExtra("fromCls", fromCls);
        i.putExtra("fromId", fromId);
        context.startService(i);
    }

    /** The intent that shows window id. */
    public static Intent getShowIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        return intent(context, cls, id, ACTION_SHOW);
    }

    /** The intent that closes window id. */
    public static Intent getCloseIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        return intent(context, cls, id, ACTION_CLOSE);
    }

    // ---- hooks ----

    /** Creates the window's views into frame. */
    public abstract void createAndAttachView(int id, FrameLayout frame);

    /** App name, the notification title. */
    public abstract String getAppName();

    /** App icon, the notification icon. */
    public abstract int getAppIcon();

    /** Size and place of the window. */
    public abstract StandOutLayoutParams getParams(int id, Window window);

    public int getFlags(int id) {
        return 0;
    }

    public String getPersistentNotificationTitle(int id) {
        return getAppName() + " Running";
    }

    public String getPersistentNotificationMessage(int id) {
        return "";
    }

    public Intent getPersistentNotificationIntent(int id) {
        return null;
    }

    public Animation j(int id) {
        return null;
    }

    public Animation r(int id) {
        return null;
    }

    /** The notification that keeps the service in the foreground while a window is up. */
    public Notification getPersistentNotification(int id) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, getAppName(), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(getAppIcon()).setContentTitle(getAppName()).setContentText(getPersistentNotificationMessage(id));
        Intent tap = getPersistentNotificationIntent(id);
        if (tap != null) {
            builder.setContentIntent(PendingIntent.getService(this, id, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /** Return true to cancel the show. */
    public boolean onShow(int id, Window window) {
        return false;
    }

    /** Return true to cancel the hide. */
    public boolean onHide(int id, Window window) {
        return false;
    }

    /** Return true to cancel the close. */
    public boolean onClose(int id, Window window) {
        return false;
    }

    public boolean onFocusChange(int id, Window window, boolean focus) {
        return false;
    }

    /** Return true when the key is consumed. */
    public boolean onKeyEvent(int id, Window window, KeyEvent event) {
        return false;
    }

    public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
    }

    // ---- service ----

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            int id = intent.getIntExtra("id", 0);
            switch (intent.getAction()) {
                case ACTION_SHOW:
                    show(id);
                    break;
                case ACTION_HIDE:
                    hide(id);
                    break;
                case ACTION_CLOSE:
                    close(id);
                    break;
                case ACTION_SEND_DATA:
                    onReceiveData(id, intent.getIntExtra("requestCode", 0), intent.getBundleExtra("data"),
                            (Class<? extends StandOutWindow>) intent.getSerializableExtra("fromCls"),
                            intent.getIntExtra("fromId", 0));
                    break;
                default:
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (int n = windows.size() - 1; n >= 0; n--) {
            close(windows.keyAt(n));
        }
        super.onDestroy();
    }

    // ---- windows ----

    /** The window of id, shown or hidden, or null. */
    public final Window getWindow(int id) {
        return windows.get(id);
    }

    /** Shows window id, creating its views on first show. */
    public final synchronized Window show(int id) {
        Window window = windows.get(id);
        if (window == null) {
            window = new Window(this, id);
            createAndAttachView(id, window);
            StandOutLayoutParams params = getParams(id, window);
            if ((getFlags(id) & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) != 0) {
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            window.setLayoutParams(params);
            windows.put(id, window);
        } else if (window.isShown()) {
            return window;
        }
        if (onShow(id, window)) {
            return window;
        }
        windowManager.addView(window, window.getLayoutParams());
        window.attached = true;
        if (!foreground) {
            Notification notification = getPersistentNotification(id);
            if (notification != null) {
                startForeground(getClass().hashCode(), notification);
                foreground = true;
            }
        }
        return window;
    }

    /** Takes window id off the screen, keeping it for the next show. */
    public final synchronized void hide(int id) {
        Window window = windows.get(id);
        if (window == null || !window.attached || onHide(id, window)) {
            return;
        }
        windowManager.removeView(window);
        window.attached = false;
    }

    /** Takes window id off the screen for good; the service stops with its last window. */
    public final synchronized void close(int id) {
        Window window = windows.get(id);
        if (window == null || onClose(id, window)) {
            return;
        }
        if (window.attached) {
            windowManager.removeView(window);
            window.attached = false;
        }
        windows.remove(id);
        if (windows.size() == 0) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            stopSelf();
        }
    }

    /** Puts a shown window above the others. */
    public final synchronized void bringToFront(Window window) {
        if (window.attached) {
            windowManager.removeView(window);
            windowManager.addView(window, window.getLayoutParams());
        }
    }

    /** Applies a window's changed layout params. */
    public final void updateViewLayout(Window window, StandOutLayoutParams params) {
        if (window.attached) {
            windowManager.updateViewLayout(window, params);
        }
    }

    /**
     * Layout params of a window: an overlay of the given size at (xpos, ypos); CENTER places it
     * in the middle of the screen, RIGHT/BOTTOM at the far edge.
     */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {
        public static final int LEFT = 0;
        public static final int TOP = 0;
        public static final int RIGHT = Integer.MAX_VALUE;
        public static final int BOTTOM = Integer.MAX_VALUE;
        public static final int CENTER = Integer.MIN_VALUE;

        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
            super(w, h, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | Gravity.LEFT;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            x = place(xpos, w, metrics.widthPixels);
            y = place(ypos, h, metrics.heightPixels);
        }

        private int place(int pos, int size, int screen) {
            int extent = size > 0 ? size : 0;
            if (pos == CENTER) {
                return (screen - extent) / 2;
            } else if (pos == RIGHT) {
                return screen - extent;
            }
            return pos;
        }
    }
}
