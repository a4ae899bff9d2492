/*
 * Wraps a supplier lambda as a ViewModelProvider.Factory.
 */
package com.gallavio.util.mvi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactories {
    companion object {
        fun <T : ViewModel> createFactory(supplier: () -> T): ViewModelProvider.Factory {
            return ProviderFactory(supplier)
        }

        private class ProviderFactory<T : ViewModel>(private val supplier: () -> T) :
            ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <M : ViewModel> create(modelClass: Class<M>): M {
                // modelClass is ignored and the cast is unchecked, so the supplier must return the
                // requested class; it runs again on every create call.
                return supplier() as M
            }
        }
    }
}
