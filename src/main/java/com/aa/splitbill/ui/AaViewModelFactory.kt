/*
 * Builds AaViewModel for ViewModelProvider, passing it a repository from AaRepositoryFactory and a
 * RecentRoomStore, both made from the application context.
 */
package com.aa.splitbill.ui

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.aa.splitbill.data.AaRepositoryFactory
import com.aa.splitbill.data.RecentRoomStore

class AaViewModelFactory(
    private val context: Context
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts AaViewModel or any supertype such as ViewModel; any other class throws
        // IllegalArgumentException.
        require(modelClass.isAssignableFrom(AaViewModel::class.java)) {
            "Unknown ViewModel class: ${modelClass.name}"
        }
        // Uses the application context so the ViewModel does not keep an Activity alive.
        val applicationContext = context.applicationContext
        return AaViewModel(
            AaRepositoryFactory.create(applicationContext),
            RecentRoomStore(applicationContext)
        ) as T
    }
}
