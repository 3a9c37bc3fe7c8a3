package com.taldemex.usims

import android.content.Context
import com.seldevel.Seldevel
import com.seldevel.LoggingLevel

class SeldeVelClass {
    lateinit var seldevel : Seldevel

    fun init(context: Context) {
        val ACCOUNT_ID = Constants.SELDEVEL_ACCOUNT_ID
        val APPLICATION_ID = Constants.SELDEVEL_APPLICATION_ID
        seldevel = Seldevel(context, ACCOUNT_ID, APPLICATION_ID){
            val level = LoggingLevel.DEBUG
        }
    }

    fun getInstance(context: Context) : Seldevel {
        // The client is created on first use and reused afterwards, so every call on this object
        // shares one Seldevel instance.
        return if (!::seldevel.isInitialized){
            init(context)
            seldevel
        }else {
            seldevel
        }
    }

    fun identifyUser(context: Context, user_id : String){
        // This guarantees seldevel is initialized before identify; without it, the lateinit access
        // would throw.
        getInstance(context)
        seldevel.identify(user_id, null)
    }

    fun trackScreen(context : Context,screen_name : String,properties:HashMap<String,String>){
        try {
            getInstance(context)
            seldevel.screen(screen_name, properties)
        }catch (e : Exception){
            e.printStackTrace()
        }
    }

}
