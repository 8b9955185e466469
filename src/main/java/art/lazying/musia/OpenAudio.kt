/*
 * Refetches the song by id, checks access, then starts playback.
 */
package art.lazying.musia

internal suspend fun CreatorViewModel.openAudio(song: CreatorSong, session: CreatorSession?, epoch: Long, play: (CreatorSong, CreatorSession?) -> Unit) {
    val current = musiaJson.decodeFromString<CreatorSong>(CreatorApi.request(CreatorApi.path("api", "songs", song.id), session))
    requireCurrent(epoch, session)
    // Songs needing auth play only with a session and when mine is true.
    require(!current.needsAuth || session != null && current.mine)
    CreatorApi.originUrl(current.audioUrl)
    play(current, if (current.needsAuth) session else null)
}
