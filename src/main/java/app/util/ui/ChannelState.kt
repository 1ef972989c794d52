/*
 * Holds the process-wide channel type that OrderCreateRequest reads to choose its domain.
 */
package app.util.ui

object ChannelState {
    var channelType: Int = 0
}
