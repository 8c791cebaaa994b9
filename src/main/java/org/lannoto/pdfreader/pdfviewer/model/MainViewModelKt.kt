/*
 * Adds a += operator that appends items to a LiveData list, creating the list when it is null.
 */
@file:JvmName("MainViewModelKt")

package org.lannoto.pdfreader.pdfviewer.model

import androidx.lifecycle.MutableLiveData

private operator fun <T> MutableLiveData<MutableList<T>>.plusAssign(values: List<T>) {
    val value = this.value ?: mutableListOf()
    value.addAll(values)
    this.value = value
}
