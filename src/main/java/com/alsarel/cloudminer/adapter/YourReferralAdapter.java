package com.alsarel.cloudminer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.cloudminer.model.User;

import java.util.ArrayList;

/**
 * One row per invited user: username, then email.
 */
public class YourReferralAdapter extends RecyclerView.Adapter<YourReferralAdapter.ViewHolder> {
    private final ArrayList<User> referrals;
    private final Context context;

    public YourReferralAdapter(ArrayList<User> referrals, Context context) {
        this.referrals = referrals;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        User referral = referrals.get(position);
        holder.text1.setText(referral.getUsername());
        holder.text2.setText(referral.getEmail());
    }

    @Override
    public int getItemCount() {
        return referrals.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text1, text2;

        ViewHolder(View itemView) {
            super(itemView);
            text1 = itemView.findViewById(android.R.id.text1);
            text2 = itemView.findViewById(android.R.id.text2);
        }
    }
}
