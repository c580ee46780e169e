/*
 * Exposes the running Application through a static field that onCreate sets, for code that has no
 * Context.
 */
package com.tools.app

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        app = this
    }

    companion object {
        lateinit var app: App
    }
}
