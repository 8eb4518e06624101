/*
 * Lists the signed-in user's entries from withdrawal_requests, selected by their uid child. A live
 * ValueEventListener rebuilds a list that the adapter shares and then notifies the adapter. The
 * query and listener are kept in fields so onDestroy detaches exactly the listener it added.
 */
package com.alsarel.cloudminer.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.cloudminer.R;
import com.alsarel.cloudminer.adapter.RecentWithdrawalAdapter;
import com.alsarel.cloudminer.model.RecentWithdrawal;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * The signed-in user's own withdrawal requests: amount, status and date.
 */
public class WithdrawalHistoryActivity extends AppCompatActivity {
    /**
     * This is kept so onDestroy removes the listener from the same query it was attached to.
     */
    private Query requests;
    private ValueEventListener requestsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal_history);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        ArrayList<RecentWithdrawal> withdrawals = new ArrayList<>();
        RecentWithdrawalAdapter adapter = new RecentWithdrawalAdapter(withdrawals, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A signed-in user is required here. The uid is the key that equalTo matches against each
        // request's uid child.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        requests = FirebaseDatabase.getInstance().getReference("withdrawal_requests").orderByChild("uid").equalTo(uid);
        requestsListener = requests.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Each callback carries the whole result set, so the list is rebuilt rather than
                // appended to. No matching requests leaves an empty list.
                withdrawals.clear();
                for (DataSnapshot request : snapshot.getChildren()) {
                    // Only the fields RecentWithdrawal declares (username, status, amount,
                    // timestamp) are taken from each request.
                    withdrawals.add(request.getValue(RecentWithdrawal.class));
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaching here stops later changes from calling into this destroyed screen's adapter.
        requests.removeEventListener(requestsListener);
        super.onDestroy();
    }
}
