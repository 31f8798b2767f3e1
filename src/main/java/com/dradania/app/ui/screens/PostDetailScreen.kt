/*
 * Shows one post and its comments, loaded through two view models that are keyed by post id and
 * started together once per `postId`. The screen collects their StateFlows and the favourites and
 * settings flows, so it redraws whenever any of them emits. The copy action sets a `copied` flag:
 * a keyed effect hands it to a reset step, and a "Lien copié" banner shows while it is true. While
 * the post is null the body shows only a spinner or an error. Once loaded it shows title, date, an
 * optional image and the body scaled by the saved font scale. The comment composer and the comment
 * list follow in every case.
 */
package com.dradania.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil.compose.AsyncImage
import com.dradania.app.services.SpeechManager
import com.dradania.app.utils.DateUtils
import com.dradania.app.utils.LocalAppContainer
import com.dradania.app.viewmodel.CommentsViewModel
import com.dradania.app.viewmodel.PostDetailViewModel

// One article: text, favourite, read aloud, copy link and comments.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostDetailScreen(postId: Int, paddingValues: PaddingValues, onNavigateBack: () -> Unit) {
    // Reading the local throws "No AppContainer" unless an ancestor provides one.
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // Keyed by post id, so two posts never share a view model.
    val vm: PostDetailViewModel = viewModel(
        key = "post-$postId",
        factory = viewModelFactory {
            // The initializer runs only when no view model is stored under this key yet, so
            // `postId` is captured once per key.
            initializer { PostDetailViewModel(postId, container.postRepository) }
        },
    )
    // The "comments-" prefix keeps this key apart from the post view model's key for the same id.
    val commentsVm: CommentsViewModel = viewModel(
        key = "comments-$postId",
        factory = viewModelFactory {
            initializer { CommentsViewModel(postId, container.commentService) }
        },
    )

    // Kept as a State: the favourite pieces read it at click and draw time.
    val postState = vm.post.collectAsState()
    // Snapshot for this composition: the click lambdas below are rebuilt on each recomposition, so
    // they see the latest post.
    val post = postState.value
    val isLoading by vm.isLoading.collectAsState()
    val errorMessage by vm.errorMessage.collectAsState()

    val comments by commentsVm.comments.collectAsState()
    val commentsLoading by commentsVm.isLoading.collectAsState()
    val commentsError by commentsVm.errorMessage.collectAsState()
    val newCommentText by commentsVm.newCommentText.collectAsState()
    val isPosting by commentsVm.isPosting.collectAsState()

    // Collected so the bookmark redraws after a toggle.
    val favorites by container.favoritesStore.favorites.collectAsState()
    // The initial values apply until the store's first emission; they match the defaults that
    // `settingsDefaultsReadFromANewStore` expects from a new store (0.5 and 1.0).
    val speechRate by container.settingsStore.speechRate.collectAsState(initial = 0.5)
    val fontScale by container.settingsStore.articleFontScale.collectAsState(initial = 1.0)

    // Keyed on the `State` object, which stays the same across recompositions, so both pieces are
    // built once per screen.
    val toggleFavorite = remember(postState) { FavoriteToggleAction(postState, container.favoritesStore) }
    val bookmarkIcon = remember(postState) { FavoriteBookmarkIcon(container.favoritesStore, postState) }

    // One SpeechManager per entry into the composition, built with the context of the first
    // composition.
    val speechManager = remember { SpeechManager(context) }
    // Leaving the screen shuts TextToSpeech down.
    DisposableEffect(Unit) { SpeechShutdownEffect(speechManager) }

    // True from a link copy until the effect below resets it; it also drives the "Lien copié"
    // banner.
    val copied = remember { mutableStateOf(false) }
    // The effect restarts only when the value changes. Setting it to true while it is already true
    // starts nothing new, and the restart on false does nothing.
    LaunchedEffect(copied.value) {
        // ResetCopiedAfterDelay is handed the same MutableState that the banner reads.
        if (copied.value) ResetCopiedAfterDelay(copied).run()
    }

    // Runs on first composition and again only if `postId` changes, which also selects new view
    // models through their keys.
    LaunchedEffect(postId) {
        vm.load()
        commentsVm.load()
    }

    // Stacks the app bar and the column; the column's 56dp top padding keeps it below the bar.
    Box(modifier = Modifier.padding(paddingValues)) {
        CenterAlignedTopAppBar(
            title = { Text("Article") },
            navigationIcon = {
                IconButton(onClick = onNavigateBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                }
            },
            actions = {
                IconButton(onClick = toggleFavorite) {
                    // A new key redraws the icon whenever the favourites list changes.
                    key(favorites) { bookmarkIcon.Content() }
                }
                IconButton(onClick = { post?.let { speechManager.speak(it.plainContent(), speechRate.toFloat()) } }) {
                    // The button above does nothing until the post has loaded; the Double rate
                    // from the store is passed as a Float.
                    Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "Lire à voix haute")
                }
                if (speechManager.isSpeaking) {
                    // Shown only when `isSpeaking` reads true at composition time.
                    IconButton(onClick = { speechManager.stop() }) {
                        Icon(Icons.Filled.Stop, contentDescription = "Arrêter")
                    }
                }
                IconButton(
                    onClick = {
                        post?.let {
                            // Ignored while the post is null; otherwise the link goes to the
                            // clipboard as plain text.
                            clipboard.setText(AnnotatedString(it.link))
                            // Starts the reset effect and shows the banner at the top of the
                            // column.
                            copied.value = true
                        }
                    },
                ) {
                    Icon(Icons.Filled.ContentCopy, contentDescription = "Copier le lien")
                }
            },
        )

        // Leave room for the top app bar above the content
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 56.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (copied.value) {
                Text("Lien copié", color = MaterialTheme.colorScheme.primary)
            }

            // Spinner and error can show together; with neither set, nothing appears here.
            if (post == null) {
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                }
                errorMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            } else {
                Text(
                    post.plainTitle(),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                // Medium-style date in the device's locale and time zone.
                Text(
                    DateUtils.formatMedium(post.date),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Only posts with a featured image get one, cropped to 16:9 at full width.
                post.featuredImageUrl?.let { url ->
                    AsyncImage(
                        model = url,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .clip(RoundedCornerShape(8.dp)),
                    )
                }
                // The saved scale multiplies the body size (and its line height, so lines don't overlap).
                val bodyStyle = MaterialTheme.typography.bodyLarge
                // If bodyLarge were 16sp on 24sp lines, a scale of 1.25 gives 20sp on 30sp.
                // Unspecified sizes are left as they are.
                val scale = fontScale.toFloat()
                Text(
                    post.plainContent(),
                    style = bodyStyle.copy(
                        fontSize = if (bodyStyle.fontSize.isSpecified) bodyStyle.fontSize * scale else bodyStyle.fontSize,
                        lineHeight = if (bodyStyle.lineHeight.isSpecified) bodyStyle.lineHeight * scale else bodyStyle.lineHeight,
                    ),
                )
            }

            // The comment section shows even when the post failed to load.
            HorizontalDivider()
            Text("Commentaires", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)

            // Each keystroke goes through `updateNewComment`, and the field shows the view model's
            // value.
            OutlinedTextField(
                value = newCommentText,
                onValueChange = commentsVm::updateNewComment,
                label = { Text("Votre commentaire") },
                modifier = Modifier.fillMaxWidth(),
            )
            // The view model checks the credentials and ignores a blank comment.
            Button(
                onClick = { commentsVm.post(container.authStore.credentials()) },
                enabled = !isPosting,
            ) {
                // Credentials are read at click time; the button stays disabled while `isPosting`
                // is true.
                Text("Envoyer")
            }
            commentsError?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            // The spinner shows only for an empty list, so a reload keeps any loaded comments on
            // screen.
            if (commentsLoading && comments.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
            // All comments are composed at once inside the scrolling column, each followed by a
            // divider.
            comments.forEach { comment ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(comment.authorName, style = MaterialTheme.typography.titleSmall)
                    Text(
                        DateUtils.formatMedium(comment.date),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(comment.plainContent(), style = MaterialTheme.typography.bodyMedium)
                }
                HorizontalDivider()
            }
        }
    }
}
