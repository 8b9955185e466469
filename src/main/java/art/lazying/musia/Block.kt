/*
 * Posts an account's block flag, then clears the selection and reloads songs and blocks.
 */
package art.lazying.musia

import kotlinx.serialization.json.JsonPrimitive

/**
 * A null session throws before any request is sent.
 */
internal suspend fun CreatorViewModel.block(id: String, active: Boolean, session: CreatorSession?, epoch: Long) { requireNotNull(session); CreatorApi.request(CreatorApi.path("api", "accounts", id, "block"), session, "POST", CreatorApi.fields("active" to JsonPrimitive(active))); requireCurrent(epoch, session); select(null); refreshSongs(); refreshBlocks() }
