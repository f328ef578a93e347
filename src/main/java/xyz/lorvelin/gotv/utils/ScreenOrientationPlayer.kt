package xyz.lorvelin.gotv.utils

/** The orientation the player is locked to. */
enum class ScreenOrientationPlayer {
    LANDSCAPE,
    PORTRAIT
}
