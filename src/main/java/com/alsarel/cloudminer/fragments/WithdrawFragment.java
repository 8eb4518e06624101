/*
 * Shows the signed-in user's satoshi balance, active plan and minimum withdrawal, and turns a
 * withdraw tap into a pending request in the realtime database. onCreateView attaches three value
 * listeners and then installs the click handlers. Two listeners sit on mining/<uid>/satoshi: one
 * updates the balance label and the other caches storedSatoshi. The third, on users/<uid>, fills
 * userDetails. The withdraw handler checks the typed amount against those cached values, so it
 * only works once the listeners have delivered; submit then writes under withdrawal_requests. A
 * saved wallet address lives in the user_prefs SharedPreferences and is used when the address
 * field is empty, and onDestroyView detaches all three listeners.
 */
package com.alsarel.cloudminer.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alsarel.cloudminer.R;
import com.alsarel.cloudminer.activity.WithdrawalHistoryActivity;
import com.alsarel.cloudminer.model.User;
import com.alsarel.cloudminer.model.WithdrawalRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

public class WithdrawFragment extends Fragment {

    TextView tvHashPowerPlan, tvMinWithdraw,tvBlockChainAddress;
    EditText edSatoshi,edBlockChainAddress;
    Button btnWithdraw,btnHistory,btnUpgrade,btnSave;
    /**
     * Filled by the users listener; it stays null until the first snapshot arrives, and the
     * withdraw handler treats null as an error.
     */
    User userDetails = null;

    /**
     * Balance cached by satoshiListener and compared against the requested amount; it becomes 0
     * when the node does not exist.
     */
    long storedSatoshi = 0;
    /**
     * Both balanceListener and satoshiListener are attached to this path, and onDestroyView
     * removes both from it.
     */
    DatabaseReference miningRef;
    ValueEventListener balanceListener, userListener, satoshiListener;
    TextView txtSatoshi;
    FirebaseAuth mAuth;
    FirebaseUser user;
    FirebaseDatabase mDatabase;

    /**
     * Kept as fields so the upgrade button's click handler can dismiss the dialog that
     * showUpgradeDialog builds.
     */
    AlertDialog.Builder dialogBuilder;
    AlertDialog alertDialog;


