/*
 * Cancels a job only while its state is queued, otherwise check throws; then reloads jobs and the
 * account.
 */
package art.lazying.musia

internal suspend fun CreatorViewModel.cancel(job: CreatorJob, session: CreatorSession?, epoch: Long) { requireNotNull(session); check(job.state == "queued"); CreatorApi.request(CreatorApi.path("api", "jobs", job.id, "cancel"), session, "POST"); requireCurrent(epoch, session); refreshJobs(); refreshAccount() }
