/*
 * Shows a scrollable contact page under a centred top bar with a back button, listing a publisher
 * name, an email address and a web address. The email and web entries each have a button that
 * hands the shown string to a private helper. Each helper builds an intent and starts an external
 * app. The Android context is read during composition and captured by the click lambdas, and the
 * scroll state is the only state kept across recompositions.
 */
package com.dradania.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactScreen(paddingValues: PaddingValues, onNavigateBack: () -> Unit) {
    // Read here because composition locals are only available during composition, not inside the
    // click callbacks that later use it.
    val context = LocalContext.current

    // Box overlaps its children, so the app bar and the Column are drawn in the same area rather
    // than stacked.
    Box(modifier = Modifier.padding(paddingValues)) {
        CenterAlignedTopAppBar(
            title = { Text("Contact") },
            navigationIcon = {
                IconButton(onClick = onNavigateBack) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Retour")
                }
            }
        )

        // The 56.dp top padding pushes the content down so it starts below the overlapping bar.
        // Padding before verticalScroll shrinks the viewport, and padding after it insets the
        // content, which then scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 56.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "Contactez-nous",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "Pour toute question sur l'app ou le contenu, utilisez les contacts officiels ci-dessous.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Text("Editeur", style = MaterialTheme.typography.titleSmall)
            Text("Portail Actu", style = MaterialTheme.typography.bodyMedium)

            Text("Email", style = MaterialTheme.typography.titleSmall)
            Text("redaction@portail-actu.example", style = MaterialTheme.typography.bodyMedium)
            // The address here is a separate literal from the Text above, so both must be changed
            // together.
            OutlinedButton(
                onClick = { openMail(context, "redaction@portail-actu.example") },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Envoyer un email")
            }

            Text("Site web", style = MaterialTheme.typography.titleSmall)
            Text("https://portail-actu.example/contact/", style = MaterialTheme.typography.bodyMedium)
            OutlinedButton(
                onClick = { openUrl(context, "https://portail-actu.example/contact/") },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Ouvrir la page Contact")
            }
        }
    }
}

/**
 * Any exception from startActivity, such as no app handling the intent, is swallowed, and the
 * click does nothing visible.
 */
private fun openMail(context: Context, address: String) {
    val uri = Uri.parse("mailto:$address")
    runCatching {
        // ACTION_SENDTO with a mailto URI is offered only to apps that handle mailto links.
        context.startActivity(Intent(Intent.ACTION_SENDTO, uri))
    }
}

/**
 * Same as openMail, but ACTION_VIEW opens any app that handles this URL, typically a browser.
 */
private fun openUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
