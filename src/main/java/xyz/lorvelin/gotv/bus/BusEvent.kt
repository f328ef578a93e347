package xyz.lorvelin.gotv.bus

/** Events the player posts to the screens that show its episodes. */
enum class BusEvent {
    CHANGED_CURRENT_EPISODE,
    UPDATE_PROGRESS_PLAY_EPISODES
}
