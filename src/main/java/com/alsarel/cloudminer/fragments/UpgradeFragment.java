/*
 * Sells hash-power plans through Play Billing and records the plan bought on the user's database
 * record. onCreateView sets up two linked spinners, a custom-plan dialog and a BillingClient whose
 * purchase listener passes each purchase to verifyPayment. It then starts the connection; only a
 * successful setup runs getProducts, which binds each plan button to its product details.
 * verifyPayment consumes the purchase and, once that succeeds, stores a clicks count in Prefs and
 * writes the plan name under users/<uid>/hashPower. onResume re-queries owned purchases, so any
 * left unconsumed go through the same path.
 */
package com.alsarel.cloudminer.fragments;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alsarel.cloudminer.R;
import com.alsarel.cloudminer.model.User;
import com.alsarel.cloudminer.util.Prefs;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

public class UpgradeFragment extends Fragment {

    Button btnStandardPlan, btnPlatinumPlan, btnGoldPlan, btnDiamondPlan, btnCustom;
    /**
     * Built in onCreateView, which the fragment lifecycle runs before onResume, where this client
     * is also used.
     */
    private BillingClient billingClient;
    private SkuDetails mSkuDetails;
    DatabaseReference miningRef;

    User userDetails;
    Prefs prefs;
    SharedPreferences sharedPreferences;

    FirebaseAuth mAuth;
    FirebaseUser user;

    FirebaseDatabase mDatabase;

    /**
     * Index-aligned with spPrice: position i in one array pairs with position i in the other, for
     * example 150 Gh/s with Price: $120. The two spinner listeners rely on this pairing.
     */
    String[] spSpeed = {"50 Gh/s", "80 Gh/s", "150 Gh/s", "250 Gh/s"};

    String[] spPrice = {"Price: $30","Price: $70","Price: $120", "Price: $190"};

    ImageView copy_imageview;
    Button send_gmail;

    TextView txt_copy_address;
    AlertDialog.Builder dialogBuilder;