    SharedPreferences preferences;
    /**
     * The editor is taken once in onCreateView and reused by the save handler.
     */
    SharedPreferences.Editor editor;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_withdraw, container, false);

        tvHashPowerPlan = view.findViewById(R.id.tvHashPowerPlan);
        tvBlockChainAddress = view.findViewById(R.id.tvBlockChainAddress);
        tvMinWithdraw = view.findViewById(R.id.tvMinWithdraw);
        edSatoshi = view.findViewById(R.id.edSatoshi);
        edBlockChainAddress = view.findViewById(R.id.edBlockChainAddress);
        btnWithdraw = view.findViewById(R.id.btnWithdrawBTC);
        btnHistory = view.findViewById(R.id.btnViewHistory);
        btnSave = view.findViewById(R.id.btnSave);
        txtSatoshi = view.findViewById(R.id.txt_satoshi);


        mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
        mDatabase = FirebaseDatabase.getInstance();



        // The uid comes from getCurrentUser() without a null check, so a signed-in user is a
        // precondition for opening this screen.
        miningRef = FirebaseDatabase.getInstance().getReference("mining").child(user.getUid()).child("satoshi");
        balanceListener = miningRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if(snapshot.exists()){
                    // The stored value must be a whole number for this cast to hold, since the
                    // database returns integers as Long.
                    long satoshiCount = (long) snapshot.getValue();

                    txtSatoshi.setText(satoshiCount+ " SAT");

                }else {
                    txtSatoshi.setText("0 SAT");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


        // Set the BlockChain Address
        preferences = getActivity().getSharedPreferences("user_prefs",Context.MODE_PRIVATE);
        editor = preferences.edit();


        // An empty string means no address has been saved, so the label keeps the visibility set
        // by the layout.
        String BLOCKCHAIN = preferences.getString("BLOCKCHAIN","");
        if(!BLOCKCHAIN.equals("")){
            tvBlockChainAddress.setVisibility(View.VISIBLE);
            tvBlockChainAddress.setText("Saved Address: "+BLOCKCHAIN);
        }
        // Get User Details
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("users").child(uid);
        userListener = databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Runs on every change to the user node, so a plan change refreshes both labels
                // while the screen is open.
                userDetails = snapshot.getValue(User.class);
                if (userDetails == null) return;
                tvHashPowerPlan.setText("Active Plan: "+userDetails.getHashPower());
                // minWithdraw maps the plan to its label text; for example, "Standard" gives
                // "30000".
                tvMinWithdraw.setText(minWithdraw(userDetails.getHashPower()));

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


        // get SATOSHI Value
        DatabaseReference satoshiRef = FirebaseDatabase.getInstance()
                .getReference("mining")
                .child(uid)
                .child("satoshi");

        satoshiListener = satoshiRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Second listener on the same path as balanceListener; it only caches the number
                // for the withdraw checks and touches no view.
                storedSatoshi  = snapshot.exists() ? (long) snapshot.getValue() : 0;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


        btnWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // userDetails is null until the users listener has delivered, or when the node
                // cannot be read as a User.
                if(userDetails == null){
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(),SweetAlertDialog.ERROR_TYPE);
                    sweetAlertDialog.setTitleText("Oops...")
                                    .setContentText("Something went wrong!").show();
                            return;
                }


                String satoshiCountStr = edSatoshi.getText().toString().trim();

               if(satoshiCountStr.isEmpty()) {
                   edSatoshi.setError("Enter Satoshi");
                   edSatoshi.requestFocus();
                   return;
               }
                long satoshiCount;
                // Text such as "12a", or a value beyond the long range, throws here and gets the
                // same field error as empty input.
                try {
                    satoshiCount = Long.parseLong(satoshiCountStr);
                } catch (NumberFormatException e) {
                    edSatoshi.setError("Enter Satoshi");
                    edSatoshi.requestFocus();
                    return;
                }

                String userPlan  = userDetails.getHashPower();



                // A typed address takes precedence over the saved one, and the request is refused
                // only when both are empty.
                String coinWallet = edBlockChainAddress.getText().toString().trim();
                if (coinWallet.isEmpty()) coinWallet = preferences.getString("BLOCKCHAIN", "");
                if (coinWallet.isEmpty()) {
                    edBlockChainAddress.setError("Enter BTC Address");
                    edBlockChainAddress.requestFocus();
                    return;
                }
                // Check the minimum withdrawal and balance for the user's plan
                if(userPlan.equals("Basic")){
                    if (satoshiCount < 40000) {
                        // Display error message indicating that the satoshi value is less than the minimum withdrawal amount
                        SweetAlertDialog sweetAlertDialog1 = new SweetAlertDialog(getActivity(),SweetAlertDialog.WARNING_TYPE);
                        sweetAlertDialog1.setTitleText("Minimum Limit!")
                                .setContentText("Minimum Withdrawal is 40000 SAT").show();
                        return;
                    }
                    if (storedSatoshi < satoshiCount) {
                        SweetAlertDialog sweetAlertDialog1 = new SweetAlertDialog(getActivity(),SweetAlertDialog.ERROR_TYPE);
                        sweetAlertDialog1.setTitleText("Oops...")
                                .setContentText("You don't have enough SAT").show();
                        return;
                    }
                    // Inside the Basic branch userPlan is always "Basic", so a Basic user who
                    // passes both checks gets the upgrade dialog and submit is not called.
                    if(userPlan.equals("Basic")){
                        showUpgradeDialog();
                    }else {
                        submit(satoshiCount, coinWallet);
                    }

                }else if(userPlan.equals("Standard")){
                    if (satoshiCount < 30000) {
                        // Display error message indicating that the satoshi value is less than the minimum withdrawal amount
                        SweetAlertDialog sweetAlertDialog1 = new SweetAlertDialog(getActivity(),SweetAlertDialog.WARNING_TYPE);
                        sweetAlertDialog1.setTitleText("Minimum Limit!")
                                .setContentText("Minimum Withdrawal is 30000 SAT").show();
                        return;
                    }
                    if (storedSatoshi < satoshiCount) {
                        SweetAlertDialog sweetAlertDialog1 = new SweetAlertDialog(getActivity(),SweetAlertDialog.ERROR_TYPE);
                        sweetAlertDialog1.setTitleText("Oops...")
                                .setContentText("You don't have enough SAT").show();
                        return;
                    }

                    submit(satoshiCount, coinWallet);
                }else if(userPlan.equals("Platinum")){
                    if (satoshiCount < 15000) {
                        // Display error message indicating that the satoshi value is less than the minimum withdrawal amount
                        SweetAlertDialog sweetAlertDialog1 = new SweetAlertDialog(getActivity(),SweetAlertDialog.WARNING_TYPE);
                        sweetAlertDialog1.setTitleText("Minimum Limit!")
                                .setContentText("Minimum Withdrawal is 15000 SAT").show();
                        return;
                    }
                    if (storedSatoshi < satoshiCount) {
                        SweetAlertDialog sweetAlertDialog1 = new SweetAlertDialog(getActivity(),SweetAlertDialog.ERROR_TYPE);
                        sweetAlertDialog1.setTitleText("Oops...")
                                .setContentText("You don't have enough SAT").show();
                        return;
                    }

                    submit(satoshiCount, coinWallet);
                }else {
                    if (storedSatoshi < satoshiCount) {
                        SweetAlertDialog sweetAlertDialog1 = new SweetAlertDialog(getActivity(),SweetAlertDialog.ERROR_TYPE);
                        sweetAlertDialog1.setTitleText("Oops...")
                                .setContentText("You don't have enough SAT").show();
                        return;
                    }

                    submit(satoshiCount, coinWallet);
                }



            }
        });

        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the withdrawal history as a separate activity on top of the current one.
                Intent intent=new Intent(getActivity(), WithdrawalHistoryActivity.class);
                startActivity(intent);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String blockchain = edBlockChainAddress.getText().toString().trim();
                if (blockchain.isEmpty()){
                    edBlockChainAddress.setError("Please provide BlockChain Address");
                    edBlockChainAddress.requestFocus();
                    return;
                }
                // commit() writes synchronously, so the address is stored before the label
                // changes. The field is then cleared because the saved copy serves as the fallback
                // at withdraw time.
                editor.putString("BLOCKCHAIN",blockchain);
                editor.commit();
                edBlockChainAddress.setText("");
                tvBlockChainAddress.setVisibility(View.VISIBLE);
                tvBlockChainAddress.setText("Saved Address: "+blockchain);
                Toasty.info(getActivity(),"BlockChain Address Saved").show();

            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        miningRef.removeEventListener(balanceListener);
        // Only the listener was kept, not the reference, so the users reference is rebuilt from
        // the same user's uid to detach it.
        mDatabase.getReference("users").child(user.getUid()).removeEventListener(userListener);
        miningRef.removeEventListener(satoshiListener);
        super.onDestroyView();
    }

    /**
     * Builds a fresh dialog on each call. Its button swaps UpgradeFragment into
     * fragment_container, adds the withdraw screen to the back stack so Back returns to it, and
     * closes the dialog through the alertDialog field.
     */
    private void showUpgradeDialog() {
        dialogBuilder = new AlertDialog.Builder(getActivity());

        final View upgradeDialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_upgrade_dialog,null);
        dialogBuilder.setView(upgradeDialogView);

        btnUpgrade = upgradeDialogView.findViewById(R.id.btn_upgrade);

        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpgradeFragment upgradeFragment = new UpgradeFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, upgradeFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                alertDialog.dismiss();
            }
        });

        alertDialog = dialogBuilder.create();
        // Window features must be requested before the dialog is shown, so this call has to come
        // before show().
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();


    }

    /**
     * Refuses while the MINING_STARTED flag in mining_prefs is true; otherwise it writes a Pending
     * request under a push-generated key. Only the request record receives the amount, and no
     * balance node is written here.
     */
    private void submit(long satoshiCount, String coinWallet) {


        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("mining_prefs", Context.MODE_PRIVATE);
        boolean miningStarted = sharedPreferences.getBoolean("MINING_STARTED", false);

        if(miningStarted){

            new SweetAlertDialog(getActivity(),SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Oops...")
                    .setContentText("Please stop mining to withdraw SAT")
                    .show();
            return;
        }


        // Generate a unique ID for the withdrawal request
        DatabaseReference requestRef = FirebaseDatabase.getInstance().getReference("withdrawal_requests");
        // push() generates a unique, time-ordered key on the client without a network round trip;
        // the same key is also stored inside the record as its id.
        String requestId = requestRef.push().getKey();

        String uid = userDetails.getUid();
        String email = userDetails.getEmail();
        String username = userDetails.getUsername();
        String status = "Pending";
        long ts = System.currentTimeMillis();

        // Creating WithdrawalRequest Object
        WithdrawalRequest withdrawalRequest = new WithdrawalRequest(requestId,uid,email,username,status,satoshiCount,ts,coinWallet);

        // On success only the amount field is cleared; the address field and the typed amount are
        // left unchanged on failure, so the user can retry.
        requestRef.child(requestId).setValue(withdrawalRequest)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        // After the withdraw request created, now clear edSatoshi
                        if(task.isSuccessful()){
                            edSatoshi.setText("");

                            SweetAlertDialog sweetAlertDialog1 = new SweetAlertDialog(getActivity(),SweetAlertDialog.SUCCESS_TYPE);
                            sweetAlertDialog1.setTitleText("Submitted Successfully")
                                    .setContentText("Your withdrawal request submitted successfully.").show();
                        }else {
                            new SweetAlertDialog(getActivity(),SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText("Your withdrawal request was not submitted.").show();
                        }
                    }
                });
    }

    /**
     * Returns the text shown as the minimum for a plan. Unknown plans keep the initial "40000",
     * while Gold and Diamond get a phrase instead of a number. A null plan would throw at the
     * switch.
     */
    private String minWithdraw(String userPlan) {
        String min = "40000";


        switch (userPlan) {
            case "Basic":
                min = "40000";
                break;
            case "Standard":
                min = "30000";
                break;
            case "Platinum":
                min = "15000";
                break;
            case "Gold":
                min = "Instant Withdrawal";
                break;
            case "Diamond":
                min = "Instant Withdrawal";
                break;
        }



        return min;
    }


}
