/*
 * Shows a list of support contact entries as styled cards in a RecyclerView. setNumbers replaces
 * the adapter's own list and triggers a full rebind. onBindViewHolder picks one of three visual
 * styles from each entry's type and sends taps on a card to the listener given at construction,
 * passing the entry itself. The view holder looks up the card's child views once, so binding only
 * sets their content.
 */
package com.pridano.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridano.R;
import com.pridano.utils.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class CallCenterAdapter extends RecyclerView.Adapter<CallCenterAdapter.CallCenterAdapterViewHolder> {
    /**
     * The adapter only reports which entry was tapped and leaves the action to the implementer.
     */
    public interface OnNumberClickListener {
        void onNumberClick(AppConfig.CareNumber number);
    }

    /**
     * Owned by the adapter and filled only through setNumbers, so later changes to a caller's list
     * do not alter what is shown.
     */
    private final List<AppConfig.CareNumber> numbers = new ArrayList<>();
    private final OnNumberClickListener listener;

    public CallCenterAdapter(OnNumberClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given entries rather than keeping the reference, and a null list makes addAll
     * throw. notifyDataSetChanged rebinds every visible card.
     */
    public void setNumbers(List<AppConfig.CareNumber> list) {
        numbers.clear();
        numbers.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public CallCenterAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_care_number, parent, false);
        return new CallCenterAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CallCenterAdapterViewHolder holder, int position) {
        AppConfig.CareNumber row = numbers.get(position);
        holder.title.setText(row.title);
        holder.number.setText(row.phone);
        // Icon sizes below are in dp and converted to pixels with this factor. For example, 24 dp
        // at density 2.0 gives Math.round(48.0) = 48 px.
        float density = holder.itemView.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams iconParams = holder.icon.getLayoutParams();

        // The literal is the receiver, so a null type falls through to the default call style.
        // Case is ignored, so "WHATSAPP" matches too. Every branch sets the background, icon,
        // tint, size, button and label, because a skipped attribute on a recycled holder would
        // keep the previous row's style.
        if ("whatsapp".equalsIgnoreCase(row.type)) {
            holder.itemView.setBackgroundResource(R.drawable.bg_support_card_green);
            holder.iconBg.setBackgroundResource(R.drawable.bg_support_icon_green);
            holder.icon.setImageResource(R.drawable.ic_fa_whatsapp_white);
            // Clears the white tint that the default branch may have left on this recycled
            // ImageView.
            holder.icon.setImageTintList(null);
            iconParams.width = iconParams.height = Math.round(24 * density);
            holder.actionBox.setBackgroundResource(R.drawable.bg_support_btn_green);
            holder.actionIcon.setVisibility(View.GONE);
            holder.action.setText("WhatsApp");
        } else if ("payment".equalsIgnoreCase(row.type)) {
            holder.itemView.setBackgroundResource(R.drawable.bg_support_card_pink);
            holder.iconBg.setBackgroundResource(R.drawable.bg_support_icon_bkash);
            holder.icon.setImageResource(R.drawable.bkash);
            holder.icon.setImageTintList(null);
            iconParams.width = iconParams.height = Math.round(32 * density);
            holder.actionBox.setBackgroundResource(R.drawable.bg_support_btn_pink);
            // Only the "payment" style shows the extra action icon, and the other branches hide it
            // again.
            holder.actionIcon.setVisibility(View.VISIBLE);
            holder.action.setText("Copy");
        } else {
            holder.itemView.setBackgroundResource(R.drawable.bg_support_card);
            holder.iconBg.setBackgroundResource(R.drawable.bg_support_icon_blue);
            holder.icon.setImageResource(R.drawable.ic_pbx_phone_call);
            holder.icon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            iconParams.width = iconParams.height = Math.round(20 * density);
            holder.actionBox.setBackgroundResource(R.drawable.bg_support_btn_blue);
            holder.actionIcon.setVisibility(View.GONE);
            holder.action.setText("Call Now");
        }
        // Setting the params again is what applies the new size at the next layout.
        holder.icon.setLayoutParams(iconParams);
        // The lambda captures the bound entry, not the position, so the callback receives the
        // entry that this card shows.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onNumberClick(row);
            }
        });
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    static class CallCenterAdapterViewHolder extends RecyclerView.ViewHolder {
        final View actionBox;
        final View actionIcon;
        final View iconBg;
        final ImageView icon;
        final TextView title;
        final TextView number;
        final TextView action;

        CallCenterAdapterViewHolder(View itemView) {
            super(itemView);
            actionBox = itemView.findViewById(R.id.careActionBox);
            actionIcon = itemView.findViewById(R.id.careActionIcon);
            iconBg = itemView.findViewById(R.id.careIconBg);
            icon = itemView.findViewById(R.id.careIcon);
            title = itemView.findViewById(R.id.careTitle);
            number = itemView.findViewById(R.id.careNumber);
            action = itemView.findViewById(R.id.careAction);
        }
    }
}
