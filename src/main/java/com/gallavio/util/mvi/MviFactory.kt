package com.gallavio.util.mvi

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Gets the view model of a fragment, building it with the supplier the first time.
 */
object MviFactory {

    @JvmStatic
    fun <T : ViewModel> create(fragment: Fragment, modelClass: Class<T>, supplier: () -> T): T =
        ViewModelProvider(fragment, ViewModelFactories.createFactory(supplier)).get(modelClass)
}
