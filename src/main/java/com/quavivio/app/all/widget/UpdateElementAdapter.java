/*
 * Lists the offline maps from the map SDK's update elements, each row showing the city name, a
 * state text chosen from the element's status and update flag, and the download ratio. Row taps
 * reach onItemClicked, which the screen calls with the position, and a row's delete button calls
 * the listener's delete with the city id.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.quavivio.app.all.R;

import java.util.ArrayList;

/**
 * The offline maps on the phone and their downloads. A tap on a row pauses a running download and
 * starts any other one (a map with a newer version is downloaded again); its delete button removes
 * the map.
 */
public class UpdateElementAdapter extends BaseAdapter {

    public interface OnUpdateItemClickListener {
        void startDownload(int cityID);

        void pauseDownload(int cityID);

        void stopDownload(int cityID);

        void delete(int cityID);
    }

    private final Context context;
    /**
     * May be null; getCount then reports zero rows.
     */
    private ArrayList<MKOLUpdateElement> data;
    private OnUpdateItemClickListener listener;

    public UpdateElementAdapter(Context context, ArrayList<MKOLUpdateElement> data) {
        this.context = context;
        this.data = data;
    }

    public void setData(ArrayList<MKOLUpdateElement> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setOnUpdateItemClickListener(OnUpdateItemClickListener listener) {
        this.listener = listener;
    }

    public void onItemClicked(int position) {
        MKOLUpdateElement e = getItem(position);
        if (listener == null) {
            return;
        }
        // A running download is paused; a finished map without an update is left alone; everything
        // else, a finished map flagged as updated included, is started.
        if (e.status == MKOLUpdateElement.DOWNLOADING) {
            listener.pauseDownload(e.cityID);
        } else if (e.status != MKOLUpdateElement.FINISHED || e.update) {
            listener.startDownload(e.cityID);
        }
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public MKOLUpdateElement getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).cityID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_offline_update, parent, false);
        }
        final MKOLUpdateElement e = getItem(position);
        ((TextView) convertView.findViewById(R.id.offline_city_name)).setText(e.cityName);
        int state;
        // A finished map reads as having an update when its update flag is set; any status other
        // than downloading or finished reads as paused.
        switch (e.status) {
            case MKOLUpdateElement.DOWNLOADING:
                state = R.string.offline_downloading;
                break;
            case MKOLUpdateElement.FINISHED:
                state = e.update ? R.string.offline_has_update : R.string.offline_downloaded;
                break;
            default:
                state = R.string.offline_paused;
                break;
        }
        ((TextView) convertView.findViewById(R.id.offline_city_state)).setText(
                context.getString(state) + " " + context.getString(R.string.offline_ratio, e.ratio));
        // A new listener is set on every bind because a recycled row must delete the element it
        // now shows, which the final e captures.
        convertView.findViewById(R.id.offline_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.delete(e.cityID);
                }
            }
        });
        return convertView;
    }
}
