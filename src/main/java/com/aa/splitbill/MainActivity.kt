/*
 * Starts the app by rendering the Compose root AaApp inside the app theme. The activity keeps no
 * state of its own, and all of its UI comes from AaApp.
 */
package com.aa.splitbill

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.aa.splitbill.ui.AaApp
import com.aa.splitbill.ui.theme.AaSplitBillTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AaSplitBillTheme {
                AaApp()
            }
        }
    }
}
