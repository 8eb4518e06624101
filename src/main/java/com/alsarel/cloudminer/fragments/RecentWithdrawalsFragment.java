/*
 * Shows a live list built from every child of the recent_withdrawals node. A value listener,
 * attached when the view is created, rebuilds the adapter's backing list from the full snapshot on
 * every change. onDestroyView removes that listener from the same reference, so updates stop once
 * the view is gone.
 */
package com.alsarel.cloudminer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.cloudminer.R;
import com.alsarel.cloudminer.adapter.RecentWithdrawalAdapter;
import com.alsarel.cloudminer.model.RecentWithdrawal;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class RecentWithdrawalsFragment extends Fragment {

    RecyclerView recyclerView;
    /**
     * Shared with the adapter by reference; only the listener changes it, always in place.
     */
    ArrayList<RecentWithdrawal> recentWithdrawals;
    RecentWithdrawalAdapter recentWithdrawalAdapter;
    /**
     * Kept so the exact listener instance can be detached later.
     */
    ValueEventListener withdrawalsListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_recent_withdrawals, container, false);

        recyclerView = v.findViewById(R.id.recycler_view);

        recentWithdrawals = new ArrayList<>();

        recentWithdrawalAdapter = new RecentWithdrawalAdapter(recentWithdrawals, getActivity());

        recyclerView.setAdapter(recentWithdrawalAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        // Every child is mapped to RecentWithdrawal without filtering, in the order the snapshot
        // gives them.
        withdrawalsListener = FirebaseDatabase.getInstance().getReference("recent_withdrawals").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Clearing before refilling turns each snapshot into a full replacement rather
                // than an append, so entries never duplicate.
                recentWithdrawals.clear();
                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    RecentWithdrawal recentWithdrawal = postSnapshot.getValue(RecentWithdrawal.class);
                    recentWithdrawals.add(recentWithdrawal);
                }
                // The adapter is told only after the list is complete, so it never draws a
                // half-built list.
                recentWithdrawalAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        // Detaches before the superclass tears down the view, so no callback updates the list
        // afterwards.
        FirebaseDatabase.getInstance().getReference("recent_withdrawals").removeEventListener(withdrawalsListener);
        super.onDestroyView();
    }

}
