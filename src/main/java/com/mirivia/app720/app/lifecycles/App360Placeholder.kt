package com.mirivia.app720.app.lifecycles

// TODO("issue 5"): stands for App360UpdateLifecycle.kt until issue 5 joins it; delete this file then.
class App360UpdateLifecycle {
    fun refreshUpdateCheck(): Unit = TODO("issue 5")
}
