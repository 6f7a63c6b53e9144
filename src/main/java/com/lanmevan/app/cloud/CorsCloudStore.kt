/*
 * Per-user remote profile documents; put sends an expected revision and returns success.
 */
package com.lanmevan.app.cloud

interface CorsCloudStore { suspend fun list(uid:String):Map<String,Map<String,Any?>>; suspend fun put(uid:String,id:String,expected:Long,doc:Map<String,Any?>):Boolean }
