package com.tellabex.rgbwcontroller.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellabex.magicled.R;
import com.tellabex.rgbwcontroller.model.DeviceModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows either every found device or only those named "SP105E", switched by setFilterEnabled;
 * positions always index whichever list is active.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView;
        private TextView extraView;

        DeviceViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = itemView.findViewById(R.id.id_item_title_txt);
            extraView = itemView.findViewById(R.id.id_item_extra_txt);
        }

        @Override
        public void onClick(View v) {
            // The listener gets the device at this position in the active list, or null if the
            // position is unknown or past its end.
            int position = DeviceListAdapter.this.getPosition(this);
            if (null != DeviceListAdapter.this.listener) {
                DeviceListAdapter.this.listener.onItemClick(position, DeviceListAdapter.this.getItem(position));
            }
        }
    }

    public interface OnDeviceClickListener {
        void onItemClick(int position, DeviceModel device);
    }

    private Context context;
    private OnDeviceClickListener listener;
    private List<DeviceModel> devices;
    // only devices named "SP105E"
    private List<DeviceModel> filteredDevices;
    private boolean filterEnabled;

    public DeviceListAdapter(Context context) {
        this.context = context;
        devices = new ArrayList<>(30);
        filteredDevices = new ArrayList<>(15);
    }

    /**
     * Returns null rather than throwing for a position past the end, e.g. position 3 when the
     * active list holds 3 entries, or for NO_POSITION (-1) while the rows are being laid out.
     */
    private DeviceModel getItem(int position) {
        List<DeviceModel> src = filterEnabled ? filteredDevices : devices;
        if (src.isEmpty() || position < 0 || src.size() <= position) {
            return null;
        }
        return src.get(position);
    }

    private int getPosition(RecyclerView.ViewHolder holder) {
        return holder.getAdapterPosition();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        DeviceModel device = getItem(position);
        if (null != device) {
            // A null or empty name is shown as "Unknown".
            holder.titleView.setText(TextUtils.isEmpty(device.getName()) ? "Unknown" : device.getName());
            holder.extraView.setText(device.getAddress());
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.lo_device_item, parent, false);
        return new DeviceViewHolder(view);
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return filterEnabled ? filteredDevices.size() : devices.size();
    }

    /**
     * Each list holds a device at most once, judged by DeviceModel.equals (same name and same
     * address). Only the list currently on screen is told of the insert at the new last index.
     */
    public void addDevice(DeviceModel device) {
        if (!devices.contains(device)) {
            devices.add(device);
            if (!filterEnabled) {
                this.notifyItemInserted(devices.size() - 1);
            }
        }
        // Checked even when the device was already in devices, so a repeat find still adds no
        // second filtered entry.
        if ("SP105E".equals(device.getName()) && !filteredDevices.contains(device)) {
            filteredDevices.add(device);
            if (filterEnabled) {
                this.notifyItemInserted(filteredDevices.size() - 1);
            }
        }
    }

    public void clearDevices() {
        devices.clear();
        filteredDevices.clear();
        // Both lists are emptied, so the whole view is refreshed.
        this.notifyDataSetChanged();
    }

    public void setFilterEnabled(boolean enabled) {
        this.filterEnabled = enabled;
        // The visible list switches wholesale, so every row is rebound.
        this.notifyDataSetChanged();
    }
}
