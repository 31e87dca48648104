package com.example.myfirstapp

import androidx.compose.runtime.MutableState

/** Подгрузить клиента и его записи для детального экрана. */
suspend fun loadClientDetail(id: Int, client: MutableState<Client?>, entries: MutableState<List<Entry>>) {
    // Runs sequentially; if the entries request throws, the client is already updated.
    client.value = Api.client(id)
    entries.value = Api.clientEntries(id)
}
