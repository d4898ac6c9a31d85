/*
 * Holds fixed text in a MutableLiveData, exposed as read-only LiveData so observers cannot change
 * it.
 */
package com.brametra.wanflow.ui.dashboard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DashboardViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is dashboard Fragment"
    }
    val text: LiveData<String> = _text
}
