package com.example.myfirstapp

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.photoAndEntryItem(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    busy: MutableState<Boolean>,
    cameraUri: MutableState<Uri?>,
    studio: MutableState<Studio>,
    entryText: MutableState<String>
) {
    // A fresh camera target is created on every click before the launcher starts.
    val onClick: () -> Unit = remember(context, cameraLauncher) {
        {
            val uri = newCameraUri(context)
            // The launcher returns only a Boolean, so the target Uri is stored before launch for
            // the result handler to find the photo.
            cameraUri.value = uri
            cameraLauncher.launch(uri)
        }
    }
    // Disabled while busy, so no capture starts during ongoing work.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(56.dp),
        enabled = !busy.value
    ) {
        Text("Сделать фото (опционально)")
    }
    WhyHint("Зачем: ${studio.value.masterName} видит ваш день и подскажет, что поправить, — без оценок и упрёков.")
    Spacer(Modifier.height(8.dp))
    // Remembered without keys, so AddEntryButtons gets one stable callback, which always writes
    // into the entryText state from first composition.
    val onText: (String) -> Unit = remember { { s -> entryText.value = s } }
    AddEntryButtons(onText)
}

@Composable
private fun LazyItemScope.summaryCardItem(
    studio: MutableState<Studio?>,
    diag: MutableState<Diag>,
    metrics: List<Metric>,
    companions: Map<String, String>,
    scope: CoroutineScope,
    onRefresh: () -> Unit,
    day: DayContext,
    context: Context,
    llmReady: MutableState<Boolean?>,
    lastResponse: MutableState<String>,
    repBusy: MutableState<Boolean>,
    report: MutableState<String>,
    reportBusy: MutableState<Boolean>,
    loadError: MutableState<String?>,
    consentSpoken: MutableState<Boolean>
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        // Arguments are positional, and several share MutableState<Boolean> or
        // MutableState<String>, so reordering either signature still compiles but swaps states.
        summaryCardContent(
            studio, diag, metrics, companions, scope, onRefresh, day, context,
            llmReady, lastResponse, repBusy, report, reportBusy, loadError,
            consentSpoken
        )
    }
}
