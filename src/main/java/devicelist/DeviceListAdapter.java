/*
 * Keeps the rows in a plain list in the order devices were added, and hands taps and long presses
 * on a row to the search screen's listener together with that row's item.
 */
package devicelist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.ezcast.DeviceSearchFragment;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.devicelist.item.DeviceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The receivers DeviceSearchFragment lists: one row per discovered device (its display name); a tap selects
 * it, a long press asks for it.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    private final DeviceSearchFragment.DeviceListListener listener;
    private final List<DeviceItem> items = new ArrayList<>();

    public DeviceListAdapter(DeviceSearchFragment.DeviceListListener listener) {
        this.listener = listener;
    }

    public void addItem(DeviceItem item) {
        // Membership goes by the items' equals, so a device that is reported again is not listed
        // twice.
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public void removeItem(DeviceItem item) {
        items.remove(item);
    }

    public void clear() {
        items.clear();
        // The listener hears of the clearing only after the list is empty.
        listener.onDeviceListCleared();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.device_search_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DeviceItem item = items.get(position);
        holder.nameView.setText(item.getDisplayName());
        // The handlers capture the item bound now, so a recycled row reports the device it
        // currently shows.
        holder.itemView.setOnClickListener(v -> listener.onDeviceSelected(item));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onDeviceRequested(item);
            // Returning true consumes the long press, so the tap handler does not also run.
            return true;
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_device_search_name);
        }
    }
}
