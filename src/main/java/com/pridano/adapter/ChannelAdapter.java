/*
 * Lists channels with a logo, a name and a 1-based number, highlighting one selected row and
 * marking one playing row. Selection comes from the host through setSelectedPosition or from a
 * tap, which reports the position to the listener and then rebinds all rows. setPlayingChannel
 * sets the playing row, which is matched by object identity. Each state change calls
 * notifyDataSetChanged, so each bind recomputes colours and the badge from selectedPosition and
 * playingChannel.
 */
package com.pridano.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pridano.R;
import com.pridano.model.Channel;

import java.util.ArrayList;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    private ArrayList<Channel> channels;
    private Context context;
    private OnChannelClickListener listener;
    /**
     * -1 means no row is highlighted, since no bound position equals it.
     */
    private int selectedPosition = -1;
    /**
     * Set on each tap, even when no listener is attached, while selectedPosition changes on a tap
     * only when a listener is attached.
     */
    private Channel selectedChannel;
    private Channel playingChannel;

    public interface OnChannelClickListener {
        void onChannelClick(int position);
    }

    public ChannelAdapter(ArrayList<Channel> channels, OnChannelClickListener listener, Context context) {
        this.channels = channels;
        this.listener = listener;
        this.context = context;
    }

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
        notifyDataSetChanged();
    }

    public void setPlayingChannel(Channel channel) {
        playingChannel = channel;
        notifyDataSetChanged();
    }

    public void updateList(ArrayList<Channel> newList) {
        // Keeps the caller's list by reference. selectedPosition is not reset, so it marks
        // whatever channel now sits at that index.
        this.channels = newList;
        notifyDataSetChanged();
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {

        Channel channel = channels.get(position);
        holder.channelName.setText(channel.getChannelName());
        // The number comes from the row position, so rows renumber when the list changes; for
        // example, position 0 shows "1.".
        holder.channelNumberTV.setText((position + 1) + ".");
        Glide.with(holder.itemView.getContext())
                .load(channel.getChannelImageUrl())
                .placeholder(R.drawable.image)
                .into(holder.channelIcon);

        boolean selected = position == selectedPosition;
        // Identity comparison means an equal but separately built Channel is not treated as
        // playing.
        boolean playing = playingChannel != null && channel == playingChannel;

        holder.itemView.setBackgroundResource(selected
                ? R.drawable.bg_chitem_focused : R.drawable.bg_chitem_normal);
        // Converts 6 dp to pixels, giving 12 px at density 2.0. Unselected rows get 0, so a
        // recycled row loses the raised look.
        holder.itemView.setElevation(selected ? 6f * context.getResources().getDisplayMetrics().density : 0);
        // Selection takes precedence over playing when both apply.
        holder.channelNumberTV.setTextColor(selected ? 0xFFA5F3FC : playing ? 0xFF055CE5 : 0xFF94A3B8);
        holder.channelName.setTextColor(selected ? 0xFFFFFFFF : playing ? 0xFF003EB3 : 0xFF1E293B);
        holder.channelPlaying.setVisibility(playing ? View.VISIBLE : View.GONE);
        // The badge colours depend on whether the playing row is also selected.
        if (playing) {
            holder.channelPlaying.setBackgroundResource(selected
                    ? R.drawable.bg_chitem_playing_on_blue : R.drawable.bg_chitem_playing);
            holder.channelPlaying.setTextColor(selected ? 0xFF003EB3 : 0xFFFFFFFF);
        }

        holder.itemView.setOnClickListener(v -> {
            selectedChannel = channel;
            if (listener != null) {
                listener.onChannelClick(position);
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public Channel getSelectedChannel() {
        return selectedChannel;
    }

    public Channel getChannelAt(int position) {
        // Returns null instead of throwing for a missing list or an out-of-range index, such as -1
        // when nothing is selected.
        if (channels == null || position < 0 || position >= channels.size()) return null;
        return channels.get(position);
    }

    static class ChannelViewHolder extends RecyclerView.ViewHolder {

        TextView channelName;
        ImageView channelIcon;
        TextView channelPlaying;
        TextView channelNumberTV;

        ChannelViewHolder(View itemView) {
            super(itemView);

            channelPlaying = itemView.findViewById(R.id.channelPlaying);
            channelIcon = itemView.findViewById(R.id.channelIcon);
            channelName = itemView.findViewById(R.id.channelName);
            channelNumberTV = itemView.findViewById(R.id.channelNumberId);
        }
    }
}
