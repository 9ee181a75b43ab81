/*
 * Lists scanned Bluetooth devices as name and signal-strength rows, and marks each device that
 * appears in a configured name-to-RSSI threshold table as passing or failing. The constructor
 * builds that table once from two parallel arrays taken from ToolsUtil, giving every name a -1000
 * threshold when no RSSI array is present. setData reorders the incoming entries so configured
 * devices come first. getView then colors configured rows green or red by comparing the measured
 * RSSI with the threshold, while other rows get plain grey text.
 */
package com.zallalio.qa;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallalio.commonutilits.ToolsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanBleListAdapter extends BaseAdapter {

    /**
     * Threshold per configured device name; it stays null when no name array is available, so
     * every row renders as unconfigured and setData keeps the incoming order.
     */
    private Map<String,Short> configMap;
    /**
     * Holds the list passed to setData itself; getView reads each key as a device name and each
     * value as the measured RSSI.
     */
    private List<Map.Entry<String, Short>> data;
    private String[] bleTestNames = ToolsUtil.getBleNameArray();
    private short[] bleTestRssis = ToolsUtil.getBleRssiArray();
    public ScanBleListAdapter() {
        if (bleTestNames == null || bleTestNames.length <= 0) {
            return;
        }
        configMap = new HashMap<>();
        bleTestNames = ToolsUtil.getBleNameArray();
        if (bleTestRssis == null || bleTestRssis.length <= 0) {
            for(int i = 0; i < bleTestNames.length; i++) {
                // With a -1000 threshold the rssi >= rssiConfig test in getView passes for any
                // reading above it, e.g. -90.
                configMap.put(bleTestNames[i], (short) -1000);
            }
            return;
        }
        bleTestRssis = ToolsUtil.getBleRssiArray();
        for(int i = 0; i < bleTestNames.length; i++) {
            // Names and RSSIs are paired by index; a repeated name overwrites the earlier
            // threshold in the map.
            configMap.put(bleTestNames[i], bleTestRssis[i]);
        }
    }

    /**
     * Configured devices are moved to the front of the caller's own list, keeping their relative
     * order. The list is stored and the rows are refreshed, also for a null or empty list.
     */
    public void setData(List<Map.Entry<String, Short>> data) {
        if (data == null || data.size() <= 0) {
            this.data = data;
            notifyDataSetChanged();
            return;
        }
        List<Map.Entry<String, Short>> entryList = new ArrayList<>();
        for(int i = 0; i < data.size(); i++) {
            Map.Entry<String, Short> entry = data.get(i);
            // Collects matching entries in list order, e.g. [X, A, Y, B] with A and B configured
            // gives [A, B].
            if (configMap != null && configMap.containsKey(entry.getKey())) {
                entryList.add(entry);
            }
        }
        if (entryList.size() > 0) {
            // removeAll then addAll(0, ...) rewrites the caller's list to [A, B, X, Y], so the
            // list passed in must be modifiable.
            data.removeAll(entryList);
            data.addAll(0, entryList);
        }
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_bluetooth_scan_list_item, parent, false);
        }
        TextView bleTV = (TextView) convertView.findViewById(R.id.tv_ble_name);
        TextView rssiTV = (TextView) convertView.findViewById(R.id.tv_ble_rssi);
        TextView effectTV = (TextView) convertView.findViewById(R.id.tv_ble_effect);
        if (configMap != null) {
            // A row counts as configured only when its name is a key in the threshold table;
            // otherwise it falls through to setNormText.
            String name = data.get(position).getKey();
            if (configMap.containsKey(name)) {
                short rssiConfig = configMap.get(name);
                short rssi = data.get(position).getValue();

                // The name shows its accepted range, e.g. a threshold of -60 gives "name(0 ~
                // -60)".
                bleTV.setText(name + "(0 ~ " + rssiConfig + ")");
                rssiTV.setText(""+data.get(position).getValue());
                // Pass means at or above the threshold: -55 against -60 shows green with a check
                // mark, while -70 shows red with an x.
                if (rssi >= rssiConfig) {
                    //设置字体颜色
                    bleTV.setTextColor(Color.GREEN);
                    rssiTV.setTextColor(Color.GREEN);
                    effectTV.setTextColor(Color.GREEN);
                    effectTV.setText("√");
                } else {
                    bleTV.setTextColor(Color.RED);
                    rssiTV.setTextColor(Color.RED);
                    effectTV.setTextColor(Color.RED);
                    effectTV.setText("x");
                }
                // Returns early so setNormText cannot overwrite the pass or fail styling.
                return convertView;
            }
        }
        //设置字体
        setNormText(position, bleTV, rssiTV, effectTV);
        return convertView;
    }

    /**
     * Resets text and colors because a recycled convertView may still carry green or red styling
     * from a configured row; effectTV keeps its old color, but its text is cleared.
     */
    private void setNormText(int position,TextView bleTV, TextView rssiTV, TextView effectTV) {
        bleTV.setText(data.get(position).getKey());
        rssiTV.setText(""+data.get(position).getValue());
        effectTV.setText("");
        bleTV.setTextColor(Color.parseColor("#606060"));
        rssiTV.setTextColor(Color.parseColor("#606060"));
    }
}
