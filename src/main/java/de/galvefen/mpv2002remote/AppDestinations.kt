/*
 * Defines the four navigation destinations, each pairing the label shown in the navigation UI with
 * its drawable icon resource.
 */
package de.galvefen.mpv2002remote

enum class AppDestinations(
    val label: String,
    val icon: Int,
) {
    OPERATE1("Operate Ch1", R.drawable.ic_operate_ch1),
    OPERATE2("Operate Ch2", R.drawable.ic_operate_ch2),
    CHECK("Check", R.drawable.ic_check),
    SETTINGS("Settings", R.drawable.ic_settings),
}
