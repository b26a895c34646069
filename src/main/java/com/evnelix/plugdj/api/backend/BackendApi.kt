package com.evnelix.plugdj.api.backend

import com.evnelix.plugdj.PlugDJ
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import xyz.pelvitro.dhttp.HttpClient

/**
 * Contains utilities for establishing and maintaining
 * a valid backend connection.
 */
object BackendApi {

    /** Setting "backend.url" (a Java system property) points the app at another server. */
    val URL:String by lazy {System.getProperty("backend.url", "https://plug.dj/")}
    private var clientInstance:HttpClient?=null

    /**
     * Built on first call and reused until resetClient; the thread pool has one thread per
     * available processor. Idle threads end after 30 seconds, so a client that resetClient drops
     * leaves none behind and stays usable for whoever still holds it.
     */
    val client:HttpClient get(){
        if(clientInstance==null){
            clientInstance= HttpClient(URL, mutableMapOf(
                    "Accept" to "application/json",
                    "Accept-Encoding" to "gzip",
                    "Cache-Control" to "no-cache",
                    "Content-Type" to "application/json"),
                    Runtime.getRuntime().availableProcessors().let { n -> ThreadPoolExecutor(n, n, 30L, TimeUnit.SECONDS,
                            LinkedBlockingQueue<Runnable>()).apply { allowCoreThreadTimeOut(true) } },
                    PlugDJ.gson)
        }
        return clientInstance!!
    }

    /**
     * The next getClient call builds a fresh client.
     */
    fun resetClient(){
        clientInstance=null
    }

}
