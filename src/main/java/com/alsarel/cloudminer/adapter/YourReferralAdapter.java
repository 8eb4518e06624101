/*
 * Shows a caller-owned list of User referrals. It reuses RecentWithdrawalAdapter.ViewHolder and
 * the same simple_list_item_2 layout, so both lists render alike. The list is held by reference;
 * its owner fills it and notifies this adapter.
 */
package com.alsarel.cloudminer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.cloudminer.model.User;

import java.util.ArrayList;

/**
 * One row per invited user: username, then email, in RecentWithdrawalAdapter's two-line rows.
 */
public class YourReferralAdapter extends RecyclerView.Adapter<RecentWithdrawalAdapter.ViewHolder> {
    private final ArrayList<User> referrals;
    private final Context context;

    public YourReferralAdapter(ArrayList<User> referrals, Context context) {
        this.referrals = referrals;
        this.context = context;
    }

    @NonNull
    @Override
    public RecentWithdrawalAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecentWithdrawalAdapter.ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecentWithdrawalAdapter.ViewHolder holder, int position) {
        User referral = referrals.get(position);
        // The username goes on the first line and the email on the second. A null field shows as
        // empty text.
        holder.text1.setText(referral.getUsername());
        holder.text2.setText(referral.getEmail());
    }

    @Override
    public int getItemCount() {
        return referrals.size();
    }
}
