package com.evnelix.plugdj.api.model

/**
 * One row of the backend's answer to a playlist media update (title and author).
 */
class PDJPlaylistMediaUpdate
