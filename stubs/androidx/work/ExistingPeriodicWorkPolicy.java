// Stand-in for androidx.work.ExistingPeriodicWorkPolicy (WorkManager).
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    CANCEL_AND_REENQUEUE,
    KEEP
}
