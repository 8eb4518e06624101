/*
 * Shows who the signed-in user has invited and lets them share an invitation message. The
 * invitation code is the last six characters of the user's uid. The share button sends that code
 * in a plain-text message. A live listener on the whole users node keeps only the users whose
 * invitedBy equals the same code. The listener is stored in a field so that onDestroyView can
 * detach it from the same node it was added to.
 */
package com.alsarel.cloudminer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alsarel.cloudminer.R;
import com.alsarel.cloudminer.adapter.YourReferralAdapter;
import com.alsarel.cloudminer.model.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class InviteFragment extends Fragment {
    Button btnInvite;
    RecyclerView recyclerView;
    /**
     * Backing list handed to the adapter by reference; the listener empties and refills this same
     * object, so the adapter never needs a new list.
     */
    ArrayList<User> referrals;
    YourReferralAdapter yourReferralAdapter;
    /**
     * Held so onDestroyView can remove exactly this listener instance; a different instance would
     * not detach it.
     */
    ValueEventListener usersListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_invite, container, false);

        btnInvite = v.findViewById(R.id.btnInvite);

        // The uid read here is captured by both the share click handler and the database listener
        // below.
        FirebaseUser firebaseUser= FirebaseAuth.getInstance().getCurrentUser();
        String uid = firebaseUser.getUid();

        recyclerView = v.findViewById(R.id.recycler_view);

        referrals = new ArrayList<>();

        yourReferralAdapter = new YourReferralAdapter(referrals, getActivity());

        recyclerView.setAdapter(yourReferralAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as invitationCode below, so the code in the message matches what the
                // listener filters on; for example, a uid ending in "k3Xq9Z" gives the code
                // "k3Xq9Z".
                String code= uid.substring(uid.length()-6);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                String Body="Hey, i am using AlfaBit Miner app for free bitcoin mining in android..\n\n Download it from here \nhttp://"
                        + "play.google.com/store/apps/details?id=" +
                        getActivity().getPackageName()
                        +" and earn 10$ worth of bitcoin instantly when you're using my invitation code in the signup window. \n\nMy code is:"+code;
                String sub = "Install and Win 3200 points";
                i.putExtra(Intent.EXTRA_SUBJECT, sub);
                i.putExtra(Intent.EXTRA_TEXT, Body);
                // The chooser lets the user pick any app that accepts a plain-text send, with the
                // subject and body as extras.
                getActivity().startActivity(Intent.createChooser(i, "Share Via"));
            }
        });

        final String invitationCode= uid.substring(uid.length()-6);

        // Reads every child of users and filters on the device, so any change anywhere under users
        // re-runs the whole scan.
        usersListener = FirebaseDatabase.getInstance().getReference("users").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Emptying first makes each snapshot a full rebuild, so a referral already listed
                // is not added twice on the next update.
                referrals.clear();
                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    User referral = postSnapshot.getValue(User.class);
                    if(referral.getInvitedBy().equals(invitationCode)){
                        referrals.add(referral);
                    }
                }
                // One notify after the whole rebuild, rather than one per item, redraws the list
                // once per snapshot.
                yourReferralAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        // Must use the same path the listener was added to; otherwise it keeps firing into a list
        // whose views are gone.
        FirebaseDatabase.getInstance().getReference("users").removeEventListener(usersListener);
        super.onDestroyView();
    }

}
