/*
 * Shows server entries as logo-and-name cards and reports taps by position. The host supplies the
 * list at construction or through updateList. A tap calls the listener, then records the tapped
 * position and rebinds all rows. Each bind also checks whether the device is a TV and, if not,
 * makes the card non-focusable.
 */
package com.pridano.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pridano.R;
import com.pridano.model.ServerModel;

import java.util.ArrayList;
import java.util.List;

public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ServerAdapterViewHolder> {

    private List<ServerModel> serverModels;
    private Context context;
    private ServerAdapter.OnServerClickListener listener;
    /**
     * -1 means no position has been chosen yet.
     */
    private int selectedPosition = -1;

    public interface OnServerClickListener {
        void onServerClick(int position);
    }

    public ServerAdapter(List<ServerModel> serverModels, ServerAdapter.OnServerClickListener listener, Context context) {
        this.serverModels = serverModels;
        this.listener = listener;
        this.context = context;
    }

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
        notifyDataSetChanged();
    }

    public void updateList(ArrayList<ServerModel> newList) {
        this.serverModels = newList;
        notifyDataSetChanged();
    }

    @Override
    public ServerAdapter.ServerAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.server_list, parent, false);
        return new ServerAdapter.ServerAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ServerAdapter.ServerAdapterViewHolder holder, int position) {
        // FEATURE_LEANBACK is reported by TV-type devices. The result is the same for every row on
        // a given device, so a recycled holder never needs its focusability restored.
        boolean isTV = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        if (isTV == false) {
            holder.cardView.setFocusable(false);
        }
        // serverModels must be non-null and contain this position, or the lookup throws.
        ServerModel serverModel = serverModels.get(position);
        holder.serverName.setText(serverModel.getServer_name());
        Glide.with(holder.itemView.getContext())
                .load(serverModel.getServer_logo())
                .placeholder(R.drawable.image)
                .into(holder.serverIcon);

        // The position is captured at bind time. Because each change made through this adapter
        // calls notifyDataSetChanged, the rows are rebound and the captured position stays
        // current.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onServerClick(position);
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return serverModels.size();
    }


    static class ServerAdapterViewHolder extends RecyclerView.ViewHolder {

        TextView serverName;
        ImageView serverIcon;

        View cardView;

        ServerAdapterViewHolder(View itemView) {
            super(itemView);

            serverIcon = itemView.findViewById(R.id.imageViewId);
            serverName = itemView.findViewById(R.id.tvId);
            cardView = itemView.findViewById(R.id.cardViewId);
        }
    }
}
