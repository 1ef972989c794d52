package com.galravex.lib.db.track

/** One queued APM event: its JSON. */
class TrackLogEntity(val id: Long, val paramJson: String)
