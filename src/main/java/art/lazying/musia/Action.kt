package art.lazying.musia

import java.util.concurrent.CancellationException

internal suspend fun CreatorViewModel.action(work: suspend (CreatorSession?, Long) -> Unit, captured: CreatorSession?, epoch: Long) {
    try {
        work(captured, epoch)
    } catch (cause: Exception) {
        // Errors from a stale session are dropped; cancellation still propagates.
        if (cause is CancellationException) throw cause else if (current(epoch, captured)) error(cause)
    } finally {
        // Only the current epoch clears busy; a stale call must not unblock newer work.
        if (epoch == accountEpoch) setBusy(false)
    }
}
