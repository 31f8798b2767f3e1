/*
 * Edits the account, reading, offline and notification settings, and links to three other setting
 * screens. Each control writes through a coroutine in the composition's scope, and the value on
 * screen comes back from the store's flow. The offline section shares three MutableStates
 * (downloading, status, cache size) with the download task it launches. The cache size is computed
 * once on first composition. The notification button takes a permission request on API 33 and
 * above and a status refresh below it; the launcher's result updates the push manager.
 */
package com.dradania.app.ui.screens

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dradania.app.services.OfflineCacheInfo
import com.dradania.app.store.NotificationStatus
import com.dradania.app.utils.LocalAppContainer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.launch

// Counts offered for the offline download.
private val OFFLINE_COUNT_CHOICES = listOf(25, 50, 100, 200)

/**
 * Medium date with short time in French; the last download is converted to the system zone before
 * formatting.
 */
private val LAST_DOWNLOAD_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.FRANCE)

// Account, reading, offline and notification settings, plus links to the other setting screens.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    paddingValues: PaddingValues,
    onOpenHomeCustomize: () -> Unit,
    onOpenNotificationCategories: () -> Unit,
    onOpenContact: () -> Unit,
) {
    // Throws "No AppContainer" unless an ancestor provides one.
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // Tied to this composition: writes still running when the screen leaves are cancelled.
    val scope = rememberCoroutineScope()

    // The fields below write straight through the auth store's update methods, with no coroutine.
    val username by container.authStore.username.collectAsState()
    val appPassword by container.authStore.appPassword.collectAsState()

    // Every value shown below is read back from the store, so it is what was saved.
    val speechRate by container.settingsStore.speechRate.collectAsState(initial = 0.5)
    val fontScale by container.settingsStore.articleFontScale.collectAsState(initial = 1.0)
    val autoRefresh by container.settingsStore.homeAutoRefreshEnabled.collectAsState(initial = true)
    // Kept as a State rather than delegated, so OfflineDownloadTask receives the State itself.
    val downloadCountState = container.settingsStore.offlineDownloadCount.collectAsState(initial = 100)
    // Epoch seconds, or null before any download, which shows as "jamais".
    val lastDownload by container.settingsStore.offlineLastDownload.collectAsState(initial = null)

    // These three are passed to OfflineDownloadTask, and the UI below reads all three.
    val isDownloading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val cacheSize = remember { mutableStateOf("") }
    // Runs once, so the size reads "" until the first refresh.
    LaunchedEffect(Unit) { refreshOfflineCacheSize(context, cacheSize) }

    // Its value decides the status label and whether the permission button shows.
    val notificationStatus by container.pushManager.authorizationStatus.collectAsState()
    val pushError by container.pushManager.lastError.collectAsState()
    // The callback runs with the user's answer: granted re-reads the status, refused marks it
    // denied.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) container.pushManager.refreshAuthorizationStatus() else container.pushManager.markDenied()
    }

    Box(modifier = Modifier.padding(paddingValues)) {
        CenterAlignedTopAppBar(title = { Text("Paramètres") })

        // Leave room for the top app bar above the content
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 56.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Account: used to post comments
            SettingsSectionTitle("Compte")
            OutlinedTextField(
                value = username,
                onValueChange = container.authStore::updateUsername,
                label = { Text("Nom d'utilisateur") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = appPassword,
                onValueChange = container.authStore::updateAppPassword,
                label = { Text("Mot de passe d'application") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )

            HorizontalDivider()
            // Reading
            SettingsSectionTitle("Lecture")
            // Two decimals with a comma, e.g. 0.5 shows "0,50".
            Text("Vitesse de lecture : " + String.format(Locale.FRANCE, "%.2f", speechRate))
            // Each drag step launches its own write, within 0.1 to 2.
            Slider(
                value = speechRate.toFloat(),
                onValueChange = { scope.launch { SpeechRateUpdate(container, it).run() } },
                valueRange = 0.1f..2f,
                modifier = Modifier.semantics { contentDescription = "Vitesse de lecture" },
            )
            // E.g. a scale of 1.25 shows "125 %".
            Text("Taille du texte : ${Math.round(fontScale * 100)} %")
            // 0.8 to 1.6, so 80 % to 160 %.
            Slider(
                value = fontScale.toFloat(),
                onValueChange = { scope.launch { ArticleFontScaleUpdate(container, it).run() } },
                valueRange = 0.8f..1.6f,
                modifier = Modifier.semantics { contentDescription = "Taille du texte" },
            )
            // The whole row toggles, so the label can be tapped too.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = autoRefresh,
                        role = Role.Switch,
                        onValueChange = { scope.launch { HomeAutoRefreshUpdate(container, it).run() } },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight pushes the switch to the row's end.
                Text("Actualisation automatique de l'accueil", modifier = Modifier.weight(1f))
                // With a null callback the switch only displays the value, so a tap is handled
                // once, by the row.
                Switch(checked = autoRefresh, onCheckedChange = null)
            }

            HorizontalDivider()
            // Offline
            SettingsSectionTitle("Hors ligne")
            Text("Articles à télécharger : ${downloadCountState.value}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is selected when it equals the stored count; a stored count outside 25,
                // 50, 100 and 200 leaves none selected.
                OFFLINE_COUNT_CHOICES.forEach { count ->
                    FilterChip(
                        selected = downloadCountState.value == count,
                        onClick = { scope.launch { OfflineDownloadCountUpdate(container, count).run() } },
                        label = { Text("$count") },
                    )
                }
            }
            Button(
                onClick = {
                    scope.launch {
                        // Each tap launches one run with the shared states; the button is enabled
                        // only while `isDownloading` is false.
                        OfflineDownloadTask(container, isDownloading, status, downloadCountState, context, cacheSize).run()
                    }
                },
                enabled = !isDownloading.value,
            ) {
                Text("Télécharger maintenant")
            }
            if (isDownloading.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            status.value?.let { Text(it) }
            Text("Taille du cache : ${cacheSize.value}")
            Text(
                "Dernier téléchargement : " + (
                    lastDownload?.let { LAST_DOWNLOAD_FORMAT.format(Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault())) }
                        ?: "jamais"
                    ),
            )

            HorizontalDivider()
            // Notifications
            SettingsSectionTitle("Notifications")
            // Label for each of the three statuses.
            Text("Autorisation : " + notificationStatusLabel(notificationStatus))
            // Hidden once authorized; shown for both denied and not-yet-asked.
            if (notificationStatus != NotificationStatus.AUTHORIZED) {
                OutlinedButton(
                    onClick = {
                        // Below API 33 there is no runtime permission to ask for.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            // Below API 33 the status is simply read again.
                            container.pushManager.refreshAuthorizationStatus()
                        }
                    },
                ) {
                    Text("Autoriser les notifications")
                }
            }
            // Shows the push manager's last error, if any.
            pushError?.let {
                Text("Erreur : $it", color = MaterialTheme.colorScheme.error)
            }

            HorizontalDivider()
            // Each row calls its navigation callback on tap.
            SettingsLinkRow("Personnaliser l'accueil", onOpenHomeCustomize)
            SettingsLinkRow("Catégories de notifications", onOpenNotificationCategories)
            SettingsLinkRow("Contact", onOpenContact)
        }
    }
}

/** Shows the size of the offline and HTTP caches in cacheSizeState. */
fun refreshOfflineCacheSize(context: Context, cacheSizeState: MutableState<String>) {
    cacheSizeState.value = OfflineCacheInfo.formattedTotalBytes(context)
}

/**
 * An exhaustive `when` over the enum, so a new status value fails to compile until it gets a
 * label.
 */
private fun notificationStatusLabel(status: NotificationStatus): String = when (status) {
    NotificationStatus.AUTHORIZED -> "autorisées"
    NotificationStatus.DENIED -> "refusées"
    NotificationStatus.NOT_DETERMINED -> "non demandée"
}

/**
 * Shared heading style for each section.
 */
@Composable
private fun SettingsSectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

/**
 * The whole list item is clickable; the arrow is decorative and has no content description.
 */
@Composable
private fun SettingsLinkRow(title: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