    AlertDialog alertDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_upgrade_hash_power, container, false);

        btnStandardPlan = v.findViewById(R.id.btnStandardPlan);
        btnPlatinumPlan = v.findViewById(R.id.btnPlatinumPlan);
        btnGoldPlan = v.findViewById(R.id.btnGoldPlan);
        btnDiamondPlan = v.findViewById(R.id.btnDiamondPlan);
        btnCustom = v.findViewById(R.id.btnCustom);

        mAuth = FirebaseAuth.getInstance();

        user = mAuth.getCurrentUser();

        mDatabase = FirebaseDatabase.getInstance();

        Spinner spinnerSpeed = v.findViewById(R.id.spinnerSpeed);
        Spinner spinnerPrice = v.findViewById(R.id.spinnerPrice);

        ArrayAdapter speedAdapter = new ArrayAdapter( getActivity().getApplicationContext(), R.layout.spinner_style,spSpeed);
        ArrayAdapter priceAdapter = new ArrayAdapter( getActivity().getApplicationContext(), R.layout.spinner_style,spPrice);

        spinnerSpeed.setAdapter(speedAdapter);
        spinnerPrice.setAdapter(priceAdapter);

        spinnerSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Mirrors the chosen index into the price spinner. The price listener does the
                // same in return, so both spinners always show the same pair.
                spinnerPrice.setSelection(position);
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        spinnerPrice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                spinnerSpeed.setSelection(position);
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        prefs = new Prefs(getActivity());
        FirebaseAuth.getInstance().getCurrentUser().getUid();

        btnCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        // A fresh builder and popup view are made on every tap, so the dialog fields below always
        // point at the newest popup.
        dialogBuilder = new AlertDialog.Builder(getActivity());
        View popupCustomPlan = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        dialogBuilder.setView(popupCustomPlan);
        copy_imageview = popupCustomPlan.findViewById(R.id.copy_imageview);
        send_gmail = popupCustomPlan.findViewById(R.id.send_gmail);
        txt_copy_address = popupCustomPlan.findViewById(R.id.txt_copy_address);

        send_gmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Builds an email intent with recipient, subject and body filled in. If no app can
                // handle it, the catch shows a toast instead of letting the exception escape.
                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.setType("message/rfc822");
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                Email.putExtra(Intent.EXTRA_SUBJECT, "I need upgrade my plan!");
                Email.putExtra(Intent.EXTRA_TEXT, "Write your message here!" );
                try {
                    startActivity(Intent.createChooser(Email, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toasty.error(getActivity(), "There are no email clients installed.",Toast.LENGTH_SHORT).show();
                }
            }
        });

        copy_imageview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies whatever text the popup's address view currently shows, then confirms
                // with a toast.
                ClipData clip = ClipData.newPlainText("text", txt_copy_address.getText());
                clipboard.setPrimaryClip(clip);
                Toasty.success(getActivity(), "Address Copied", Toast.LENGTH_LONG).show();

            }
        });
        alertDialog = dialogBuilder.create();
        // Called after create() and before show(), since window features must be requested before
        // the dialog's content is installed.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();

            }
        });
        // This listener receives the result of every purchase flow launched on this client. Only
        // an OK result with a non-null list is processed, and each purchase goes to verifyPayment.
        billingClient = BillingClient.newBuilder(getActivity().getApplicationContext())
                .setListener((billingResult, list) -> {
                    if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK &&
                     list!=null){
                        for (Purchase purchase : list) {
                            Log.d("TestA2d",""+list);
                            verifyPayment(purchase);
                        }
                    }
                })
                .enablePendingPurchases()
                .build();

        // Product lookup happens only after this connection reports success, so the plan buttons
        // stay unbound until then.
        connectGooglePlayBilling();
        return v;
    }

    void connectGooglePlayBilling(){
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK){
                    getProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Retries on every disconnect. Each later successful setup runs getProducts again
                // and rebinds the buttons with fresh details.
                connectGooglePlayBilling();
            }
        });
    }

    void getProducts(){

        // These four ids must match the strings tested in the callback below and in verifyPayment;
        // a plan missing from either check is never bound or never granted.
        List<String> skuList =new ArrayList<>();
        skuList.add("standard");
        skuList.add("platinum");
        skuList.add("gold");
        skuList.add("diamond");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // Until this callback returns, the four plan buttons have no click handler, so taps do
        // nothing. A product absent from the result leaves its button unbound.
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, list) -> {
            if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK &&
            list!=null){
                for (SkuDetails skuDetails : list){
                    if(skuDetails.getSku().equals("standard")){
                        // The lambda captures this loop's skuDetails, so each button launches its
                        // own product.
                        btnStandardPlan.setOnClickListener((v) -> launchPurchaseFlow(skuDetails));
                    }else if(skuDetails.getSku().equals("platinum")){
                        btnPlatinumPlan.setOnClickListener((v) -> launchPurchaseFlow(skuDetails));
                    }else if(skuDetails.getSku().equals("gold")){
                        btnGoldPlan.setOnClickListener((v) -> launchPurchaseFlow(skuDetails));
                    }else if(skuDetails.getSku().equals("diamond")){
                        btnDiamondPlan.setOnClickListener((v) -> launchPurchaseFlow(skuDetails));
                    }
                }
            }
        });
  }

  void launchPurchaseFlow(SkuDetails skuDetails){
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // Opens the Play purchase screen over the current activity. The outcome arrives in the
        // client's purchases listener, not here.
        billingClient.launchBillingFlow(getActivity(), params);
  }

  void verifyPayment(Purchase purchase){
        // Consuming by purchase token lets the same plan be bought again. The plan is granted only
        // inside the consume callback, after an OK result.
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        ConsumeResponseListener listener = (billingResult, s) -> {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)  {
                // Only the first product id of the purchase is checked. For example, a gold
                // purchase sets clicks to 50 and hashPower to Gold; standard, platinum and diamond
                // give 5, 15 and 90.
                if (purchase.getSkus().get(0).equals("standard")) {
                    updateClicks(5);
                    updateStandardSpeed();
                }else if(purchase.getSkus().get(0).equals("platinum")){
                    updateClicks(15);
                    updatePlatinumSpeed();
                }else if(purchase.getSkus().get(0).equals("gold")){
                    updateClicks(50);
                    updateGoldSpeed();
                }else if(purchase.getSkus().get(0).equals("diamond")) {
                    updateClicks(90);
                    updateDiamondSpeed();
                }
            }
        };
        billingClient.consumeAsync(params, listener);
  }

  void updateClicks(int clicks){
            // Passes the count as given to Prefs under clicks; nothing here adds it to an earlier
            // value.
            prefs.setInt("clicks",clicks);
  }

    @Override
    public void onResume() {
        super.onResume();
        // Catches purchases finished while the fragment was not showing, or whose consume did not
        // complete. Only PURCHASED ones not yet acknowledged are sent on, so pending purchases
        // wait for a later resume.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, list) -> {
            if (result.getResponseCode() ==BillingClient.BillingResponseCode.OK){
                for (Purchase purchase: list){
                    if (purchase.getPurchaseState() ==Purchase.PurchaseState.PURCHASED &&
                    !purchase.isAcknowledged()) {
                        verifyPayment(purchase);
                    }
                }
            }
        });
               }


    private void updateStandardSpeed() {

        // Writes the plan name under users/<uid>/hashPower. The toast is shown from the completion
        // callback.
        mDatabase.getReference("users").child(user.getUid()).child("hashPower").setValue("Standard").addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                Toasty.success(getActivity(), "Standard Plan Active Successfully", Toast.LENGTH_LONG).show();
            }
        });

    }

    private void updatePlatinumSpeed() {

        // Same write as the other plans, with the value Platinum; the success dialog appears when
        // the write task completes.
        mDatabase.getReference("users").child(user.getUid()).child("hashPower").setValue("Platinum").addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Success")
                        .setContentText("Platinum Plan Active Successfully")
                        .show();
            }
        });

    }

    private void updateGoldSpeed() {

        // Sets hashPower to Gold for the current uid, then shows the success dialog when the task
        // completes.
        mDatabase.getReference("users").child(user.getUid()).child("hashPower").setValue("Gold").addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Success")
                        .setContentText("Gold Plan Active Successfully")
                        .show();
            }
        });

    }

    private void updateDiamondSpeed() {

        // Sets hashPower to Diamond for the current uid. Completion triggers the same kind of
        // success dialog as the other plans.
        mDatabase.getReference("users").child(user.getUid()).child("hashPower").setValue("Diamond").addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Success")
                        .setContentText("Diamond Plan Active Successfully")
                        .show();
            }
        });

    }

}
