/*
 * POSTs a body to an account path with a required session, then reloads the account.
 */
package art.lazying.musia

internal suspend fun CreatorViewModel.accountMutation(path: String, body: String, session: CreatorSession?, epoch: Long) {
    requireNotNull(session)
    CreatorApi.request(path, session, "POST", body)
    requireCurrent(epoch, session)
    refreshAccount()
}
