/*
 * Runs as a foreground service and, every DELAY ms on the main looper, writes mining/<UID>/satoshi
 * as the last value seen plus INCREMENT. A value listener keeps satoshi current, and the tick
 * Runnable reposts itself after each write. Every start command first drops the earlier listener
 * and tick, so only one loop runs at a time. onDestroy removes both.
 */
package com.alsarel.cloudminer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.alsarel.cloudminer.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Foreground service that adds INCREMENT to mining/<UID>/satoshi every DELAY milliseconds until
 * it is stopped.
 */
public class MiningService extends Service {
    private static final String CHANNEL_ID = "mining";

    /**
     * Ticks and Firebase callbacks both run on the main thread, so satoshi is never read and
     * written at the same moment.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tick;
    /**
     * This is the last value the database reported, not a local counter. Each tick writes it plus
     * increment, and the listener then brings the written value back.
     */
    private long satoshi;
    private DatabaseReference satoshiRef;
    private ValueEventListener satoshiListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist from Android O on; creating one that already exists changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Mining", NotificationManager.IMPORTANCE_LOW));
        }
        // Using id 1 every time means repeated starts update a single notification.
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.on)
                .setContentTitle("Mining is running")
                .build());

        // The defaults apply when an extra is missing. DashboardTest sees 15000 and 1 for the
        // Basic plan, and 14000 and 3 for Gold.
        int delay = intent.getIntExtra("DELAY", 15000);
        int increment = intent.getIntExtra("INCREMENT", 1);
        // The old listener is detached before the reference is replaced. Otherwise it would keep
        // overwriting satoshi with the previous UID's value.
        if (satoshiRef != null) satoshiRef.removeEventListener(satoshiListener);
        satoshiRef = FirebaseDatabase.getInstance().getReference("mining")
                .child(intent.getStringExtra("UID")).child("satoshi");
        satoshiListener = satoshiRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing node counts as 0. With increment 1, the ticks write 1 and then 2,
                // which is what DashboardTest reads after two 15000 ms steps.
                satoshi = snapshot.exists() ? (long) snapshot.getValue() : 0;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });

        // Cancels the loop from an earlier start before a new one is posted.
        handler.removeCallbacks(tick);
        tick = new Runnable() {
            @Override
            public void run() {
                satoshiRef.setValue(satoshi + increment);
                // Reposting from inside run keeps the ticks going every delay ms until
                // removeCallbacks.
                handler.postDelayed(this, delay);
            }
        };
        handler.postDelayed(tick, delay);
        // The system does not recreate the service after killing it; mining resumes only on a new
        // start command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ticks are stopped first, then the listener is detached, so no write follows destruction.
        handler.removeCallbacks(tick);
        if (satoshiRef != null) satoshiRef.removeEventListener(satoshiListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
