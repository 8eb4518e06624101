/*
 * Mapping target for reads only; amount and timestamp stay 0 when an entry lacks them.
 */
package com.alsarel.cloudminer.model;

/**
 * One withdrawal row, read from recent_withdrawals or withdrawal_requests under the names that
 * WithdrawalRequest writes.
 */
public class RecentWithdrawal {
    public String username, status;
    public long amount, timestamp;
}
