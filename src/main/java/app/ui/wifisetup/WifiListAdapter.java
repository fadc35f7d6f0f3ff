/*
 * Recycler adapter for Wi-Fi scan results that keeps only networks whose security type is in the
 * allowed list, never lists the same access point twice, and shows a signal icon chosen from each
 * result's level.
 */
package app.ui.wifisetup;

import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.ezcastpro.R;

import app.common.ScanResultUtils;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.WifiViewHolder> {
  private final List<ScanResult> results = new ArrayList<>();
  private final WifiListFragment.WifiSelectListener listener;
  /**
   * Held by reference, so a later change to the caller's list affects which results addResults
   * accepts.
   */
  private ArrayList<String> allowedTypes;

  public WifiListAdapter(WifiListFragment.WifiSelectListener listener,ArrayList<String> allowedTypes) {

    this.listener= listener;
    this.allowedTypes=allowedTypes;
  }

  private boolean isAllowed(ScanResult result) {
    String type=ScanResultUtils.getSecurityType(result);

    for(String item: allowedTypes ){
      // Exact, case-sensitive match of ScanResultUtils.getSecurityType against each allowed entry;
      // with an empty list nothing is accepted.
      if(type.equals(item))return true;
    }
    return false;
  }

  private boolean isListed(ScanResult result) {
    for(ScanResult item: results) {
      // An entry counts as listed only when both BSSID and SSID match; TextUtils.equals also
      // treats two nulls as equal.
      if(TextUtils.equals(item.BSSID, result.BSSID) && TextUtils.equals(item.SSID, result.SSID)) return true;
    }
    return false;
  }

  public void addResults(List<ScanResult> list) {
    // New results are appended in the order given, after those already shown; existing entries are
    // never replaced or removed.
    for(ScanResult result: list) {
      if(isAllowed(result) && !isListed(result)) {
        results.add(result);
      }
    }
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return results.size();
  }

  @Override
  public void onBindViewHolder(final WifiViewHolder holder, int position) {
    final ScanResult sc = results.get(position);
    holder.result = sc;
    holder.nameText.setText(sc.SSID);

    bindSignalIcon(holder,sc);
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          listener.onWifiSelected(sc);
        }
      }
    });
  }

  private void bindSignalIcon(WifiViewHolder holder,ScanResult sc) {
    // Thresholds in dBm, checked strongest first: above -50 gives four bars, -59 to -50 three, -66
    // to -60 two, -69 to -67 one, and -70 or below none. Example: -65 is not above -50 or -60 but
    // is above -67, so it gets ic_wifi_rssi_2.
    if(sc.level> -50){
      holder.signalIcon.setImageResource(R.drawable.ic_wifi_rssi_4);
    }else if(sc.level> -60){
      holder.signalIcon.setImageResource(R.drawable.ic_wifi_rssi_3);
    }else if(sc.level> -67){
      holder.signalIcon.setImageResource(R.drawable.ic_wifi_rssi_2);
    }else if(sc.level> -70){
      holder.signalIcon.setImageResource(R.drawable.ic_wifi_rssi_1);
    }else {
      holder.signalIcon.setImageResource(R.drawable.ic_wifi_rssi_0);
    }
  }

  @Override
  public WifiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_item, parent, false);
    return new WifiViewHolder(view);
  }

  public class WifiViewHolder  extends RecyclerView.ViewHolder {
    public ScanResult result;
    public ImageView signalIcon;
    public final TextView nameText;

    public WifiViewHolder(View view) {
      super(view);
      signalIcon= view.findViewById(R.id.iv_wifi_signal);
      nameText= view.findViewById(R.id.tv_wifi_name);
    }
  }
}
