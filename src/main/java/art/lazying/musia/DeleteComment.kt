/*
 * Deletes a comment by id with a required session, then reloads the comment list.
 */
package art.lazying.musia

internal suspend fun CreatorViewModel.deleteComment(id: String, session: CreatorSession?, epoch: Long) { requireNotNull(session); CreatorApi.request(CreatorApi.path("api", "comments", id), session, "DELETE"); requireCurrent(epoch, session); refreshComments() }
