package com.mirivia.app720

import android.app.Application

class MyApplication : Application()
