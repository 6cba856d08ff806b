/*
 * Suspends until the Material 3 drawer has finished animating open.
 */
package com.renvidor.myapplication

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
