/*
 * Each field is stored under its own name at withdrawal_requests/<requestId>. RecentWithdrawal
 * reads back username, status, amount and timestamp from the same entries. With no no-argument
 * constructor, Firebase's getValue cannot build this class.
 */
package com.alsarel.cloudminer.model;

/**
 * A request stored at withdrawal_requests/<requestId>.
 */
public class WithdrawalRequest {
    public String requestId, uid, email, username, status, address;
    public long amount, timestamp;

    public WithdrawalRequest(String requestId, String uid, String email, String username, String status, long amount, long timestamp, String address) {
        this.requestId = requestId;
        this.uid = uid;
        this.email = email;
        this.username = username;
        this.status = status;
        this.amount = amount;
        this.timestamp = timestamp;
        this.address = address;
    }
}
