/*
 * Suspends until the Material 3 drawer has finished animating closed.
 */
package com.renvidor.myapplication

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
