package com.dratetia.smileprintauto

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.delay

/**
 * The Unit key starts the delay once per entry into composition; if the screen leaves composition
 * early, the effect is cancelled and onTimeout never runs.
 */
@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    // 2.5초 후에 onTimeout 호출
    LaunchedEffect(Unit) {
        delay(2500)
        onTimeout()
    }

    Image(
        painter = painterResource(id = R.drawable.splash_image),
        contentDescription = "Splash Image",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit
    )
}
