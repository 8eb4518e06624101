/*
 * Binds a list of RecentWithdrawal owned by the caller into two-line platform rows. The adapter
 * holds that list by reference, not a copy, so the owner changes it and calls
 * notifyDataSetChanged. ViewHolder caches each row's two TextViews and is also used by
 * YourReferralAdapter.
 */
package com.alsarel.cloudminer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.cloudminer.model.RecentWithdrawal;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One row per withdrawal: who and how much, then its status and date.
 */
public class RecentWithdrawalAdapter extends RecyclerView.Adapter<RecentWithdrawalAdapter.ViewHolder> {
    /**
     * This is the caller's own list instance, so getItemCount always sees its current size.
     */
    private final ArrayList<RecentWithdrawal> withdrawals;
    private final Context context;

    public RecentWithdrawalAdapter(ArrayList<RecentWithdrawal> withdrawals, Context context) {
        this.withdrawals = withdrawals;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RecentWithdrawal withdrawal = withdrawals.get(position);
        // Two spaces separate the parts, for example username "bob" with amount 500 shows "bob
        // 500 SAT".
        holder.text1.setText(withdrawal.username + "  " + withdrawal.amount + " SAT");
        // The timestamp is read as epoch milliseconds and formatted in the device's default locale
        // and time zone. A stored entry without a timestamp keeps 0 and shows the epoch start.
        holder.text2.setText(withdrawal.status + "  " + DateFormat.getDateTimeInstance().format(new Date(withdrawal.timestamp)));
    }

    @Override
    public int getItemCount() {
        return withdrawals.size();
    }

    /**
     * It is static and package-visible so other adapters in this package can create and bind it,
     * as YourReferralAdapter does.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text1, text2;

        ViewHolder(View itemView) {
            super(itemView);
            text1 = itemView.findViewById(android.R.id.text1);
            text2 = itemView.findViewById(android.R.id.text2);
        }
    }
}
