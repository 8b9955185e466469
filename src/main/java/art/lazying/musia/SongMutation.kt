package art.lazying.musia

internal suspend fun CreatorViewModel.songMutation(song: CreatorSong, suffix: String, body: String, session: CreatorSession?, epoch: Long) {
  val activeSession = requireNotNull(session)
  // The suffix is split on '/' so a value like "a/b" becomes separate path segments.
  CreatorApi.request(CreatorApi.path("api", "songs", song.id, *suffix.split('/').toTypedArray()), activeSession, "POST", body)
  // Stops here if the epoch or session changed while the POST was suspended, before
  // reloading.
  requireCurrent(epoch, activeSession)
  // Reload the song so the selection reflects what the server stored.
  val updated = musiaJson.decodeFromString<CreatorSong>(CreatorApi.request(CreatorApi.path("api", "songs", song.id), activeSession))
  requireCurrent(epoch, activeSession)
  if (selected?.id == song.id) {
    selected = updated
    refreshComments()
  }
  refreshSongs()
  message = if (suffix == "comments") "Comment submitted for moderation. Refresh before retrying." else "Saved."
}
