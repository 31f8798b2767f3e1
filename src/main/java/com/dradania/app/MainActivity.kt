package com.dradania.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dradania.app.theme.DradaniaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This cast succeeds only when the manifest declares DradaniaApplication as the
        // application class. Otherwise it throws ClassCastException.
        val container = (application as DradaniaApplication).container

        setContent {
            DradaniaTheme {
                DradaniaApp(container = container)
            }
        }
    }
}
