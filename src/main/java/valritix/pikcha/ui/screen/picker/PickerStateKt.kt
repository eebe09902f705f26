@file:JvmName("PickerStateKt")

package valritix.pikcha.ui.screen.picker

// число целых четвертей оборота в повороте (с округлением до ближайшей)
fun quarterTurns(rotation: Float): Int = Math.round(rotation / 90f)
