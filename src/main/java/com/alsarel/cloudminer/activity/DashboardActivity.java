/*
 * The main screen after sign-in. It reads the signed-in user's profile from users/<uid> and the
 * mined balance from mining/<uid>/satoshi in Firebase Realtime Database, shows the latest
 * announcement, and fetches the USD Bitcoin rate over HTTP. A start/stop image flips a
 * MINING_STARTED flag in the mining_prefs preferences and starts or stops MiningService with a
 * delay and increment chosen from the user's hash-power plan. Bottom navigation swaps four
 * fragments into one container and highlights the chosen tab. initUI must run before any listener
 * or fragment code, and userDetails, filled by the profile listener, gates both mining and
 * settings.
 */
package com.alsarel.cloudminer.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alsarel.cloudminer.BaseActivity;
import com.alsarel.cloudminer.R;
import com.alsarel.cloudminer.fragments.InviteFragment;
import com.alsarel.cloudminer.fragments.RecentWithdrawalsFragment;
import com.alsarel.cloudminer.fragments.UpgradeFragment;
import com.alsarel.cloudminer.fragments.WithdrawFragment;
import com.alsarel.cloudminer.model.AnnouncItems;
import com.alsarel.cloudminer.model.User;
import com.alsarel.cloudminer.util.MiningService;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends BaseActivity {
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    LinearLayout linearContainer;
    ImageView  btnInviteFriends, btnWithdrawBTC,ivStartStop;

    ImageView btnRecentWithdrawals;
    Button btnClose;
    ImageView btnYourReferals;
    FirebaseAuth mAuth;
    FirebaseDatabase mDatabase;
    ImageView btnUpgradeHashpower;
    FirebaseUser user;
    User userDetails;
    User user_exist = null;
    TextView txt_title,txt_details;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    private ProgressDialog mProgressDialog;
    SpinKitView spinKitView;
    LinearLayout linearHd;

    /**
     * announcementRef is bound to "announcement" when the field is created. miningRef is only
     * assigned in getUserDetails, so it stays null when no user is signed in.
     */
    DatabaseReference miningRef,announcementRef= FirebaseDatabase.getInstance().getReference("announcement");
    /**
     * These are kept so that onDestroy can detach the same listener instances that onCreate and
     * getUserDetails registered.
     */
    ValueEventListener announcementListener, userListener, balanceListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        OneSignal.initWithContext(DashboardActivity.this);
        OneSignal.setAppId(ONESIGNAL_APP_ID);
        // Views are looked up first, because the rate request, the tab highlight and the database
        // listeners all write into them.
        initUI();
        getBTCCurrentRate();
        showProgressDialog();
        mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
        mDatabase = FirebaseDatabase.getInstance();
        // With no signed-in user, getUserDetails is skipped. miningRef, userListener and
        // balanceListener then stay null, and userDetails never loads.
        if (user == null) {
            /**
             * User signed out logic
             */
            showProgressDialog();
        } else {
            /**
             * User Signed in logic
             */
            getUserDetails();
        }


        // The screen opens on the recent-withdrawals tab, index 0, which also highlights that tab.
        showFragment(new RecentWithdrawalsFragment(), 0);
        // onResume reads the same preferences file and MINING_STARTED key to pick the toggle icon.
        preferences =getSharedPreferences("mining_prefs", Context.MODE_PRIVATE);
        editor=preferences.edit();

        ivStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until the profile has loaded, because manageMining needs the plan and uid.
                if (userDetails==null) return;

                // The stored flag, not the service state, decides the direction. When it is false,
                // mining starts and the icon switches to the off image; when it is true, mining
                // stops.
                if (!preferences.getBoolean("MINING_STARTED",false)){
                    // commit writes synchronously, so the flag is saved before the service is
                    // started or stopped.
                    editor.putBoolean("MINING_STARTED",true);
                    editor.commit();
                    ivStartStop.setImageResource(R.drawable.off);
                    if (Build.VERSION.SDK_INT==Build.VERSION_CODES.N_MR1)
                    {
                        manageMining(true);
                    }else {
                        manageMining(true);
                    }
                }else {
                    editor.putBoolean("MINING_STARTED",false);
                    editor.commit();
                    ivStartStop.setImageResource(R.drawable.on);
                    if (Build.VERSION.SDK_INT==Build.VERSION_CODES.N_MR1)
                    {
                        manageMining(false);
                    }else {
                        manageMining(false);
                    }
                }


            }
        });

        // Each snapshot of announcement holds one child per item. The loop writes every child into
        // the same two views, so the last child in the snapshot's order is the one left on screen.
        // The listener stays attached until onDestroy.
        announcementListener = announcementRef.addValueEventListener(new ValueEventListener() {
            @Override
           public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    AnnouncItems item = d.getValue(AnnouncItems.class);
                    String title = item.getTitle().toString();
                    String details = item.getDescription();
                    txt_title.setText(title);
                    txt_details.setText(details);

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(DashboardActivity.this, "Fetching error", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Stops the three database listeners, so a destroyed dashboard is no longer updated or kept.
     */
    @Override
    protected void onDestroy() {
        announcementRef.removeEventListener(announcementListener);
        // miningRef is non-null only after getUserDetails has run, and that needs a signed-in
        // user, so user.getUid() and both listeners are set inside this branch.
        if (miningRef != null) {
            mDatabase.getReference("users").child(user.getUid()).removeEventListener(userListener);
            miningRef.removeEventListener(balanceListener);
        }
        super.onDestroy();
    }


    /**
     * Starts or stops MiningService with plan-based timing. It returns silently while userDetails
     * has not loaded; the start/stop tap is ignored until then.
     */
    public void manageMining(boolean startMining)
    {
        if (userDetails==null) return;
        int   delay=20000;
        int incrementValue=getIncrementValue(userDetails.getHashPower());
        // Basic gets a 15000 ms delay, and every other plan, unknown names included, gets 14000
        // ms. For example, Gold passes DELAY 14000 with INCREMENT 3.
        if (!userDetails.getHashPower().equals("Basic")){
            delay=14000;
        }
        else {
            delay=15000;
        }

        if (startMining)
        {
            Intent intent = new Intent(this, MiningService.class);
            intent.putExtra("DELAY",delay);
            intent.putExtra("INCREMENT",incrementValue);
            intent.putExtra("UID",userDetails.getUid());
            // ContextCompat calls startForegroundService on Android 8.0 and newer, and
            // startService on older versions.
            ContextCompat.startForegroundService(this,intent);
        }
        else {
            Intent intent = new Intent(this, MiningService.class);
            // Stopping needs no extras, because the intent only has to name the service class.
            stopService(intent);
        }

    }

    /**
     * Maps a plan name to the INCREMENT extra. Basic, Standard and any unrecognized name give 1,
     * Platinum gives 2, Gold 3 and Diamond 4. A null name throws NullPointerException from the
     * String switch.
     */
    private int getIncrementValue(String hashpowerPlan) {
        int value;
        switch (hashpowerPlan) {
            case "Basic":
                value = 1;
                break;
            case "Standard":
                value = 1;
                break;
            case "Platinum":
                value = 2;
                break;
            case "Gold":
                value = 3;
                break;
            case "Diamond":
                value = 4;
                break;
            default:
                value = 1;
                break;
        }
        return value;
    }



    @Override
    protected void onResume() {
        // Each time the screen returns, the toggle icon is restored from the stored flag, so it
        // matches a start or stop made before the activity was recreated. The off image means
        // mining is running.
        if (preferences.getBoolean("MINING_STARTED",false)){
            ivStartStop.setImageResource(R.drawable.off);
        }else {
            ivStartStop.setImageResource(R.drawable.on);
        }
        super.onResume();
    }

    /**
     * Fetches the public ticker and shows the USD "last" field as "$" followed by the raw string.
     * A new Volley queue is built on each call. A parse failure only prints the stack trace, and a
     * network error is ignored, leaving tvBTCRate as the layout set it.
     */
    private void getBTCCurrentRate() {
        String url = "https://blockchain.info/ticker";
        RequestQueue queue = Volley.newRequestQueue(this);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String formattedPrice = jsonObject.getJSONObject("USD").getString("last");
                            tvBTCRate.setText("$" + formattedPrice);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        queue.add(stringRequest);

    }

    TextView tvRecentWithdrawals, tvInviteFriends, tvYourReferals, tvWithdrawBTC, tvUpgradeHashpower;
    TextView tvUsername, tvBTCRate, tvDeviceId, tvHashpowerPlan, tvSpeed, tvBTCBalance;

    /**
     * Binds every view field used elsewhere. The lookups rely on activity_dashboard already being
     * the content view.
     */
    private void initUI() {
        btnRecentWithdrawals = findViewById(R.id.btnRecentWithdrawals);
        btnInviteFriends = findViewById(R.id.btnInviteFriends);
        btnYourReferals = findViewById(R.id.btnYourReferals);
        btnWithdrawBTC = findViewById(R.id.btnWithdrawBTC);
        btnUpgradeHashpower = findViewById(R.id.btnUpgradeHashpower);

        tvRecentWithdrawals = findViewById(R.id.tvRecentWithdrawals);
        tvInviteFriends = findViewById(R.id.tvInviteFriends);
        tvYourReferals = findViewById(R.id.tvYourReferals);
        tvWithdrawBTC = findViewById(R.id.tvWithdrawBTC);
        tvUpgradeHashpower = findViewById(R.id.tvUpgradeHashpower);

        tvUsername = findViewById(R.id.tvUsername);
        tvBTCRate = findViewById(R.id.tvBTCRate);

        tvDeviceId = findViewById(R.id.tvDeviceId);
        tvHashpowerPlan = findViewById(R.id.tvHashpowerPlan);
        tvSpeed = findViewById(R.id.tvSpeed);

        tvBTCBalance = findViewById(R.id.tvBTCBalance);
        ivStartStop=findViewById(R.id.ivStartStop);
         txt_title =  findViewById(R.id.txt_title);   txt_details =  findViewById(R.id.txt_details);
        linearContainer = findViewById(R.id.linearContainer);
    }

    /**
     * Requires a non-null user. It attaches two live listeners: one on users/<uid> that fills
     * userDetails and the profile texts, and one on the balance node. Each fires once with the
     * current value and again on every change.
     */
    private void getUserDetails() {
        miningRef = FirebaseDatabase.getInstance().getReference("mining").child(user.getUid()).child("satoshi");

        userListener = mDatabase.getReference("users").child(user.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // userDetails is replaced on every profile change, so a new plan written to
                // users/<uid> is used by the next manageMining call.
                userDetails = dataSnapshot.getValue(User.class);
                // A signed-in account without a users/<uid> profile has no details to show.
                if (userDetails == null) {
                    hideProgressDialog();
                    return;
                }

                tvUsername.setText("Hello, " + userDetails.getUsername());
                tvDeviceId.setText("Device ID: " + userDetails.getDeviceId());
                tvHashpowerPlan.setText(userDetails.getHashPower());
                tvSpeed.setText(getSpeed(userDetails.getHashPower()));
                hideProgressDialog();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Failed to read value
            }
        });

        balanceListener = miningRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                if (dataSnapshot.exists()) {
                    // The stored integer is read back as a Long, divided by 10,000,000 and printed
                    // with seven decimals. For example, 12345678 shows as 1.2345678 BTC and 5
                    // shows as 0.0000005 BTC.
                    long minedCoin = (long) dataSnapshot.getValue();

                    double balance = (double) minedCoin / 10000000;
                    DecimalFormat df = new DecimalFormat("#0.0000000");
                    tvBTCBalance.setText(df.format(balance) + " BTC");

                } else {

                    // A missing node shows a zero balance in the same seven-decimal format.
                    tvBTCBalance.setText("0.0000000 BTC");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
            }
        });
    }

    /**
     * Returns the display speed for a plan name. Unknown names fall back to the Basic text "20
     * Gh/s", and as in getIncrementValue, a null name throws from the switch.
     */
    private String getSpeed(String hashpowerPlan) {
        String speedString;
        switch (hashpowerPlan) {
            case "Basic":
                speedString = "20 Gh/s";
                break;
            case "Standard":
                speedString = "50 Gh/s";
                break;
            case "Platinum":
                speedString = "80 Gh/s";
                break;
            case "Gold":
                speedString = "150 Gh/s";
                break;
            case "Diamond":
                speedString = "250 Gh/s";
                break;
            default:
                speedString = "20 Gh/s";
                break;
        }
        return speedString;
    }


    /**
     * Click handler wired from the layout. Each icon shares a case with its surrounding layout, so
     * tapping either one opens the same tab. Only the first tab shows linearContainer; the other
     * three set it to GONE.
     */
    public void bottomNavClick(View view) {
        switch (view.getId()) {
            case R.id.btnRecentWithdrawals:
            case R.id.recentWithdrawalsLinearLayout:
                linearContainer.setVisibility(LinearLayout.VISIBLE);
                showFragment(new RecentWithdrawalsFragment(), 0);

                break;
            case R.id.btnInviteFriends:
            case R.id.inviteFriendsLinearLayout:
                linearContainer.setVisibility(LinearLayout.GONE);
                showFragment(new InviteFragment(), 1);
                break;
            case R.id.btnWithdrawBTC:
            case R.id.withdrawBTCLinearLayout:
                linearContainer.setVisibility(LinearLayout.GONE);
                showFragment(new WithdrawFragment(), 2);
                break;
            case R.id.btnUpgradeHashpower:
            case R.id.upgradeHashpowerLinearLayout:
                linearContainer.setVisibility(LinearLayout.GONE);
                showFragment(new UpgradeFragment(), 3);
                break;
        }
    }

    /**
     * Replaces whatever fragment is in fragment_container and then highlights tab pos. Nothing is
     * added to the back stack, so Back does not step through earlier tabs.
     */
    private void showFragment(Fragment fragment, int pos) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();

        changeNavigationItemColor(pos);
    }

    /**
     * Resets all four tabs to white icons and black labels, then highlights the tab at pos with
     * its yellow icon and a colorPrimaryDark label. A pos outside 0 to 3 leaves no tab
     * highlighted.
     */
    private void changeNavigationItemColor(int pos) {
        btnRecentWithdrawals.setImageResource(R.drawable.home_white);
        btnInviteFriends.setImageResource(R.drawable.invite_white);
        btnWithdrawBTC.setImageResource(R.drawable.wallet_white);
        btnUpgradeHashpower.setImageResource(R.drawable.upgrade_white);

        tvRecentWithdrawals.setTextColor(Color.BLACK);
        tvInviteFriends.setTextColor(Color.BLACK);
        tvWithdrawBTC.setTextColor(Color.BLACK);
        tvUpgradeHashpower.setTextColor(Color.BLACK);

        switch (pos) {
            case 0:
                btnRecentWithdrawals.setImageResource(R.drawable.home_yellow);
                tvRecentWithdrawals.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            case 1:
                btnInviteFriends.setImageResource(R.drawable.invite_yellow);
                tvInviteFriends.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            case 2:
                btnWithdrawBTC.setImageResource(R.drawable.wallet_yellow);
                tvWithdrawBTC.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            case 3:
                btnUpgradeHashpower.setImageResource(R.drawable.upgrade_yellow);
                tvUpgradeHashpower.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
        }
    }

    /**
     * Taps are ignored until the profile has loaded; after that the username is passed to
     * SettingsActivity as USERNAME.
     */
    public void settingsClick(View view) {
        if (userDetails==null){
            return;
        }
        Intent intent = new Intent(DashboardActivity.this, SettingsActivity.class);
        intent.putExtra("USERNAME", userDetails.getUsername());
        startActivity(intent);
    }
}
