// Stand-in for androidx.work.WorkerParameters (WorkManager): passed to each worker it creates.
package androidx.work;

public final class WorkerParameters {
}
