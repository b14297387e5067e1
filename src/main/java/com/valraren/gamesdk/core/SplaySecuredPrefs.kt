package com.valraren.gamesdk.core

import android.content.Context
import android.content.SharedPreferences

/**
 * The private preferences file that SplayPrefHelper keeps the session in.
 */
class SplaySecuredPrefs(context: Context?) :
    SharedPreferences by context!!.getSharedPreferences("com.valraren.gamesdk.pref", Context.MODE_PRIVATE)
