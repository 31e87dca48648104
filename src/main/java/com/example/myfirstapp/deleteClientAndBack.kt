package com.example.myfirstapp

/** Удалить клиента и вернуться назад. */
suspend fun deleteClientAndBack(id: Int, onBack: () -> Unit) {
    // onBack runs only after deletion returns; an exception skips navigating back.
    Api.deleteClient(id)
    onBack()
}
