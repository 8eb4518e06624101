/*
 * Lists the users whose invitedBy field equals the last six characters of the signed-in user's
 * uid, which act as the referral code. onCreateView sets up a vertical RecyclerView over one
 * shared list and attaches a live query listener. On every change the listener rebuilds that list
 * and notifies the adapter. onDestroyView detaches the listener.
 */
package com.alsarel.cloudminer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.cloudminer.R;
import com.alsarel.cloudminer.adapter.YourReferralAdapter;
import com.alsarel.cloudminer.model.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class YourReferalsFragment extends Fragment {

    RecyclerView recyclerView;
    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place rather
     * than replaced.
     */
    ArrayList<User> referrals;

    YourReferralAdapter yourReferralAdapter;
    Query referralsQuery;
    ValueEventListener referralsListener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_your_referals, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);

        referrals = new ArrayList<>();

        yourReferralAdapter = new YourReferralAdapter(referrals,getActivity());

        recyclerView.setAdapter(yourReferralAdapter);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);


        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        int lengthOfUid = uid.length();

        // Extract the last six letters of the UID
        String lastSixCharacters = uid.substring(lengthOfUid - 6);


        // Get Reference
        DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference("users");

        // get your referrals
        referralsQuery = usersRef.orderByChild("invitedBy").equalTo(lastSixCharacters);
        referralsListener = referralsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each callback delivers the full result set, so clearing first keeps earlier
                // results from being listed twice.
                referrals.clear();

                for (DataSnapshot dataSnapshot : snapshot.getChildren()){
                    User user = dataSnapshot.getValue(User.class);

                    // Keeps only exact matches, repeating for each child the same test the equalTo
                    // query already applied.
                    if (user.getInvitedBy().equals(lastSixCharacters)){
                        referrals.add(user);
                    }
                }


                // A single full refresh is enough because the whole list is rebuilt on each
                // update.
                yourReferralAdapter.notifyDataSetChanged();


            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });



        return view;
    }

    @Override
    public void onDestroyView() {
        referralsQuery.removeEventListener(referralsListener);
        super.onDestroyView();
    }
}
